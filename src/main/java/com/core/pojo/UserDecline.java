/*
 * Per-user add-position drop for one strategy and one decline step.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class UserDecline {

    private Long id;

    private Long userId;

    private Long strategyId;

    private Long declineTypeId;

    private BigDecimal decline;
}

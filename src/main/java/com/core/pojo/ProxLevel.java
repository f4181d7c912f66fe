/*
 * Agent level owned by a user, with a name and a backRatio.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class ProxLevel {

    private Integer id;

    private Long userId;

    private String proxName;

    private BigDecimal backRatio;
}

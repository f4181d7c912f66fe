/*
 * Lead level with a name, required referrer count and referrer award.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class UserLeadLevel {

    private Integer id;

    private String name;

    private Integer referrerNum;

    private BigDecimal referrerAward;
}

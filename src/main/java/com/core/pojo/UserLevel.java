/*
 * User level spanning tiers startTier to endTier, with referrer and group awards and their
 * required counts.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class UserLevel {

    private Integer id;

    private String name;

    private Integer startTier;

    private Integer endTier;

    private BigDecimal referrerAward;

    private BigDecimal groupAward;

    private Integer referrerNum;

    private Integer groupNum;
}

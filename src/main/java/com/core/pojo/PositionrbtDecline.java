/*
 * One add-position step of a contract strategy, keyed by stragyId and step num, with its trigger
 * ratio, pullback ratio and integer size multiple.
 */
package com.core.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PositionrbtDecline {

    private Long id;

    private Long stragyId;

    /**
     * 补仓次数
     */
    private Integer num;

    /**
     * 比例
     */
    private BigDecimal rate;

    /**
     * 补仓回调
     */
    private BigDecimal backRate;

    /**
     * 倍数
     */
    private Integer multiple;
}

/*
 * Contract holding of a strategy, with direction 0 for long and 1 for short and state false while
 * held, true once closed. It tracks quantity, amount, average, open, close and last prices, profit
 * and rate, liqPx, add count, leverage and order type.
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
public class PositionrbtTake {

    private Long id;

    private Long stragyId;

    /**
     * 0多 1空
     */
    private Integer direction;

    /**
     * false持仓中 true已平仓
     */
    private Boolean state;

    private BigDecimal takeNum;

    private BigDecimal takeAmount;

    private BigDecimal takeAvgPrice;

    /**
     * 成交价累计
     */
    private BigDecimal avgPrice;

    private BigDecimal openPrice;

    private BigDecimal closePrice;

    private BigDecimal lastPrice;

    private BigDecimal profit;

    private BigDecimal profitRate;

    private BigDecimal liqPx;

    private Integer buyInNum;

    private Integer leveRate;

    private String orderType;
}

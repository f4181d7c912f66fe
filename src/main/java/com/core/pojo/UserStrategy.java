/*
 * A user's settings for one strategy on one pair and exchange: first order, doubling, order
 * quantity, take-profit and callbacks.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class UserStrategy {

    private Long id;

    private Long userId;

    private Long strategyId;

    private Long tradingOnId;

    private Long bourseId;

    private BigDecimal firstOrder;

    private Integer isDouble;

    private BigDecimal orderQuantity;

    private BigDecimal stopProfit;

    private BigDecimal profitCallback;

    private BigDecimal buyInCallback;
}

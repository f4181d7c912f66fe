/*
 * Trading pair attached to a straddle strategy, with two coin symbols and amount and price
 * precision.
 */
package com.core.pojo;

import lombok.Data;

@Data
public class StraddleTradingOn {

    private Long id;

    private Long straddleStrategyId;

    private String tradingOn;

    private String goodsCoinSymbol;

    private String coinSymbol;

    private Integer amountPrecision;

    private Integer pricePrecision;
}

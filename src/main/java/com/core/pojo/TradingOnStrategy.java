/*
 * Flat carrier joining a user's pair holding (quantity, amount, average price, add count), that
 * pair's strategy settings (first order, doubling, order quantity, take-profit, callbacks and
 * decline), the pair's precision digits and symbols, and the CurrencyMandate credentials of the
 * exchange. Order fields such as order, clientOrderId, orderPrice and accountId ride along, so one
 * object holds all the values this type carries for an order.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

/**
 * Not a table: rows of UserTradingOnMapper.getByIdAndUserId, also sent as JSON on the queue.
 */
@Data
public class TradingOnStrategy {

    private Long id;

    private Long userId;

    private Long bourseId;

    private Long tradingOnId;

    private String tradingOn;

    private String symbol;

    private String symbolName;

    private String instId;

    private BigDecimal takeNum;

    private BigDecimal takeAmount;

    private BigDecimal avgPrice;

    private Integer buyInNum;

    private Integer type;

    private Boolean enabled;

    private Long strategyId;

    private BigDecimal firstOrder;

    private Boolean isDouble;

    private Integer orderQuantity;

    private BigDecimal stopProfit;

    private BigDecimal profitCallback;

    private BigDecimal buyInCallback;

    private BigDecimal buyInDecline;

    private Integer amountPrecision;

    private Integer pricePrecision;

    private BigDecimal usdt;

    private BigDecimal orderPrice;

    private Boolean isFirstOrder;

    private CurrencyMandate mandate;

    private String order;

    private String clientOrderId;

    private Long accountId;
}

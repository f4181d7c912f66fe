package com.core.response;

import com.core.pojo.StraddleTradingOn;

import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

/**
 * An enabled triangular-arbitrage strategy with its three trading pairs, in insertion order.
 */
@Data
public class StraddleStrategyResponse {

    private Long id;

    private Long userId;

    private Long bourseId;

    private BigDecimal fees;

    private BigDecimal totalAmount;

    private Double profitBefore;

    private Double profitAfter;

    private List<StraddleTradingOn> tradingOnList;
}

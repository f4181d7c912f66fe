// Stand-in for the Binance USDT futures client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.ubw.model.trade;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class Position {
    private String symbol;
    private String positionSide;
    private Boolean isolated;
    private BigDecimal initialMargin;
    private BigDecimal unrealizedProfit;
}

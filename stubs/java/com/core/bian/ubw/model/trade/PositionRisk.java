// Stand-in for the Binance USDT futures client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.ubw.model.trade;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class PositionRisk {
    private String positionSide;
    private String marginType;
    private BigDecimal positionAmt;
    private BigDecimal entryPrice;
    private BigDecimal markPrice;
    private BigDecimal unrealizedProfit;
    private BigDecimal liquidationPrice;
    private String leverage;
}

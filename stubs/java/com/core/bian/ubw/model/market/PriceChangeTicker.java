// Stand-in for the Binance USDT futures client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.ubw.model.market;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class PriceChangeTicker {
    private String symbol;
    private BigDecimal lastPrice;
    private BigDecimal openPrice;
}

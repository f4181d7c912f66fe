// Stand-in for the Binance USDT futures client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.ubw.model.trade;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class AccountBalance {
    private String asset;
    private BigDecimal balance;
}

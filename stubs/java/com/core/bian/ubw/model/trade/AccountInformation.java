// Stand-in for the Binance USDT futures client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.ubw.model.trade;

import lombok.Data;

import java.util.List;

@Data
public class AccountInformation {
    private List<Position> positions;
}

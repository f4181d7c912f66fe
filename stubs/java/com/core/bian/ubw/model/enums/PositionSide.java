// Stand-in for the Binance USDT futures client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.ubw.model.enums;

public enum PositionSide {
    LONG, SHORT, BOTH
}

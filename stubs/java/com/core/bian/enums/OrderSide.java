// Stand-in for the Binance spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.enums;

public enum OrderSide {
    BUY, SELL
}

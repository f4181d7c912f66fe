// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.enums;

public enum DirectionEnum {
    BUY, SELL
}

// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.constant.enums;

public enum OrderTypeEnum {
    BUY_MARKET("buy-market"),
    SELL_MARKET("sell-market"),
    BUY_LIMIT("buy-limit"),
    SELL_LIMIT("sell-limit"),
    BUY_IOC("buy-ioc"),
    SELL_IOC("sell-ioc"),
    BUY_LIMIT_MAKER("buy-limit-maker"),
    SELL_LIMIT_MAKER("sell-limit-maker"),
    BUY_STOP_LIMIT("buy-stop-limit"),
    SELL_STOP_LIMIT("sell-stop-limit");

    private final String code;

    OrderTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

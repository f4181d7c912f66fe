// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.constant.enums;

public enum OrderSourceEnum {
    SPOT_API("spot-api");

    private final String code;

    OrderSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

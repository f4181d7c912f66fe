// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.constant.enums;

public enum StopOrderOperatorEnum {
    GTE
}

// Stand-in for the OKEx v5 client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.okex.bean.account.param;

import lombok.Data;

@Data
public class SetLeverage {
    private String instId;
    private String lever;
    private String mgnMode;
}

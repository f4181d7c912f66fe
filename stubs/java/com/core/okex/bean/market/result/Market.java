// Stand-in for the OKEx v5 client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.okex.bean.market.result;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class Market {
    private String instId;
    private BigDecimal last;
}

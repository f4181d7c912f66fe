// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.trade;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class FeeRate {
    private BigDecimal makerFeeRate;
    private BigDecimal takerFeeRate;
    private BigDecimal actualMakerRate;
}

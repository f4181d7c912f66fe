// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.generic;

import lombok.Data;

@Data
public class Symbol {
    private String symbol;
    private Integer pricePrecision;
    private Integer amountPrecision;
}

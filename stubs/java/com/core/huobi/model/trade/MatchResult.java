// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.trade;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class MatchResult {
    private String symbol;
    private BigDecimal price;
    private BigDecimal filledAmount;
    private BigDecimal filledFees;
    private String feeDeductCurrency;
}

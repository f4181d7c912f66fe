// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.trade;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class Order {
    private Long id;
    private String symbol;
    private String type;
    private String state;
    private String source;
    private BigDecimal price;
    private BigDecimal stopPrice;
    private BigDecimal filledAmount;
    private BigDecimal filledCashAmount;
    private BigDecimal filledFees;
}

// Stand-in for the Binance spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.model.trade;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.List;

/**
 * Binance's order response carries more fields, such as type and executedQty.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Order {
    private String symbol;
    private Long orderId;
    private String clientOrderId;
    private BigDecimal price;
    private BigDecimal origQty;
    private BigDecimal cummulativeQuoteQty;
    private String status;
    private String side;
    private List<OrderFill> fills;
}

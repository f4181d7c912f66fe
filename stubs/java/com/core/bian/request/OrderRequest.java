// Stand-in for the Binance spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.request;

import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.enums.TimeInForce;
import lombok.Builder;
import lombok.Data;

import java.math.BigDecimal;

@Data
@Builder
public class OrderRequest {
    private String symbol;
    private OrderSide side;
    private OrderType orderType;
    private TimeInForce timeInForce;
    /** base quantity */
    private BigDecimal quantity;
    /** quote amount, instead of a quantity */
    private BigDecimal quoteOrderQty;
    private BigDecimal price;
    private String newClientOrderId;
}

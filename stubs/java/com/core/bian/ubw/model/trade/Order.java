// Stand-in for the Binance USDT futures client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.ubw.model.trade;

import com.core.bian.ubw.model.enums.OrderSide;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class Order {
    private Long orderId;
    private String clientOrderId;
    private String status;
    private OrderSide side;
    private BigDecimal executedQty;
    private BigDecimal cumQuote;
}

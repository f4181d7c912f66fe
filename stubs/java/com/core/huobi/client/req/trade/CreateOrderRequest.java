// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.client.req.trade;

import com.core.huobi.constant.enums.OrderSourceEnum;
import com.core.huobi.constant.enums.OrderTypeEnum;
import com.core.huobi.constant.enums.StopOrderOperatorEnum;
import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** amount is the quote amount to spend for BUY_MARKET and the base quantity for every other type. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateOrderRequest {
    private Long accountId;
    private String symbol;
    private OrderTypeEnum type;
    private BigDecimal amount;
    private BigDecimal price;
    private String source;
    private OrderSourceEnum orderSource;
    private StopOrderOperatorEnum operator;

    public static CreateOrderRequest marginBuyMarket(Long accountId, String symbol, BigDecimal amount) {
        return builder().accountId(accountId).symbol(symbol).type(OrderTypeEnum.BUY_MARKET).amount(amount).build();
    }

    /**
     * The factories in this stub never set source, so marginSellMarket and spotSellMarket build
     * identical requests; the Huobi SDK's factories also set source to a spot or margin value.
     */
    public static CreateOrderRequest marginSellMarket(Long accountId, String symbol, BigDecimal amount) {
        return builder().accountId(accountId).symbol(symbol).type(OrderTypeEnum.SELL_MARKET).amount(amount).build();
    }

    public static CreateOrderRequest spotSellMarket(Long accountId, String symbol, BigDecimal amount) {
        return builder().accountId(accountId).symbol(symbol).type(OrderTypeEnum.SELL_MARKET).amount(amount).build();
    }

    public static CreateOrderRequest marginSellLimit(Long accountId, String symbol, BigDecimal price, BigDecimal amount) {
        return builder().accountId(accountId).symbol(symbol).type(OrderTypeEnum.SELL_LIMIT).price(price).amount(amount).build();
    }
}

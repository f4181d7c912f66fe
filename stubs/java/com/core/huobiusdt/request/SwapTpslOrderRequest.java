// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.request;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SwapTpslOrderRequest {
    private String contractCode;
    private String direction;
    private BigDecimal volume;
    private BigDecimal tpTriggerPrice;
    private BigDecimal tpOrderPrice;
    private BigDecimal slTriggerPrice;
    private BigDecimal slOrderPrice;
}

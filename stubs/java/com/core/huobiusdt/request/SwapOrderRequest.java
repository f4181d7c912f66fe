// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.request;

import com.core.huobiusdt.enums.DirectionEnum;
import com.core.huobiusdt.enums.OffsetEnum;
import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SwapOrderRequest {
    private String contractCode;
    private Long volume;
    private DirectionEnum direction;
    private OffsetEnum offset;
    private Integer leverRate;
    private String orderPriceType;
    private BigDecimal price;
    private BigDecimal tpTriggerPrice;
    private BigDecimal tpOrderPrice;
    private BigDecimal slTriggerPrice;
    private BigDecimal slOrderPrice;
}

// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SwapOrderInfoRequest {
    private String contractCode;
    private String orderId;
}

// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.response;

import lombok.Data;

@Data
public class SwapOrderResponse {
    private DataBean data;

    @Data
    public static class DataBean {
        private Long orderId;
    }
}

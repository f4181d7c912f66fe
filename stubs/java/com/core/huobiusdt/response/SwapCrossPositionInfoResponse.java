// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.response;

import java.math.BigDecimal;
import java.util.List;
import lombok.Data;

@Data
public class SwapCrossPositionInfoResponse {
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private String direction;
        private Integer leverRate;
        private BigDecimal available;
    }
}

// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.response;

import java.math.BigDecimal;
import java.util.List;
import lombok.Data;

@Data
public class SwapMarketHistoryTradeResponse {
    private List<DataBeanX> data;

    @Data
    public static class DataBeanX {
        private List<DataBean> data;

        @Data
        public static class DataBean {
            private String direction;
            private BigDecimal price;
            private BigDecimal quantity;
        }
    }
}

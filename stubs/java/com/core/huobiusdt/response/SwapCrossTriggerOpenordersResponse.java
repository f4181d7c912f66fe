// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.response;

import java.math.BigDecimal;
import java.util.List;
import lombok.Data;

@Data
public class SwapCrossTriggerOpenordersResponse {
    private String status;
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private List<OrdersBean> orders;

        @Data
        public static class OrdersBean {
            private Long orderId;
            private String contractCode;
            private BigDecimal volume;
            private String direction;
            private String offset;
            private Integer leverRate;
            private String orderPriceType;
            private BigDecimal orderPrice;
            private Integer status;
            private String marginMode;
            private BigDecimal triggerPrice;
        }
    }
}

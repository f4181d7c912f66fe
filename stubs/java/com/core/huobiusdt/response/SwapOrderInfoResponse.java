// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.response;

import java.math.BigDecimal;
import java.util.List;
import lombok.Data;

@Data
public class SwapOrderInfoResponse {
    private String status;
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private String contractCode;
        private String orderIdStr;
        private BigDecimal volume;
        private String direction;
        private String offset;
        private Integer leverRate;
        private String orderPriceType;
        private BigDecimal price;
        private BigDecimal tradeVolume;
        private BigDecimal tradeTurnover;
        private BigDecimal fee;
        private BigDecimal tradeAvgPrice;
        private BigDecimal marginFrozen;
        private BigDecimal profit;
        private BigDecimal realProfit;
        private Integer status;
        private String marginMode;
        private Integer isTpsl;
    }
}

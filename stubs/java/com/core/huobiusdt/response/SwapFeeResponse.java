// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.response;

import java.util.List;
import lombok.Data;

@Data
public class SwapFeeResponse {
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private String openMakerFee;
        private String openTakerFee;
        private String closeMakerFee;
        private String closeTakerFee;
    }
}

// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.response;

import java.util.List;
import lombok.Data;

@Data
public class SwapFundingRateResponse {
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private String fundingRate;
    }
}

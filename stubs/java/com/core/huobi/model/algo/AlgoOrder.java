// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.algo;

import lombok.Data;

@Data
public class AlgoOrder {
    private String clientOrderId;
    private String orderStatus;
}

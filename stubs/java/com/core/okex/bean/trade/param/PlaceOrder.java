// Stand-in for the OKEx v5 client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.okex.bean.trade.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlaceOrder {
    private String instId;
    /** "cash" (spot) or "cross" (swap) */
    private String tdMode;
    private String clOrdId;
    /** "buy" or "sell" */
    private String side;
    private String ordType;
    /** spot buy: quote amount; spot sell: base quantity; swap: contracts */
    private String sz;
    /** swap only: "long" or "short" */
    private String posSide;
}

// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.market;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class MarketDetailMerged {
    private BigDecimal open;
    private BigDecimal close;
}

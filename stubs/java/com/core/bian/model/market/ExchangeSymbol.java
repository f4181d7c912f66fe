// Stand-in for the Binance spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.model.market;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeSymbol {
    private String symbol;
    /** filter groups; the lot size ("minQty") is in the third */
    private List<List<Map<String, String>>> filters;
}

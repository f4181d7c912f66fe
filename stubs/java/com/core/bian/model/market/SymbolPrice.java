// Stand-in for the Binance spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.model.market;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SymbolPrice {
    private BigDecimal price;
}

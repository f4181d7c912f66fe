// Stand-in for the Binance spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.bian.model.market;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeInformation {
    private List<ExchangeSymbol> symbols;
}

// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.client;

import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.generic.Symbol;
import com.core.sim.SimExchange;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** The symbols listed on the in-memory exchange. */
public class GenericClient {

    public static GenericClient create(HuobiOptions options) {
        return new GenericClient();
    }

    /**
     * Precisions follow the prices: the more integer digits the price has, the fewer price decimals;
     * the more integer digits the base coin's USDT price has, the more amount decimals.
     */
    public List<Symbol> getSymbols() {
        List<Symbol> list = new ArrayList<>();
        for (String name : SimExchange.symbols()) {
            BigDecimal price = SimExchange.price(name);
            String base = SimExchange.assets(name)[0] + "usdt";
            BigDecimal value = SimExchange.listed(base) ? SimExchange.price(base) : price;
            Symbol symbol = new Symbol();
            symbol.setSymbol(name);
            symbol.setPricePrecision(Math.max(2, 6 - digits(price)));
            symbol.setAmountPrecision(Math.max(2, digits(value) + 1));
            list.add(symbol);
        }
        return list;
    }

    private static int digits(BigDecimal price) {
        return Math.max(0, price.precision() - price.scale());
    }
}

// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.client;

import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.sim.SimExchange;

/** Public tickers of the in-memory exchange. */
public class MarketClient {

    public static MarketClient create(HuobiOptions options) {
        return new MarketClient();
    }

    /** The current price as close, the first price of this run as open; an unlisted symbol throws. */
    public MarketDetailMerged getMarketDetailMerged(MarketDetailMergedRequest request) {
        MarketDetailMerged merged = new MarketDetailMerged();
        try {
            merged.setClose(SimExchange.price(request.getSymbol()));
            merged.setOpen(SimExchange.open(request.getSymbol()));
        } catch (SimExchange.Failure f) {
            throw TradeClient.error(f);
        }
        return merged;
    }
}

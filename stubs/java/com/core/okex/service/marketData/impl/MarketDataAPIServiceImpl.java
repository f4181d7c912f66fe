// Stand-in for the OKEx v5 client: market data from the in-memory exchange in stubs/java/com/core/sim/SimExchange.java.
package com.core.okex.service.marketData.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.core.okex.config.APIConfiguration;
import com.core.sim.SimExchange;

import java.math.BigDecimal;
import java.util.List;

import static com.core.okex.config.APIConfiguration.ok;
import static com.core.okex.config.APIConfiguration.text;

public class MarketDataAPIServiceImpl {

    public MarketDataAPIServiceImpl(APIConfiguration configuration) {
    }

    /** The tickers of all swaps (the callers ask for instType SWAP only). */
    public JSONObject getTickers(String instType, String uly) {
        JSONArray data = new JSONArray();
        for (String s : SimExchange.symbols("usdt")) {
            data.add(new JSONObject(true).fluentPut("instId", APIConfiguration.swapId(s))
                    .fluentPut("last", text(SimExchange.price(s))).fluentPut("open24h", text(SimExchange.open(s))));
        }
        return ok(data);
    }

    public JSONObject getTicker(String instId) {
        JSONArray data = new JSONArray();
        data.add(new JSONObject(true).fluentPut("instId", instId).fluentPut("last", text(SimExchange.price(instId))));
        return ok(data);
    }

    /** Candles of {@code bar} ("1m", "1H", "1D"), newest first: [ts, open, high, low, close]. */
    public JSONObject getMarkPriceCandlesticks(String instId, String after, String before, String bar, String limit) {
        long seconds = Long.parseLong(bar.substring(0, bar.length() - 1))
                * (bar.endsWith("m") ? 60 : bar.endsWith("H") ? 3600 : 86400);
        List<BigDecimal[]> candles = SimExchange.candles(instId, seconds, limit == null ? 100 : Integer.parseInt(limit));
        JSONArray data = new JSONArray();
        for (BigDecimal[] c : candles) {
            JSONArray row = new JSONArray();
            for (int i = 0; i < 5; i++) {
                row.add(text(c[i]));
            }
            data.add(0, row);
        }
        return ok(data);
    }
}

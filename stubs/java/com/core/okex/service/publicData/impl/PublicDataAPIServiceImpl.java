// Stand-in for the OKEx v5 client: instruments of the in-memory exchange in stubs/java/com/core/sim/SimExchange.java.
package com.core.okex.service.publicData.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.core.okex.config.APIConfiguration;
import com.core.sim.SimExchange;

public class PublicDataAPIServiceImpl {

    public PublicDataAPIServiceImpl(APIConfiguration configuration) {
    }

    /** The swaps (the callers ask for instType SWAP only); lot and tick sizes are settings of the exchange file. */
    public JSONObject getInstruments(String instType, String uly) {
        JSONArray data = new JSONArray();
        for (String s : SimExchange.symbols("usdt")) {
            data.add(new JSONObject(true).fluentPut("instId", APIConfiguration.swapId(s)).fluentPut("state", "live")
                    .fluentPut("ctValCcy", SimExchange.assets(s)[0].toUpperCase()).fluentPut("settleCcy", "USDT")
                    .fluentPut("ctVal", APIConfiguration.text(APIConfiguration.ctVal(s)))
                    .fluentPut("lotSz", SimExchange.setting("lotsz." + s, "1"))
                    .fluentPut("tickSz", SimExchange.setting("ticksz." + s, "0.01")));
        }
        return APIConfiguration.ok(data);
    }
}

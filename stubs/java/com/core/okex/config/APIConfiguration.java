// Stand-in for the OKEx v5 client: the services answer from the in-memory exchange in stubs/java/com/core/sim/SimExchange.java.
package com.core.okex.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.core.sim.SimExchange;

import java.math.BigDecimal;

public class APIConfiguration {

    private String apiKey;
    private String secretKey;

    public APIConfiguration() {
    }

    public APIConfiguration(String apiKey, String secretKey, String passphrase) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public APIConfiguration(String apiKey, String secretKey, String passphrase, String endpoint) {
        this(apiKey, secretKey, passphrase);
    }

    // What follows is shared by the OKEx service stand-ins.

    /** The api key, once the exchange knows it with this secret; any passphrase is accepted. */
    public String key() {
        if (!SimExchange.secret(apiKey).equals(secretKey)) {
            throw new IllegalArgumentException("OKEx: invalid secret for api key " + apiKey);
        }
        return apiKey;
    }

    /** An answer as OKEx gives it: {"code":"0","msg":"","data":[...]}. */
    public static JSONObject ok(JSONArray data) {
        return new JSONObject(true).fluentPut("code", "0").fluentPut("msg", "").fluentPut("data", data);
    }

    /** btcusdt gives BTC-USDT-SWAP. */
    public static String swapId(String symbol) {
        String[] assets = SimExchange.assets(symbol);
        return (assets[0] + "-" + assets[1] + "-SWAP").toUpperCase();
    }

    /** Base units in one contract of a swap: setting ctval.&lt;market&gt; of the exchange file. */
    public static BigDecimal ctVal(String symbol) {
        return new BigDecimal(SimExchange.setting("ctval." + SimExchange.symbol(symbol), "0.01"));
    }

    public static String text(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }
}

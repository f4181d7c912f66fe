// Stand-in for the OKEx v5 client: the account of a key on the in-memory exchange in stubs/java/com/core/sim/SimExchange.java.
package com.core.okex.service.account.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.core.okex.bean.account.param.SetLeverage;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.account.AccountAPIService;
import com.core.sim.SimExchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Map;

import static com.core.okex.config.APIConfiguration.ok;
import static com.core.okex.config.APIConfiguration.text;

/**
 * Answers the account calls of the OKEx client from the in-memory SimExchange, with no HTTP
 * request to OKEx, for the api key whose secret configuration.key() checks first.
 */
public class AccountAPIServiceImpl implements AccountAPIService {

    private final APIConfiguration configuration;

    public AccountAPIServiceImpl(APIConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The account's equity in USDT: every balance at its price, plus the margin and profit of the swap positions. */
    @Override
    public JSONObject getBalance(String ccy) {
        // The ccy argument is ignored: the answer gives only totalEq, in USDT over all assets and
        // positions, unlike OKEx, which also gives details per currency and can narrow them to
        // ccy.
        String key = configuration.key();
        BigDecimal totalEq = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> b : SimExchange.balances(key).entrySet()) {
            String market = b.getKey() + "usdt";
            totalEq = totalEq.add("usdt".equals(b.getKey()) ? b.getValue()
                    : SimExchange.listed(market) ? b.getValue().multiply(SimExchange.price(market)) : BigDecimal.ZERO);
        }
        for (String s : SimExchange.symbols("usdt")) {
            for (String side : new String[]{"long", "short"}) {
                SimExchange.Position p = SimExchange.position(key, s, side);
                if (p.quantity.signum() != 0) {
                    BigDecimal upl = SimExchange.price(s).subtract(p.avgPrice).multiply(p.quantity);
                    totalEq = totalEq.add(p.margin).add("long".equals(side) ? upl : upl.negate());
                }
            }
        }
        JSONArray data = new JSONArray();
        data.add(new JSONObject(true).fluentPut("totalEq", text(totalEq.setScale(8, RoundingMode.DOWN))));
        return ok(data);
    }

    /** The open swap positions of one instrument, or of all ({@code instId} null), in contracts. */
    @Override
    public JSONObject getPositions(String instType, String instId, String posId) {
        String key = configuration.key();
        JSONArray data = new JSONArray();
        // instType and posId are ignored here; only USDT swap positions come back, always as SWAP
        // in cross mode.
        for (String s : instId == null ? SimExchange.symbols("usdt") : Collections.singletonList(SimExchange.symbol(instId))) {
            for (String side : new String[]{"long", "short"}) {
                SimExchange.Position p = SimExchange.position(key, s, side);
                if (p.quantity.signum() == 0) {
                    continue;
                }
                BigDecimal mark = SimExchange.price(s);
                BigDecimal leverage = BigDecimal.valueOf(SimExchange.leverage(key, s));
                BigDecimal sign = BigDecimal.valueOf("long".equals(side) ? 1 : -1);
                BigDecimal upl = mark.subtract(p.avgPrice).multiply(p.quantity).multiply(sign);
                BigDecimal imr = p.quantity.multiply(mark).divide(leverage, 8, RoundingMode.HALF_UP);
                BigDecimal pos = p.quantity.divide(APIConfiguration.ctVal(s), 8, RoundingMode.DOWN);
                data.add(new JSONObject(true).fluentPut("instType", "SWAP").fluentPut("instId", APIConfiguration.swapId(s))
                        .fluentPut("mgnMode", "cross").fluentPut("posSide", side)
                        .fluentPut("pos", text(pos)).fluentPut("availPos", text(pos))
                        .fluentPut("avgPx", text(p.avgPrice)).fluentPut("markPx", text(mark))
                        .fluentPut("upl", text(upl)).fluentPut("uplRatio", text(upl.divide(imr, 8, RoundingMode.HALF_UP)))
                        .fluentPut("imr", text(imr))
                        .fluentPut("liqPx", text(p.avgPrice.subtract(p.avgPrice.multiply(sign).divide(leverage, 8, RoundingMode.HALF_UP)))));
            }
        }
        return ok(data);
    }

    /** The leverage of a key on an instrument. */
    public JSONObject getLeverage(String instId, String mgnMode) {
        JSONArray data = new JSONArray();
        data.add(new JSONObject(true).fluentPut("instId", instId).fluentPut("mgnMode", mgnMode)
                .fluentPut("lever", String.valueOf(SimExchange.leverage(configuration.key(), instId))));
        return ok(data);
    }

    @Override
    public JSONObject setLeverage(SetLeverage setLeverage) {
        SimExchange.setLeverage(configuration.key(), setLeverage.getInstId(), Integer.parseInt(setLeverage.getLever()));
        JSONArray data = new JSONArray();
        data.add(JSONObject.toJSON(setLeverage));
        return ok(data);
    }
}

/*
 * Tests triangular arbitrage strategies through the straddle endpoints: picking pairs and fees;
 * creating, editing, deleting and guarding a strategy; and running one on two bourses. addStrategy
 * builds the form from the first two listed pairs plus the cross pair that getTradingOn derives
 * from them. It keeps the saved id in the form so the form can be posted again as an edit. run
 * lowers the price.ethbtc line while the strategy is enabled, waits for records, stops the
 * strategy and waits until the record count settles, then answers the legs in id order.
 */
package com.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Triangular arbitrage: its strategies, StraddleTask's three legs, records and bills. */
class StraddleTest extends PortalTest {

    /** BTC/USDT, ETH/USDT and the ETH/BTC pair that getTradingOn makes of them, as a new strategy of the bourse: its form. */
    private Map<String, Object> addStrategy(String token, int bourse) throws Exception {
        JSONArray pairs = post("/api/straddle-trading-on/list", token, "bourseId", "" + bourse).getJSONArray("result");
        // The first two pairs of the bourse list are combined, and the derived cross pair is
        // appended so that the form carries three pairs.
        String ids = pairs.getJSONObject(0).getString("id") + "," + pairs.getJSONObject(1).getString("id");
        pairs.add(post("/api/straddle-trading-on/getTradingOn", token, "ids", ids).getJSONObject("result"));
        Map<String, Object> form = new HashMap<>();
        form.put("bourseId", bourse);
        form.put("title", "BTC-ETH-USDT");
        form.put("fees", 0.002);
        form.put("totalAmount", 100);
        form.put("tradingOnList", pairs);
        assertEquals(200, postJson("/api/straddle-strategy/addStrategy", token, form).getIntValue("code"));
        // The new strategy is read back as the first not-enabled strategy of the bourse, which
        // holds because each test uses a fresh user.
        form.put("id", strategies(token, bourse, 0).getJSONObject(0).getLong("id"));
        return form;
    }

    private JSONArray strategies(String token, int bourse, int enabled) throws Exception {
        return post("/api/straddle-strategy/getList", token, "bourseId", "" + bourse, "type", "" + enabled, "pageNum", "1", "pageSize", "10")
                .getJSONObject("result").getJSONArray("list");
    }

    private JSONArray records(String token, Long strategyId) throws Exception {
        return post("/api/straddle-records/getList", token, "strategyId", strategyId.toString(), "pageNum", "1", "pageSize", "100")
                .getJSONObject("result").getJSONArray("list");
    }

    /** Starts the strategy, lets StraddleTask trade until a cycle is booked, stops it and answers its records, oldest first. */
    private JSONArray run(String token, Long id) throws Exception {
        setLine("price.ethbtc", "0.05");
        try {
            assertEquals(200, post("/api/straddle-strategy/enabled", token, "id", id.toString()).getIntValue("code"));
            // Waits at most 100 × 200 ms, that is 20 s, for the first three legs.
            for (int i = 0; i < 100 && records(token, id).size() < 3; i++) {
                Thread.sleep(200);
            }
            // Posting enabled a second time stops the strategy, and its answer is not checked.
            post("/api/straddle-strategy/enabled", token, "id", id.toString());
            int size;
            // Records may still arrive for a cycle in flight, so the count is re-read every 1.5 s
            // until two reads agree.
            do {
                size = records(token, id).size();
                Thread.sleep(1500);
            } while (records(token, id).size() != size);
        } finally {
            setLine("price.ethbtc", "0.0535");
        }
        JSONArray legs = records(token, id);
        // Sorting by ascending id puts the legs in the order they were booked.
        legs.sort(Comparator.comparing(leg -> ((JSONObject) leg).getLong("id")));
        return legs;
    }

    @Test
    void pairsAndFeeToPickFrom() throws Exception {
        String token = newUser(newPhone());
        JSONArray eth = post("/api/straddle-trading-on/list", token, "bourseId", "1", "tradingOn", "ETH").getJSONArray("result");
        assertEquals("ethusdt", eth.getJSONObject(0).getString("tradingOn"));
        JSONObject pair = post("/api/straddle-trading-on/getTradingOn", token, "ids", "1,2").getJSONObject("result");
        assertEquals("ethbtc", pair.getString("tradingOn"));
        assertEquals("BTC", pair.getString("coinSymbol"));
        // Pairs 1 and 3 do not form a tradable cross pair and are refused.
        assertEquals("组成交易对不可交易", post("/api/straddle-trading-on/getTradingOn", token, "ids", "1,3").getString("message"));
        // on Binance the price precision comes from the tick size (0.01), the amount precision from the lot size (0.001)
        JSONArray bian = post("/api/straddle-trading-on/list", token, "bourseId", "2").getJSONArray("result");
        pair = post("/api/straddle-trading-on/getTradingOn", token, "ids", bian.getJSONObject(0).getString("id") + "," + bian.getJSONObject(1).getString("id")).getJSONObject("result");
        assertEquals(2, pair.getIntValue("pricePrecision"));
        assertEquals(3, pair.getIntValue("amountPrecision"));
        // The fee is compared by value, so 0.002 matches whatever scale is returned.
        assertEquals(0, post("/api/straddle-strategy/getFees", token, "bourseId", "1").getBigDecimal("result").compareTo(new BigDecimal("0.002")));
    }

    @Test
    void strategyIsCreatedEditedListedAndDeleted() throws Exception {
        String token = newUser(newPhone());
        Map<String, Object> edit = addStrategy(token, 1);
        assertEquals(3, strategies(token, 1, 0).getJSONObject(0).getJSONArray("tradingOnList").size());
        edit.put("totalAmount", 250);
        // Posting the form again with its id edits the strategy in place.
        postJson("/api/straddle-strategy/addStrategy", token, edit);
        assertEquals(0, strategies(token, 1, 0).getJSONObject(0).getBigDecimal("totalAmount").compareTo(new BigDecimal("250")));
        // The pair list is copied through JSON, so changing the first pair's id leaves the form's
        // original list untouched.
        JSONArray gone = JSONArray.parseArray(JSON.toJSONString(edit.get("tradingOnList")));
        gone.getJSONObject(0).put("id", 999999);
        edit.put("tradingOnList", gone);
        // An unknown pair id fails with code 500, and the stored strategy keeps its three pairs.
        assertEquals(500, postJson("/api/straddle-strategy/addStrategy", token, edit).getIntValue("code"));
        assertEquals(3, strategies(token, 1, 0).getJSONObject(0).getJSONArray("tradingOnList").size());
        edit.put("tradingOnList", new JSONArray());
        assertEquals("未添加交易对", postJson("/api/straddle-strategy/addStrategy", token, edit).getString("message"));
        // After deletion the user has no disabled strategies left on the bourse.
        post("/api/straddle-strategy/delStrategy", token, "id", edit.get("id").toString());
        assertEquals(0, strategies(token, 1, 0).size());
    }

    @Test
    void anotherUsersStrategyIsNeitherEditedStartedNorDeleted() throws Exception {
        // The strategy belongs to one user. A second user with a code and a key of their own is
        // refused on edit, start and delete with the same not-found message.
        Map<String, Object> edit = addStrategy(newUser(newPhone()), 1);
        String other = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(other, listKey("k12t3", "usdt", "1000"), 1);
        String id = edit.get("id").toString();
        edit.put("totalAmount", 999);
        assertEquals("策略不存在", postJson("/api/straddle-strategy/addStrategy", other, edit).getString("message"));
        assertEquals("策略不存在", post("/api/straddle-strategy/enabled", other, "id", id).getString("message"));
        assertEquals("策略不存在", post("/api/straddle-strategy/delStrategy", other, "id", id).getString("message"));
    }

    @Test
    void huobiStrategyTradesThreeLegsAndBooksRecordsBillsAndFees() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(token, listKey("k12t1", "usdt", "10000"), 1);
        Long id = (Long) addStrategy(token, 1).get("id");
        // The balance is read after the strategy is created, so only the legs' deductions are
        // measured.
        BigDecimal before = usdt(token);
        JSONArray legs = run(token, id);
        assertEquals("BTC/USDT", legs.getJSONObject(0).getString("symbol"));
        assertEquals("ETH/BTC", legs.getJSONObject(1).getString("symbol"));
        assertEquals("ETH/USDT", legs.getJSONObject(2).getString("symbol"));
        // Only the last leg brings the cycle back into USDT, and its profit must be positive.
        assertTrue(legs.getJSONObject(2).getBigDecimal("profit").signum() > 0);
        BigDecimal profit = BigDecimal.ZERO;
        for (int i = 0; i < legs.size(); i++) {
            profit = profit.add(legs.getJSONObject(i).getBigDecimal("profit"));
        }
        // The bill header total equals the sum of every leg's profit, and the bill list counts one
        // entry per three legs, so 6 legs give 2 bills.
        assertEquals(0, profit.compareTo(post("/api/straddle-records/billHeard", token).getJSONObject("result").getBigDecimal("totalProfit")));
        assertEquals(legs.size() / 3, post("/api/straddle-records/billList", token, "type", "1").getJSONObject("result").getIntValue("totalSize"));
        // each leg takes totalAmount × buyDeduct (100 × 0.001) off the platform balance
        assertEquals(0, before.subtract(usdt(token)).compareTo(new BigDecimal("0.1").multiply(BigDecimal.valueOf(legs.size()))));
        // Starting an unknown strategy fails with code 500.
        assertEquals(500, post("/api/straddle-strategy/enabled", token, "id", "999999").getIntValue("code"));
    }

    @Test
    void binanceStrategyTradesThreeLegs() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(token, listKey("k12t2", "usdt", "10000"), 2);
        post("/api/common/changePlatform", token, "bourseId", "2");
        // On bourse 2 the platform is switched before the strategy is created and run.
        JSONArray legs = run(token, (Long) addStrategy(token, 2).get("id"));
        assertEquals("BTC/USDT", legs.getJSONObject(0).getString("symbol"));
        assertEquals("ETH/BTC", legs.getJSONObject(1).getString("symbol"));
        JSONObject last = legs.getJSONObject(2);
        assertEquals("ETH/USDT", last.getString("symbol"));
        // The last leg must have type 1.
        assertEquals(1, last.getIntValue("type"));
        // the last leg sells the ETH bought, for about the 100 USDT spent
        assertTrue(last.getBigDecimal("makePrice").compareTo(new BigDecimal("80")) > 0);
    }
}

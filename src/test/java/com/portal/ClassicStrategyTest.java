/*
 * Exercises the classic trading strategy against the simulated exchange. form builds a setting,
 * setStrate saves it per pair, and switchRoobt starts or stops it. A background task then buys,
 * tops up and sells as SimExchange prices, moved through setLine, cross the setting's levels.
 * detail, paused, logged and the records endpoint read the outcome back. Tests that move a price
 * put it back in a finally block so later tests start from the usual prices, and each test binds a
 * differently named simulated account so positions do not mix.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.core.pojo.MixedRecords;
import com.core.sim.SimExchange;
import com.portal.service.MixedRecordsService;
import com.portal.service.UserErrorsService;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The classic strategy; pairs 1 btcusdt and 2 ethusdt on Huobi, 3 btcusdt on Binance. */
class ClassicStrategyTest extends PortalTest {

    /**
     * Read directly in the refused-sell test to find the error stored for the user.
     */
    @Autowired
    UserErrorsService userErrorsService;
    /**
     * Used to insert a record row directly, outside the trading flow.
     */
    @Autowired
    MixedRecordsService mixedRecordsService;

    private static JSONObject form(long bourse, long... pairs) {
        // Fixed setting shared by all tests; only bourseId and the pair list vary, and a test that
        // needs another value edits the returned object, as configureTwoPairsAndReadTheSettingBack
        // does with stopProfit.
        JSONObject form = JSONObject.parseObject("{\"openPrice\":20,\"isDouble\":0,\"isIndex\":0,\"makeNum\":5,\"crossStopProfit\":3,"
                + "\"crossStopCallback\":0.5,\"stopCallback\":0.3,\"declineList\":[{\"num\":1,\"marginLoss\":2,\"multiple\":1,"
                + "\"pullbackDecline\":3},{\"num\":2,\"marginLoss\":3,\"multiple\":2,\"pullbackDecline\":4}]}");
        form.put("bourseId", bourse);
        // Stored as a long array, so one call sets several pairs at once.
        form.put("tradingOnId", pairs);
        return form;
    }

    private JSONObject detail(String token, long bourse, long pair) throws Exception {
        // Parameter names such as trandonId are the endpoint's own spelling and must be sent
        // exactly so.
        return ok(post("/mixed_strate/transactionDetail", token, "trandonId", "" + pair, "bourseId", "" + bourse)).getJSONObject("result");
    }

    /** Configures and starts the strategy on a pair, then waits for MixedTask's first buy. */
    private JSONObject started(String token, long bourse, long pair) throws Exception {
        // The strategyId for the switch is read from detail only after the setting is saved.
        ok(postJson("/mixed_strate/setStrate", token, form(bourse, pair)));
        ok(post("/mixed_strate/switchRoobt", token, "strategyId", detail(token, bourse, pair).getString("strategyId"), "enabled", "1"));
        // The buy is made by a background task, so the helper polls until takeAmount is positive
        // and then reads detail once more for the returned values.
        await("the first buy", 40, () -> detail(token, bourse, pair), detail -> detail.getBigDecimal("takeAmount").signum() > 0);
        return detail(token, bourse, pair);
    }

    private boolean logged(String token, String text) throws Exception {
        // Searches only the first 30 log entries, so a text must have been logged recently to be
        // found.
        return post("/api/logs/list", token, "pageNum", "1", "pageSize", "30").toJSONString().contains(text);
    }

    @Test
    void configureTwoPairsAndReadTheSettingBack() throws Exception {
        String token = newUser(newPhone());
        // Before any setting exists, the default-setting query answers with a no-data message
        // rather than an empty setting.
        assertEquals("暂无数据", post("/mixed_strate/defaultStrage", token, "bourseId", "1", "tranonId", "1").getString("message"));
        ok(postJson("/mixed_strate/setStrate", token, form(1, 1, 2)));
        // setManyStrate changes the shared values of both pairs but keeps their declineList, as
        // the two rows read back on the next lines show.
        ok(post("/position_set/setManyStrate", token, "tradingOnId", "1,2", "bourseId", "1", "openPrice", "25", "makeNum", "4",
                "isDouble", "0", "isIndex", "0", "crossStopProfit", "3", "crossStopCallback", "0.5", "stopCallback", "0.3"));
        JSONObject setting = ok(post("/mixed_strate/defaultStrage", token, "bourseId", "1", "tranonId", "2")).getJSONObject("result");
        assertEquals(25, setting.getIntValue("openPrice"));
        assertEquals(2, setting.getJSONArray("list").size());
        // An empty body and a missing token both fail with the same generic system-error message.
        assertEquals("系统异常", postJson("/mixed_strate/setStrate", token, new JSONObject()).getString("message"));
        assertEquals("系统异常", postJson("/mixed_strate/setStrate", null, form(1, 1, 2)).getString("message"));
        JSONObject stopProfit = form(1, 1, 2);
        // stopProfit is not in the base form; adding it to the first decline row shows that row
        // fields are stored and returned.
        stopProfit.getJSONArray("declineList").getJSONObject(0).put("stopProfit", 2);
        ok(postJson("/mixed_strate/setStrate", token, stopProfit));
        assertEquals(2, ok(post("/mixed_strate/defaultStrage", token, "bourseId", "1", "tranonId", "2")).getJSONObject("result")
                .getJSONArray("list").getJSONObject(0).getIntValue("stopProfit"));
    }

    @Test
    void browsePairsCoinsAndDetail() throws Exception {
        String token = newUser(newPhone());
        ok(postJson("/mixed_strate/setStrate", token, form(2, 3)));
        JSONArray pairs = ok(post("/mixed_strate/tradingOnList", token, "bourseId", "2", "coinType", "USDT", "pageNum", "1", "pageSize", "20"))
                .getJSONObject("result").getJSONArray("list");
        // Bourse 2 lists two USDT pairs, and the first entry is marked isSet 1 after the setting
        // on pair 3.
        assertEquals(2, pairs.size());
        assertEquals(1, pairs.getJSONObject(0).getIntValue("isSet"));
        assertEquals("USDT", ok(post("/mixed_strate/coinSymbolList", token)).getJSONArray("result").getJSONObject(0).getString("coinSymbol"));
        JSONObject detail = detail(token, 2, 3);
        assertEquals("BTC/USDT", detail.getString("coinSymbol"));
        // tsPrice is the current simulated price, compared exactly with the exchange's own value.
        assertEquals(0, SimExchange.price("btcusdt").compareTo(detail.getBigDecimal("tsPrice")));
        // An unknown pair id fails with the generic system-error message.
        assertEquals("系统异常", post("/mixed_strate/transactionDetail", token, "trandonId", "99", "bourseId", "2").getString("message"));
    }

    /** The user's paused (set, not enabled) strategies on Huobi. */
    private JSONArray paused(String token) throws Exception {
        // strategyType 2 in the list filter selects strategies that are set but not enabled.
        return ok(post("/mixed_strate/tradingOnList", token, "bourseId", "1", "coinType", "USDT", "strategyType", "2", "pageNum", "1", "pageSize", "20"))
                .getJSONObject("result").getJSONArray("list");
    }

    @Test
    void startAndStop() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c51-1", "usdt", "5000"), 1);
        JSONObject detail = started(token, 1, 2);
        assertEquals(1, detail.getIntValue("enabled"));
        assertEquals(0, paused(token).size());
        // Another user switching this strategyId gets the set-first text as a normal result, not
        // an error, and the next line shows the strategy stays enabled.
        assertEquals("请先进行交易设置", ok(post("/mixed_strate/switchRoobt", newUser(newPhone()), "strategyId", detail.getString("strategyId"), "enabled", "0")).getString("result"));
        assertEquals(1, detail(token, 1, 2).getIntValue("enabled"));
        ok(post("/mixed_strate/switchRoobt", token, "strategyId", detail.getString("strategyId"), "enabled", "0"));
        assertEquals(0, detail(token, 1, 2).getIntValue("enabled"));
        assertEquals(detail.getString("strategyId"), paused(token).getJSONObject(0).getString("strategyId"));
        // An unknown strategyId answers with the same text.
        assertEquals("请先进行交易设置", ok(post("/mixed_strate/switchRoobt", token, "strategyId", "999999", "enabled", "1")).getString("result"));
    }

    @Test
    void batchSwitchesStopTopUpsAndMakeStrategiesSingle() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c52-1", "usdt", "5000"), 1);
        String id = started(token, 1, 2).getString("strategyId");
        ok(postJson("/mixed_strate/setStrate", token, form(1, 1)));
        ok(post("/position_set/moneRepair", token, "tradingOnIds", "1,2", "bourseId", "1", "repairType", "3"));
        // repairType 0 on pair 2 alone turns its top-ups off, as the refused repairBuy below
        // shows; repairType 1 turns them back on.
        ok(post("/position_set/moneRepair", token, "tradingOnIds", "2", "bourseId", "1", "repairType", "0"));
        // After the batch calls both pairs report strategyType 1, pair 1 included, although it was
        // only set and never started.
        assertEquals(1, detail(token, 1, 1).getIntValue("strategyType"));
        assertEquals(1, detail(token, 1, 2).getIntValue("strategyType"));
        assertEquals("请先开启补仓", post("/mixed_strate/repairBuy", token, "tradingOnId", "2", "bourseId", "1", "buyNum", "20").getString("message"));
        ok(post("/position_set/moneRepair", token, "tradingOnIds", "2", "bourseId", "1", "repairType", "1"));
        ok(post("/mixed_strate/repairBuy", token, "tradingOnId", "2", "bourseId", "1", "buyNum", "20"));
        // Without tradingOnIds, Spring rejects the request with its standard missing-parameter
        // text.
        assertEquals("Required request parameter 'tradingOnIds' for method parameter type int[] is not present",
                post("/position_set/moneRepair", token, "bourseId", "1", "repairType", "1").getString("message"));
        ok(post("/mixed_strate/switchRoobt", token, "strategyId", id, "enabled", "0"));
    }

    @Test
    void manualSellsClearOutAndTopUpOnHuobiAndBinance() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c53-1", "usdt", "5000"), 1);
        bindKey(token, listKey("c53-2", "usdt", "5000"), 2);
        // A manual sell on a pair with no setting is refused with the set-first message.
        assertEquals("请先进行交易设置", post("/mixed_strate/partSell", token, "tradingOnId", "2", "bourseId", "1", "sellNum", "0.001").getString("message"));
        BigDecimal held = started(token, 1, 2).getBigDecimal("takeNum");
        // 0.004 ETH is sold out of the first buy, and takeNum drops below the count held.
        ok(post("/mixed_strate/partSell", token, "tradingOnId", "2", "bourseId", "1", "sellNum", "0.004"));
        assertTrue(detail(token, 1, 2).getBigDecimal("takeNum").compareTo(held) < 0);
        // A manual top-up of 20 then lifts takeNum above the count held before the sell.
        ok(post("/mixed_strate/repairBuy", token, "tradingOnId", "2", "bourseId", "1", "buyNum", "20"));
        assertTrue(detail(token, 1, 2).getBigDecimal("takeNum").compareTo(held) > 0);
        // The exchange's own minimum-order-value error is passed through after the local prefix.
        assertTrue(post("/mixed_strate/partSell", token, "tradingOnId", "2", "bourseId", "1", "sellNum", "0.0001").getString("message").startsWith("下单数量不足：order-value-min-error"));
        // cleanSell sells everything, clears takeAmount and disables the strategy.
        ok(post("/mixed_strate/cleanSell", token, "tradingOnId", "2", "bourseId", "1"));
        assertEquals(0, detail(token, 1, 2).getBigDecimal("takeAmount").signum());
        assertEquals(0, detail(token, 1, 2).getIntValue("enabled"));

        BigDecimal amount = started(token, 2, 3).getBigDecimal("takeAmount");
        ok(post("/mixed_strate/repairBuy", token, "tradingOnId", "3", "bourseId", "2", "buyNum", "20"));
        assertTrue(detail(token, 2, 3).getBigDecimal("takeAmount").compareTo(amount) > 0);
        // Selling 1 BTC, more than the strategy holds, fails with the generic order-error message.
        assertEquals("下单异常", post("/mixed_strate/partSell", token, "tradingOnId", "3", "bourseId", "2", "sellNum", "1").getString("message"));
        // Rounding down to 6 places keeps the sale at or under 80% of the holding; for example,
        // 0.00093 × 0.8 = 0.000744.
        BigDecimal sell = detail(token, 2, 3).getBigDecimal("takeNum").multiply(new BigDecimal("0.8")).setScale(6, BigDecimal.ROUND_DOWN);
        ok(post("/mixed_strate/partSell", token, "tradingOnId", "3", "bourseId", "2", "sellNum", sell.toPlainString()));
        // After 80% is sold, the remaining fifth is below the 10 USDT that the message names, so
        // clearing it out is refused.
        assertEquals("下单金额不足10u：无法下单", post("/mixed_strate/cleanSell", token, "tradingOnId", "3", "bourseId", "2").getString("message"));
        ok(post("/mixed_strate/switchRoobt", token, "strategyId", detail(token, 2, 3).getString("strategyId"), "enabled", "0"));
    }

    @Test
    void partSellOfAPairsWholeHoldingLeavesTheNextPairPartlySold() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c53-3", "usdt", "5000"), 1);
        setLine("price.ethusdt", "20000");
        try {
            BigDecimal btc = started(token, 1, 1).getBigDecimal("takeNum");
            BigDecimal eth = started(token, 1, 2).getBigDecimal("takeNum");
            // The sellNum equals the whole BTC holding and is sent for both pairs; the assertions
            // expect BTC to be emptied and ETH to be reduced but not emptied.
            ok(post("/mixed_strate/partSell", token, "tradingOnId", "1,2", "bourseId", "1", "sellNum", btc.toPlainString()));
            assertEquals(0, detail(token, 1, 1).getBigDecimal("takeNum").signum());
            BigDecimal left = detail(token, 1, 2).getBigDecimal("takeNum");
            assertTrue(left.signum() > 0 && left.compareTo(eth) < 0, left.toPlainString());
        } finally {
            setLine("price.ethusdt", "2300");
        }
    }

    @Test
    void resetClearsThePosition() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c54-1", "usdt", "5000"), 1);
        String id = started(token, 1, 2).getString("strategyId");
        // Another user's reset of this id is refused with the reset message, and the next line
        // shows the position is untouched.
        assertEquals("请重置持仓", post("/mixed_strate/reset", newUser(newPhone()), "strategyId", id).getString("message"));
        assertTrue(detail(token, 1, 2).getBigDecimal("takeAmount").signum() > 0);
        ok(post("/mixed_strate/reset", token, "strategyId", id));
        JSONObject detail = detail(token, 1, 2);
        assertEquals(0, detail.getBigDecimal("takeAmount").signum());
        assertEquals(0, detail.getIntValue("enabled"));
        // The reset leaves an entry in the user's log.
        assertTrue(logged(token, "经典策略-重置持仓"));
        assertEquals("请重置持仓", post("/mixed_strate/reset", token, "strategyId", "999999").getString("message"));
    }

    @Test
    void allocationIsSpentByBuysAndRecomputedWhenChanged() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c55-1", "usdt", "5000"), 1);
        // A new user starts with no allocation.
        assertEquals(0, ok(post("/position_set/getPosition", token)).getJSONObject("result").getBigDecimal("alloweNum").signum());
        ok(post("/position_set/setPosition", token, "alloweNum", "500", "enable", "true"));
        BigDecimal spent = started(token, 1, 2).getBigDecimal("takeAmount");
        // The surplus is updated after the background buy, so it is polled until it drops below
        // 500.
        await("the surplus", 40, () -> post("/position_set/getPosition", token).getJSONObject("result").getDoubleValue("surplus"), surplus -> surplus < 500);
        // Surplus is allocation minus the amount spent; with 20 spent, for example, 500 leaves
        // 480.
        assertEquals(500 - spent.doubleValue(), post("/position_set/getPosition", token).getJSONObject("result").getDoubleValue("surplus"), 0.0001);
        ok(post("/position_set/setPosition", token, "alloweNum", "300", "enable", "true"));
        // Changing the allocation recomputes the surplus at once from the same spending: 300 - 20
        // = 280 in that example.
        assertEquals(300 - spent.doubleValue(), post("/position_set/getPosition", token).getJSONObject("result").getDoubleValue("surplus"), 0.0001);
        ok(post("/mixed_strate/switchRoobt", token, "strategyId", detail(token, 1, 2).getString("strategyId"), "enabled", "0"));
    }

    @Test
    void recordsListBuysAndSellsOfAPair() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c56-1", "usdt", "5000"), 1);
        setLine("price.ethusdt", "0.5"); // a coin whose count sold is far above its USDT value
        try {
            started(token, 1, 2);
            ok(post("/mixed_strate/cleanSell", token, "tradingOnId", "2", "bourseId", "1"));
        } finally {
            setLine("price.ethusdt", "2300");
        }
        JSONArray buys = ok(post("/mixed_strate/records", token, "pageNum", "1", "pageSize", "10", "symbol", "ETH/USDT", "type", "0"))
                .getJSONObject("result").getJSONArray("list");
        JSONArray sells = ok(post("/mixed_strate/records", token, "pageNum", "1", "pageSize", "10", "symbol", "ETH/USDT", "type", "1"))
                .getJSONObject("result").getJSONArray("list");
        // a record of a pair the user has no strategy for is left out, not the whole page
        mixedRecordsService.insertRecord(MixedRecords.builder().userId(info(token).getLong("id")).bourseId(1L).trandonId(1L).symbol("ethusdt")
                .direction(0).type(0).orderId("1").price(BigDecimal.ONE).avgPrice(BigDecimal.ONE).fieldFees(BigDecimal.ZERO)
                .fieldAmount(BigDecimal.ONE).fieldCashAmount(BigDecimal.ONE).buyInNum(0).profit(BigDecimal.ZERO).createTime(LocalDateTime.now()).build());
        // The inserted row has the same ethusdt symbol and buy type but pair 1, which has no
        // strategy, so the buy list keeps its one row; sells was read before the insert.
        buys = ok(post("/mixed_strate/records", token, "pageNum", "1", "pageSize", "10", "symbol", "ETH/USDT", "type", "0"))
                .getJSONObject("result").getJSONArray("list");
        assertEquals(1, buys.size());
        assertEquals(1, sells.size());
        assertEquals("ETH/USDT", sells.getJSONObject(0).getString("symbol"));
    }

    @Test
    void taskSellsOnHuobiWhenThePriceFallsBackFromItsHigh() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c5h-1", "usdt", "5000"), 1);
        setLine("price.ethusdt", "0.5"); // a coin whose count sold is far above its USDT value
        try {
            started(token, 1, 2);
            ok(post("/position_set/moneRepair", token, "tradingOnIds", "2", "bourseId", "1", "repairType", "3"));
            Thread.sleep(10000); // no order within 10 s of the last buy
            // 0.525 is 5% above the 0.5 price the coin was bought at; the test waits for the
            // take-profit log before letting the price fall.
            setLine("price.ethusdt", "0.525");
            await("the high", 40, () -> logged(token, "达到止盈价格"), Boolean::booleanValue);
            // The fall to 0.52, about 0.95% under the 0.525 high, sets off the sell that clears
            // the position and disables the strategy.
            setLine("price.ethusdt", "0.52");
            await("the sell", 40, () -> detail(token, 1, 2), detail -> detail.getIntValue("enabled") == 0);
        } finally {
            setLine("price.ethusdt", "2300");
        }
        assertEquals(0, detail(token, 1, 2).getBigDecimal("takeAmount").signum());
        JSONObject sell = ok(post("/mixed_strate/records", token, "pageNum", "1", "pageSize", "10", "symbol", "ETH/USDT", "type", "1"))
                .getJSONObject("result").getJSONArray("list").getJSONObject(0);
        // Bought near 0.5 and sold near 0.52, the sell shows a positive profit.
        assertTrue(sell.getBigDecimal("profit").signum() > 0);
    }

    @Test
    void taskTopsUpOnBinanceWhenThePriceReboundsFromItsLow() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c5b-2", "usdt", "5000"), 2);
        // The price is set before starting, so the first buy happens at 43000.
        setLine("price.btcusdt", "43000");
        started(token, 2, 3);
        try {
            // 42000 is about 2.3% under the 43000 buy; the test waits for the top-up log, then
            // lets the price rebound to 42100 before expecting the buy.
            setLine("price.btcusdt", "42000");
            await("the low", 40, () -> logged(token, "达到补仓价格"), Boolean::booleanValue);
            setLine("price.btcusdt", "42100");
            // buyInNum counts top-ups, so 1 means the first one went through.
            await("the top-up", 40, () -> detail(token, 2, 3), detail -> detail.getIntValue("buyInNum") == 1);
        } finally {
            setLine("price.btcusdt", "43000");
        }
        assertTrue(logged(token, "加仓买进成功"));
        ok(post("/mixed_strate/switchRoobt", token, "strategyId", detail(token, 2, 3).getString("strategyId"), "enabled", "0"));
    }

    @Test
    void sellRefusedByHuobiIsRecordedAndReleasesTheOrderLock() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("c5e-1", "usdt", "5000"), 1);
        String userId = info(token).getString("id");
        setLine("price.btcusdt", "43000");
        started(token, 1, 1);
        // the user sells the coins on the exchange himself
        SimExchange.place("c5e-1", "btcusdt", false, "market", SimExchange.balance("c5e-1", "btc"), null, null, null, null, null, false);
        Thread.sleep(10000); // no order within 10 s of the last buy
        try {
            // 45000 is about 4.7% over 43000; the later drop to 44500 falls back from that high to
            // set off the sell.
            setLine("price.btcusdt", "45000");
            await("the high", 40, () -> logged(token, "达到止盈价格"), Boolean::booleanValue);
            setLine("price.btcusdt", "44500");
            // Waits until the exchange's refusal is stored among this user's errors; the user id
            // is compared as text.
            await("the refused sell", 40, () -> userErrorsService.list().stream().anyMatch(e -> e.getUserId().toString().equals(userId)
                    && e.getText().contains("account-frozen-balance-insufficient-error")), Boolean::booleanValue);
        } finally {
            setLine("price.btcusdt", "43000");
        }
        // The order lock key built from the symbol, the user id and 1 is gone after the failed
        // sell, so it does not block later orders.
        assertNull(redisUtils.get("mixed_place_order_key:btcusdt" + userId + "1"));
        // The refused sell does not clear the recorded position.
        assertTrue(detail(token, 1, 1).getBigDecimal("takeAmount").signum() > 0);
        ok(post("/mixed_strate/switchRoobt", token, "strategyId", detail(token, 1, 1).getString("strategyId"), "enabled", "0"));
    }
}

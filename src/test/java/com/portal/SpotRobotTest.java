/*
 * Drives the spot robot end to end through the portal's HTTP endpoints. Each test creates fresh
 * users, steers the market by rewriting price lines such as price.btcusdt, then polls the strategy
 * detail, transaction records and log list until the server reacts. The private helpers build a
 * user with an activated code and a bound key, set up a strategy on pair 2 × bourse − 1 of the
 * chosen bourse, and read detail, records and logs back as JSON. Tests that move the price set it
 * back to 43000 in a finally block, so a failed assertion does not leave a moved price behind.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.common.utils.GenerateUtils;
import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.enums.TimeInForce;
import com.core.bian.request.OrderRequest;
import com.core.mapper.UserTradingOnMapper;
import com.core.pojo.TradingOn;
import com.core.pojo.TradingOnStrategy;
import com.portal.service.BiAnOrderService;
import com.portal.service.TradingOnService;
import com.portal.service.UserErrorsService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Martingale spot robot on bourses 1 (Huobi), 2 (Binance) and 3 (OKEx), on the btcusdt pairs 1, 3 and 5. */
class SpotRobotTest extends PortalTest {

    /**
     * Indexed by bourse id, so slot 0 is null and ids 1 to 3 map straight to the bourse names that
     * the records list filters on.
     */
    private static final String[] BOURSES = {null, "Huobi", "Binance", "OKEx"};

    @Autowired
    private TradingOnService tradingOnService;
    @Autowired
    private UserTradingOnMapper tradingOnMapper;
    @Autowired
    private BiAnOrderService biAnOrderService;
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Seeds two spot rows and two mixed rows with profits 1 to 4 at different times and reads them
     * two per page. Newest first the order is 3 (now), 2 (30 min ago), 1 (1 h ago), 4 (2 h ago),
     * so the joined profits read "3214", and four rows at page size 2 give two pages.
     */
    @Test
    void billPagesHoldTheSpotAndClassicSalesTogetherNewestFirst() throws Exception {
        String token = newUser(newPhone());
        Long id = info(token).getLong("id");
        jdbc.update("INSERT INTO user_transaction_records (user_id, type, profit, create_time) VALUES (?, 1, 1, NOW() - INTERVAL 1 HOUR), (?, 1, 3, NOW())", id, id);
        jdbc.update("INSERT INTO mixed_records (user_id, direction, profit, create_time) VALUES (?, 1, 2, NOW() - INTERVAL 30 MINUTE), (?, 1, 4, NOW() - INTERVAL 2 HOUR)", id, id);
        String profits = "";
        for (int page = 1; page <= 2; page++) {
            JSONObject bill = ok(post("/api/user-transaction-records/electronicBillingTotle", token, "pageNum", "" + page, "pageSize", "2")).getJSONObject("result");
            assertEquals(2, bill.getIntValue("totalPage"));
            for (Object row : bill.getJSONArray("list")) {
                // profits is a String, so each integer profit is appended as a digit rather than
                // summed.
                profits += ((JSONObject) row).getBigDecimal("profit").intValue();
            }
        }
        assertEquals("3214", profits);
    }

    @Autowired
    private UserErrorsService userErrorsService;

    @Autowired
    private UserTradingOnService userTradingOnService;

    /**
     * Walks a full cycle with a first order of 20, declines of 2 and 3 and callbacks of 0.3. It
     * buys at 43000, tops up after a fall and rebound, and takes profit after a rise and pullback.
     * It then checks that cycle mode opens a new first order.
     */
    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3})
    void robotBuysTopsUpOnAFallAndSellsAtItsTakeProfitInCycleMode(int bourse) throws Exception {
        String token = robotUser(bourse);
        String id = setUp(token, bourse, "20", "0");
        JSONObject setup = ok(post("/api/user-strategy/defaultSetupQuery", token, "strategyId", id)).getJSONObject("result");
        // The setup query echoes both decline steps sent by strategy().
        assertEquals(2, setup.getJSONArray("buyInDecline").size());
        setLine("price.btcusdt", "43000");
        try {
            ok(post("/api/user-trading-on/setEnabled", token, "strategyId", id));
            // takeAmount turning positive is the sign that the first buy has been booked.
            await("first order", 40, () -> detail(token, id), d -> d.getBigDecimal("takeAmount").signum() > 0);
            // The newly started strategy must lead the enabled list for this bourse.
            JSONObject started = ok(post("/api/currency/getEnabled", token, "bourseId", "" + bourse, "pageNum", "1", "pageSize", "10"))
                    .getJSONObject("result").getJSONArray("list").getJSONObject(0);
            assertEquals(id, started.getString("strategyId"));
            Thread.sleep(11000);
            // 43000 to 42000 is a fall of about 2.3%, beyond the first decline step of 2, and the
            // log line awaited next is the one written when the top-up price is reached.
            setLine("price.btcusdt", "42000");
            awaitLog(token, "达到补仓价格");
            // 42000 to 42200 is a rebound of about 0.48%, over the buyInCallback of 0.3. After it
            // one top-up is expected, with the holding growing from 20 to 60.
            setLine("price.btcusdt", "42200");
            JSONObject held = await("top-up", 40, () -> detail(token, id), d -> d.getIntValue("buyInNum") == 1);
            assertEquals(60, held.getBigDecimal("takeAmount").setScale(0, RoundingMode.HALF_UP).intValue());
            // A rise to 44000 passes the take-profit trigger. The drop to 43850 that follows is a
            // pullback of about 0.34% from 44000, over the profitCallback of 0.3.
            setLine("price.btcusdt", "44000");
            awaitLog(token, "达到止盈价格");
            setLine("price.btcusdt", "43850");
            // Four records, newest first: the new first order, the sale, the top-up and the first
            // buy. Index 1 is therefore the sale, which must have type true and a positive profit.
            JSONArray records = await("sale and a new first order", 40, () -> records(token, bourse), r -> r.getJSONArray("list").size() == 4).getJSONArray("list");
            JSONObject sale = records.getJSONObject(1);
            assertTrue(sale.getBoolean("type") && sale.getBigDecimal("profit").signum() > 0, sale.toJSONString());
            assertTrue(records.getJSONObject(0).getBoolean("isFirstOrder"));
            // After the sale the new first order is again 20, with no top-ups, and the strategy
            // stays enabled.
            JSONObject again = await("new first order held", 40, () -> detail(token, id), d -> d.getBigDecimal("takeAmount").signum() > 0);
            assertEquals(0, again.getIntValue("buyInNum"));
            assertEquals(1, again.getIntValue("enabled"));
            assertEquals(20, again.getBigDecimal("takeAmount").setScale(0, RoundingMode.HALF_UP).intValue());
            // There is only one sale today, so today's profit must equal that sale's profit.
            JSONObject bills = ok(post("/api/user-transaction-records/electronicBillingToday", token, "pageNum", "1", "pageSize", "10")).getJSONObject("result");
            assertEquals(0, bills.getBigDecimal("todayProfit").compareTo(sale.getBigDecimal("profit")));
            // The platform's share is found by its asset-flow description and must be 20% of the
            // sale profit, compared at 8 decimals.
            JSONObject share = ok(post("/api/user-asset-flow/list", token, "pageNum", "1", "pageSize", "20")).getJSONObject("result").getJSONArray("list")
                    .stream().map(f -> (JSONObject) f).filter(f -> "平台收益扣除".equals(f.getString("describe"))).findFirst().get();
            assertEquals(sale.getBigDecimal("profit").multiply(new BigDecimal("0.2")).setScale(8, RoundingMode.HALF_UP), share.getBigDecimal("amount").setScale(8, RoundingMode.HALF_UP));
            // The listed key started with 1000 USDT, and after the cycle, with a new first order
            // of 20 held, the exchange balance must still be above 980.
            BigDecimal exchange = ok(post("/api/user-asset/getHuoBiUsdt", token, "currencyId", "" + bourse)).getBigDecimal("result");
            assertTrue(exchange.compareTo(new BigDecimal(980)) > 0, exchange.toString());
            assertTrue(logs(token).contains("卖出成功"));
            // close takes the bourse id, not the strategy id, and leaves the strategy disabled.
            ok(post("/api/user-trading-on/close", token, "id", "" + bourse));
            assertEquals(0, detail(token, id).getIntValue("enabled"));
        } finally {
            setLine("price.btcusdt", "43000");
        }
    }

    /**
     * Exercises manual orders: type 1 tops up by placeNum, type 0 clears out, and the strategy can
     * be removed only once its holding is empty.
     */
    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3})
    void manualTopUpAndClearOutThenDeletion(int bourse) throws Exception {
        String token = robotUser(bourse);
        String id = setUp(token, bourse, "20", "0");
        setLine("price.btcusdt", "43000");
        ok(post("/api/user-trading-on/setEnabled", token, "strategyId", id));
        await("first order", 40, () -> detail(token, id), d -> d.getBigDecimal("takeAmount").signum() > 0);
        // 5 is below the minimum manual top-up of 10 and is refused with that message.
        assertEquals("买入数量需要大于10", manual(token, id, bourse, "1", "5").getString("message"));
        Thread.sleep(11000);
        redisUtils.set(info(token).getString("id"), "true", 2L); // the user's asset is held elsewhere for 2 s
        // The top-up of 15 is still answered as accepted, and the holding is then expected to rise
        // from 20 to 35.
        ok(manual(token, id, bourse, "1", "15"));
        await("top-up", 40, () -> detail(token, id), d -> d.getBigDecimal("takeAmount").setScale(0, RoundingMode.HALF_UP).intValue() == 35);
        // Removal is refused while a holding remains.
        assertEquals("未清空持仓", post("/api/trading-on/strategy/remove", token, "strategyId", id).getString("message"));
        ok(post("/api/user-trading-on/close", token, "id", "" + bourse));
        // Only on bourse 1 is a clear-out at 5000 tried. The request is accepted, but the failed
        // sale must then appear as a user error whose text starts with the manual clear-out
        // failure prefix.
        if (bourse == 1) {
            setLine("price.btcusdt", "5000"); // the holding is then worth less than the smallest order
            try {
                ok(manual(token, id, bourse, "0", null));
                String userId = info(token).getString("id");
                await("the refused sale recorded", 40, () -> userErrorsService.list().stream()
                        .anyMatch(e -> e.getUserId().toString().equals(userId) && e.getText().startsWith("手动清仓异常")), Boolean::booleanValue);
            } finally {
                setLine("price.btcusdt", "43000");
            }
        }
        // Back at 43000 the clear-out goes through and takeNum drops to 0. A second clear-out is
        // then refused as a repeat.
        ok(manual(token, id, bourse, "0", null));
        await("clear-out", 40, () -> detail(token, id), d -> d.getBigDecimal("takeNum").signum() == 0);
        assertEquals("请勿重复清仓", manual(token, id, bourse, "0", null).getString("message"));
        assertTrue(logs(token).contains("手动卖出成功"));
        ok(post("/api/trading-on/strategy/remove", token, "strategyId", id));
        // After removal the bourse's btcusdt pair lists no strategy, and a second removal reports
        // the strategy missing.
        assertEquals(0, ok(post("/api/trading-on/strategy/list", token, "id", "" + (2 * bourse - 1))).getJSONArray("result").size());
        assertEquals("策略不存在", post("/api/trading-on/strategy/remove", token, "strategyId", id).getString("message"));
    }

    /**
     * Places a GTC limit buy at 42000 straight through the order service while the price is 43000,
     * so the order stays open. Dropping the price to 41900 lets it fill, and the robot must then
     * book it into the strategy's holding.
     */
    @Test
    void binanceOrderLeftOpenIsBookedOnceItFills() throws Exception {
        String token = robotUser(2);
        String id = setUp(token, 2, "20", "0");
        // The user's strategy on bourse 2 is read from the mapper so that placeOrder can be called
        // with it directly.
        TradingOnStrategy strategy = tradingOnMapper.getByIdAndUserId(null, info(token).getLong("id"), null, 2L).get(0);
        strategy.setOrderPrice(new BigDecimal("42"));
        try {
            biAnOrderService.placeOrder(strategy, OrderRequest.builder().symbol(strategy.getSymbol()).orderType(OrderType.LIMIT).side(OrderSide.BUY)
                    .quantity(new BigDecimal("0.001")).price(new BigDecimal("42000")).timeInForce(TimeInForce.GTC)
                    .newClientOrderId(String.valueOf(GenerateUtils.getId())).build(), 1);
            Thread.sleep(3000);
            setLine("price.btcusdt", "41900");
            await("limit buy booked", 20, () -> detail(token, id), d -> d.getBigDecimal("takeAmount").signum() > 0);
        } finally {
            setLine("price.btcusdt", "43000");
        }
    }

    /**
     * Switching the running strategy to strategyType 1 makes it stop after its next sale instead
     * of opening a new first order. It then shows up among the paused strategies.
     */
    @Test
    void singleModeStopsAfterItsSaleAndManyPairsClearOut() throws Exception {
        String token = robotUser(2);
        String id = setUp(token, 2, "20", "0");
        // An unknown id is refused with the setup message.
        assertEquals("请先进行交易设置", post("/api/user-trading-on/cutStrategy", token, "ids", "999999", "strategyType", "1").getString("message"));
        setLine("price.btcusdt", "43000");
        try {
            ok(post("/api/user-trading-on/setEnabled", token, "strategyId", id));
            await("first order", 40, () -> detail(token, id), d -> d.getBigDecimal("takeAmount").signum() > 0);
            ok(post("/api/user-trading-on/cutStrategy", token, "ids", id, "strategyType", "1"));
            // While the strategy is still running it is not listed as paused.
            assertEquals(0, paused(token).size());
            setLine("price.btcusdt", "44000");
            awaitLog(token, "达到止盈价格");
            setLine("price.btcusdt", "43850");
            await("sale", 40, () -> detail(token, id), d -> d.getBigDecimal("takeNum").signum() == 0);
            Thread.sleep(11000);
            JSONObject sold = detail(token, id);
            assertEquals(0, sold.getIntValue("enabled"));
            assertEquals(id, paused(token).getJSONObject(0).getString("strategyId"));
            assertEquals(1, sold.getIntValue("type"));
            // Only the first buy and the sale are recorded, with no new first order.
            assertEquals(2, records(token, 2).getJSONArray("list").size());
        } finally {
            setLine("price.btcusdt", "43000");
        }
        ok(post("/api/user-trading-on/setEnabled", token, "strategyId", id));
        await("first order", 40, () -> detail(token, id), d -> d.getBigDecimal("takeAmount").signum() > 0);
        assertEquals("交易对id数组为空", post("/api/user-trading-on/manualPlaceOrderMany", token, "tradingOnIds", "", "bourseId", "2").getString("message"));
        // The list holds pair 4, which has no setting, and the bourse's btcusdt pair 3. The
        // request still succeeds, and pair 3 is cleared out and disabled.
        ok(post("/api/user-trading-on/manualPlaceOrderMany", token, "tradingOnIds", "4,3", "bourseId", "2")); // 4 has no setting
        await("clear-out", 40, () -> detail(token, id), d -> d.getBigDecimal("takeNum").signum() == 0 && d.getIntValue("enabled") == 0);
    }

    /**
     * Runs the start checks in the order a new user meets them: no activated code, no default
     * setup, an unknown strategy, no key for the chosen bourse, a strategy on another bourse, a
     * first order below 10, and too little balance.
     */
    @Test
    void startIsRefusedWithoutCodeKeySettingDefaultExchangeOrFunds() throws Exception {
        String plain = newUser(newPhone());
        assertEquals("未购买激活码", postJson("/api/user-strategy/setup", plain, strategy(1, "20", "0")).getString("message"));
        String token = robotUser(1);
        // With strategyId 0 and nothing set up, the call succeeds and the explanation comes back
        // as the result string rather than as an error message.
        assertEquals("系统没有默认策略，用户也没有配置默认策略", ok(post("/api/user-strategy/defaultSetupQuery", token, "strategyId", "0")).getString("result"));
        String huobi = setUp(token, 1, "20", "0");
        assertEquals("请先进行交易设置", post("/api/user-trading-on/setEnabled", token, "strategyId", "999999").getString("message"));
        ok(post("/api/common/changePlatform", token, "bourseId", "2"));
        assertEquals("请先绑定api", post("/api/user-trading-on/setEnabled", token, "strategyId", huobi).getString("message"));
        bind(token, 2);
        // After switching to bourse 2 and binding a key there, the bourse-1 strategy is refused
        // because it does not match the chosen bourse.
        assertEquals("当前交易所与默认交易所不一致", post("/api/user-trading-on/setEnabled", token, "strategyId", huobi).getString("message"));
        String binance = setUp(token, 2, "5", "0");
        assertEquals("首单金额需大于10", post("/api/user-trading-on/setEnabled", token, "strategyId", binance).getString("message"));
        // Setting up the same pair again with strategyId 0 answers the same id, so the existing
        // strategy now has a first order of 5000, more than the 1000 on the key.
        assertEquals(binance, setUp(token, 2, "5000", "0"));
        assertEquals("账户余额不足", post("/api/user-trading-on/setEnabled", token, "strategyId", binance).getString("message"));
    }

    /**
     * A pair saved only for this test shows an empty detail to a user without a strategy on it: id
     * 0, and the name joined from its symbols as ETH/BTC. The pair is removed in finally so the
     * pair table is left as it was.
     */
    @Test
    void readsOfPairsRecordsAndStartedRobotsAnswerTheirOwnMistakes() throws Exception {
        TradingOn pair = new TradingOn();
        pair.setId(100010L);
        pair.setBourseId(1L);
        pair.setTradingOn("ethbtc");
        pair.setGoodsCoinSymbol("ETH");
        pair.setCoinSymbol("BTC");
        pair.setAmountPrecision(4);
        pair.setPricePrecision(6);
        pair.setSort(0);
        tradingOnService.save(pair);
        String token = newUser(newPhone());
        try {
            JSONObject empty = ok(post("/api/trading-on/detail", token, "id", "100010")).getJSONObject("result");
            assertEquals(100010L, empty.getLongValue("tradingOnId"));
            assertEquals(0L, empty.getLongValue("id"));
            assertEquals("ETH/BTC", empty.getString("tradingOn"));
        } finally {
            tradingOnService.removeById(100010L);
        }
        String other = robotUser(1);
        String id = setUp(other, 1, "20", "0");
        // a second strategy of the user on the same pair
        userTradingOnService.insertUserTradingOn(1L, info(other).getLong("id"), 1L, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, 0);
        // With two strategies of the same user on pair 1, the pair list must still answer
        // successfully.
        ok(post("/api/trading-on/list", other, "bourseId", "1", "pageNum", "1", "pageSize", "20"));
        // token belongs to a different user, so the robot user's strategy id is unknown to it on
        // both detail and remove.
        assertEquals("策略不存在", post("/api/trading-on/detail", token, "id", id).getString("message"));
        assertEquals("策略不存在", post("/api/trading-on/strategy/remove", token, "strategyId", id).getString("message"));
        // stageType 3 fails with a generic system error, and an unrecognised bourse name is
        // reported as a missing bourse.
        assertEquals("系统异常", postJson("/api/user-transaction-records/list", token, new JSONObject().fluentPut("stageType", 3).fluentPut("pageNum", 1).fluentPut("pageSize", 10)).getString("message"));
        assertEquals("该交易所不存在", postJson("/api/user-transaction-records/list", token, new JSONObject().fluentPut("stageType", 1).fluentPut("pageNum", 1).fluentPut("pageSize", 10).fluentPut("bourseName", "火币")).getString("message"));
    }

    /** A user who bought and activated a code, bound a key of their own for the bourse and chose it. */
    private String robotUser(int bourse) throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "1000");
        bind(token, bourse);
        ok(post("/api/common/changePlatform", token, "bourseId", "" + bourse));
        return token;
    }

    /** Lists a new key with 1000 USDT and binds it for the user on the bourse. */
    private void bind(String token, int bourse) throws Exception {
        // The nanoTime suffix keeps each listed key name distinct across tests and parameter runs.
        bindKey(token, listKey("k10-" + bourse + "-" + System.nanoTime(), "usdt", "1000"), bourse);
    }

    /** Sets up a strategy on the bourse's btcusdt pair (a new one for strategyId 0) and answers its id from the pair list. */
    private String setUp(String token, int bourse, String firstOrder, String strategyId) throws Exception {
        ok(postJson("/api/user-strategy/setup", token, strategy(bourse, firstOrder, strategyId)));
        JSONArray pairs = ok(post("/api/trading-on/list", token, "bourseId", "" + bourse, "pageNum", "1", "pageSize", "20")).getJSONObject("result").getJSONArray("list");
        // Pair ids go 1, 3, 5 for bourses 1, 2, 3, so 2 × bourse − 1 picks the btcusdt row (bourse
        // 2 gives id 3). isSet 1 confirms that the setup landed on it.
        JSONObject row = pairs.stream().map(p -> (JSONObject) p).filter(p -> p.getIntValue("tradingOnId") == 2 * bourse - 1).findFirst().get();
        assertEquals(1, row.getIntValue("isSet"));
        return row.getString("strategyId");
    }

    /** The user's paused (set, not enabled) strategies on Binance. */
    private JSONArray paused(String token) throws Exception {
        return ok(post("/api/trading-on/list", token, "bourseId", "2", "strategyType", "2", "pageNum", "1", "pageSize", "20")).getJSONObject("result").getJSONArray("list");
    }

    /**
     * Builds the setup body: two decline steps (type 1 at 2, type 2 at 3), an order quantity of 5,
     * take profit at 1.5 with both callbacks at 0.3, and no doubling.
     */
    private static JSONObject strategy(int bourse, String firstOrder, String strategyId) {
        JSONArray declines = new JSONArray();
        declines.add(new JSONObject().fluentPut("declineTypeId", 1).fluentPut("decline", 2));
        declines.add(new JSONObject().fluentPut("declineTypeId", 2).fluentPut("decline", 3));
        return new JSONObject().fluentPut("tradingOnId", 2 * bourse - 1).fluentPut("bourseId", bourse).fluentPut("firstOrder", firstOrder)
                .fluentPut("isDouble", 0).fluentPut("orderQuantity", 5).fluentPut("stopProfit", 1.5).fluentPut("profitCallback", 0.3)
                .fluentPut("buyInCallback", 0.3).fluentPut("strategyId", strategyId).fluentPut("buyInDecline", declines);
    }

    private JSONObject manual(String token, String id, int bourse, String type, String placeNum) throws Exception {
        // A clear-out (type 0) is sent without placeNum, while a top-up passes the amount to buy.
        return placeNum == null ? post("/api/user-trading-on/manualPlaceOrder", token, "strategyId", id, "type", type, "bourseId", "" + bourse)
                : post("/api/user-trading-on/manualPlaceOrder", token, "strategyId", id, "type", type, "placeNum", placeNum, "bourseId", "" + bourse);
    }

    private JSONObject detail(String token, String id) throws Exception {
        return ok(post("/api/trading-on/detail", token, "id", id)).getJSONObject("result");
    }

    private JSONObject records(String token, int bourse) throws Exception {
        return ok(postJson("/api/user-transaction-records/list", token, new JSONObject().fluentPut("stageType", 1).fluentPut("pageNum", 1)
                .fluentPut("pageSize", 10).fluentPut("bourseName", BOURSES[bourse]).fluentPut("symbol", "btcusdt"))).getJSONObject("result");
    }

    private String logs(String token) throws Exception {
        // The page of up to 50 entries is turned back into JSON text so that callers can search it
        // with contains.
        return ok(post("/api/logs/list", token, "pageNum", "1", "pageSize", "50")).getJSONObject("result").getJSONArray("list").toJSONString();
    }

    private void awaitLog(String token, String text) throws Exception {
        // Polls the log list until the text appears, using the text itself as the wait's label.
        await(text, 40, () -> logs(token), logs -> logs.contains(text));
    }
}

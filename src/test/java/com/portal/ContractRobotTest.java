/*
 * Drives the position robot end to end over HTTP, using helpers inherited from PortalTest, on
 * bourse 3 (pairs 5 and 6) and bourse 2 (pairs 3 and 4). Each test makes fresh users, binds a
 * listed key to a bourse, saves a strategy form, and switches the robot on. It then moves a price
 * line with setLine and waits for the order records that the background robot writes. Tests that
 * move a price away from the 43000 btc or 2300 eth baseline put it back in a finally block,
 * because later tests assume those starting prices. The injected services and the Redis template
 * read or write state the HTTP API does not expose: error rows, strategy records, follow rows and
 * a per-user marker.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.core.pojo.PositionrbtRecord;
import com.core.pojo.UserDocumentary;
import com.portal.service.PositionrbtRecordService;
import com.portal.service.UserDocumentaryService;
import com.portal.service.UserErrorsService;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The contract robot on OKEx swaps (bourse 3: pairs 5 btc, 6 eth) and Binance futures (bourse 2: pairs 3 btc, 4 eth). */
class ContractRobotTest extends PortalTest {

    /**
     * Read in the bourse 2 robot test to find an error row for the user whose text contains the
     * code the test expects.
     */
    @Autowired
    UserErrorsService userErrorsService;

    /**
     * Writes and deletes a key named by the bare user id, so a close sees the per-user marker as
     * held while another thread owns it.
     */
    @Autowired
    StringRedisTemplate redis;

    /**
     * Polled from a side thread, with a MyBatis-Plus lambda query, to learn when the close row for
     * a strategy exists, without going through the HTTP API.
     */
    @Autowired
    PositionrbtRecordService recordService;

    /**
     * Reads a follower's follow row, so the test can check that its day total stayed at zero when
     * its copy could not be paid for.
     */
    @Autowired
    UserDocumentaryService userDocumentaryService;

    /** A long robot (createType 0) that repeats (type 0) or runs once (type 1). */
    private static JSONObject form(long bourse, long pair, String symbol, String firstOrder, int type) {
        // The fixed part of every strategy form is: no double side, stop profit 1, callback 0.3,
        // stop loss 10, leverage 5, and two declines. The first decline (rate 2, backRate 0.5,
        // multiple 2) sets the price moves and add sizes that the tests assert. For example, a
        // first order of 2 adds 4.
        JSONObject form = JSONObject.parseObject("{\"isDouble\":false,\"stopProfit\":1,\"profitCallback\":0.3,\"stopLessRate\":10,\"leveRate\":5,"
                + "\"isScale\":true,\"num\":5,\"createType\":0,\"declines\":[{\"num\":1,\"rate\":2,\"backRate\":0.5,\"multiple\":2},"
                + "{\"num\":2,\"rate\":3,\"backRate\":0.5,\"multiple\":3}]}");
        // fluentPut returns the same mutable object, so callers can chain further puts such as
        // createType. Later puts or removes on it change what the next post sends.
        return form.fluentPut("bourseId", bourse).fluentPut("trandonId", pair).fluentPut("symbol", symbol)
                .fluentPut("firstOrder", firstOrder).fluentPut("type", type);
    }

    /**
     * Reads back the saved strategy for one bourse, pair and createType. The result carries
     * stragyId, enabled, firstOrder, declines and userId. For a user who has saved nothing, the
     * test below expects userId 0.
     */
    private JSONObject setting(String token, long bourse, long pair, int createType) throws Exception {
        // Every value goes out as a string pair, so the numeric ids are turned into strings with
        // "" + concatenation.
        return ok(post("/api/positionrbt-stragy/getPlaceSetting", token, "bourseId", "" + bourse, "tranonId", "" + pair,
                "createType", "" + createType)).getJSONObject("result");
    }

    private JSONArray records(String token) throws Exception {
        // Reads the first page of up to 20 records. The assertions rely on index 0 being the
        // latest record (the close) and the last index being the open.
        return ok(post("/api/positionrbt-record/getRecords", token, "pageNum", "1", "pageSize", "20")).getJSONObject("result").getJSONArray("list");
    }

    /**
     * Reads the first page of up to 10 positions on one bourse. An entry's id goes into the Redis
     * keys the robot writes, and its takeNum, profit and lastPrice are asserted.
     */
    private JSONArray positions(String token, long bourse) throws Exception {
        return ok(post("/api/positionrbt-decline/getTakePosition", token, "bourseId", "" + bourse, "pageNum", "1", "pageSize", "10"))
                .getJSONObject("result").getJSONArray("list");
    }

    /** Saves the setting and starts the robot, then waits for ContractTask's first order: the strategy id. */
    private String started(String token, JSONObject form) throws Exception {
        // The order is required: the setting must be saved before its stragyId can be read back,
        // and the id is needed to switch the robot on.
        ok(postJson("/api/positionrbt-stragy/placeSetting", token, form));
        String id = setting(token, form.getLongValue("bourseId"), form.getLongValue("trandonId"), form.getIntValue("createType")).getString("stragyId");
        ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", id, "enabled", "1"));
        // Returns only once at least one record exists, so callers can read the position straight
        // away.
        await("the first order", 40, () -> records(token), records -> records.size() > 0);
        return id;
    }

    @Test
    void configureTheRobotAndReadItBack() throws Exception {
        // A plain new user, with no key bound and no setting saved.
        String token = newUser(newPhone());
        assertEquals(0, setting(token, 3, 5, 0).getIntValue("userId"));
        JSONObject form = form(3, 5, "BTC-USDT-SWAP", "2", 0);
        // fluentRemove drops createType from the shared form, so the server rejects it with its
        // error message. The next line must put createType back before saving.
        assertEquals("建仓类型不能为空", postJson("/api/positionrbt-stragy/placeSetting", token, form.fluentRemove("createType")).getString("message"));
        ok(postJson("/api/positionrbt-stragy/placeSetting", token, form.fluentPut("createType", 0)));
        // A second save for the same bourse, pair and createType is read back with the new
        // firstOrder of 3, and its two declines are kept.
        ok(postJson("/api/positionrbt-stragy/placeSetting", token, form.fluentPut("firstOrder", 3)));
        JSONObject setting = setting(token, 3, 5, 0);
        assertEquals(3, setting.getIntValue("firstOrder"));
        assertEquals(2, setting.getJSONArray("declines").size());
    }

    @Test
    void startedRobotOpensAddsAndClosesOnOkexAsThePriceMoves() throws Exception {
        // A user that can trade. Its key, bound next to bourse 3, lists 5000 usdt.
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("r58-3", "usdt", "5000"), 3);
        // The user id is part of the Redis key the robot writes for the tracked low.
        String userId = info(token).getString("id");
        // Switching on an id that has no saved setting gives the setup-required message.
        assertEquals("请先进行交易设置", post("/api/positionrbt-stragy/switchRbt", token, "stragyId", "999999", "enabled", "1").getString("message"));
        setLine("price.btcusdt", "43000");
        try {
            // Type 1 runs once, so after its close the robot is expected to be off (checked at the
            // end).
            String id = started(token, form(3, 5, "BTC-USDT-SWAP", "2", 1));
            JSONObject take = positions(token, 3).getJSONObject(0);
            // The open holds the first order of 2 contracts.
            assertEquals(0, take.getBigDecimal("takeNum").compareTo(new BigDecimal(2)));
            // A short setting (createType 1) for the same pair can be saved, but it cannot be
            // switched on while the long runs on that pair.
            ok(postJson("/api/positionrbt-stragy/placeSetting", token, form(3, 5, "BTC-USDT-SWAP", "2", 1).fluentPut("createType", 1)));
            assertEquals("一个币种只能开启一个策略", post("/api/positionrbt-stragy/switchRbt", token,
                    "stragyId", setting(token, 3, 5, 1).getString("stragyId"), "enabled", "1").getString("message"));

            // The price drops past the first decline's rate 2: 43000 × 0.98 = 42140, and 41800 is
            // below that.
            setLine("price.btcusdt", "41800");
            // The key is a prefix joined, with no separators, to the position id, the user id and
            // the symbol. The robot sets it once it tracks a low.
            await("the low", 40, () -> redisUtils.get("contract_market_small_price:" + take.getString("id") + userId + "BTC-USDT-SWAP"), low -> low != null);
            // A rise off the low larger than backRate 0.5: 41800 × 1.005 = 42009, and 42100 is
            // above it, so one add follows.
            setLine("price.btcusdt", "42100");
            await("the add", 40, () -> records(token), records -> records.size() == 2);
            // Well over stop profit 1 on the 42400 average: 42400 × 1.01 = 42824, and 43500 is
            // above it, so the close follows.
            setLine("price.btcusdt", "43500");
            await("the close", 40, () -> records(token), records -> records.size() == 3);
            assertEquals("close", records(token).getJSONObject(0).getString("switched"));
            // the add is the first order 2 times the first decline's multiple 2
            assertEquals(0, records(token).getJSONObject(0).getBigDecimal("orderQty").compareTo(new BigDecimal(6)));
            // 2 contracts of 0.01 at 43000 and 4 at 42100 average 42400: (43500 - 42400) × 6 × 0.01
            assertEquals(0, new BigDecimal(66).compareTo(records(token).getJSONObject(0).getBigDecimal("profit")));
            // the open's fee: 2 × 0.01 × 43000 × 0.001
            assertEquals(0, new BigDecimal("0.86").compareTo(records(token).getJSONObject(2).getBigDecimal("fee")));
            // The run-once robot is off after its close, and the long setting keeps the same
            // stragyId.
            assertEquals(0, setting(token, 3, 5, 0).getIntValue("enabled"));
            assertEquals(id, setting(token, 3, 5, 0).getString("stragyId"));
        } finally {
            setLine("price.btcusdt", "43000");
        }
    }

    @Test
    void shortRobotOnOkexAddsOnAPullbackFromItsHigh() throws Exception {
        // The same setup as the long test, on the eth pair of bourse 3.
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("r27s-3", "usdt", "5000"), 3);
        String userId = info(token).getString("id");
        setLine("price.ethusdt", "2300");
        try {
            // createType 1 makes the robot a short, which adds on a pullback from a high.
            String id = started(token, form(3, 6, "ETH-USDT-SWAP", "2", 1).fluentPut("createType", 1));
            String take = positions(token, 3).getJSONObject(0).getString("id");
            // The price rises past rate 2: 2300 × 1.02 = 2346, and 2400 is above it. The short
            // tracks its high under its own key prefix.
            setLine("price.ethusdt", "2400");
            await("the high", 40, () -> redisUtils.get("market_empty_small_price:" + take + userId + "ETH-USDT-SWAP"), high -> high != null);
            // 2380 is under 2400 × 0.995 = 2388, a pullback larger than backRate 0.5, so the add
            // follows.
            setLine("price.ethusdt", "2380");
            await("the add", 40, () -> records(token), records -> records.size() == 2);
            // the first order 2 times the first decline's multiple 2
            assertEquals(0, records(token).getJSONObject(0).getBigDecimal("orderQty").compareTo(new BigDecimal(4)));
            // The short is still open, so it is switched off by hand.
            ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", id, "enabled", "0"));
        } finally {
            setLine("price.ethusdt", "2300");
        }
    }

    @Test
    void addToAndCloseAllOnOkexByHand() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("r59-3", "usdt", "5000"), 3);
        setLine("price.ethusdt", "2300");
        // Type 0 repeats. The id is kept for the add and close by hand.
        String id = started(token, form(3, 6, "ETH-USDT-SWAP", "2", 0));
        // The add and close by hand below run with the robot switched off.
        ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", id, "enabled", "0"));
        String stranger = newUser(newPhone());
        // A user who does not own the strategy gets the setup message. Its add and close by hand
        // both fail.
        assertEquals("请先进行交易设置", post("/api/positionrbt-stragy/switchRbt", stranger, "stragyId", id, "enabled", "1").getString("message"));
        assertEquals("补仓失败", post("/api/positionrbt-stragy/addPosition", stranger, "stragyId", id, "num", "1", "bourseId", "3").getString("message"));
        assertEquals("平仓失败", post("/api/positionrbt-stragy/closePosition", stranger, "stragyId", id, "bourseId", "3").getString("message"));
        // an order within 10 s of the last one is skipped, so this asks again until it is placed
        await("the add", 40, () -> ok(post("/api/positionrbt-stragy/addPosition", token, "stragyId", id, "num", "1", "bourseId", "3")) != null
                && records(token).size() == 2, Boolean::booleanValue);
        // The first order of 2 plus the hand add of 1 gives 3 contracts.
        assertEquals(0, positions(token, 3).getJSONObject(0).getBigDecimal("takeNum").compareTo(new BigDecimal(3)));
        // The close returns after its record is written: the record check right after it needs no
        // wait.
        ok(post("/api/positionrbt-stragy/closePosition", token, "stragyId", id, "bourseId", "3"));
        assertEquals("close", records(token).getJSONObject(0).getString("switched"));
        // A second close finds no position, and an unknown strategy id fails.
        assertEquals("持仓为0", post("/api/positionrbt-stragy/closePosition", token, "stragyId", id, "bourseId", "3").getString("message"));
        assertEquals("平仓失败", post("/api/positionrbt-stragy/closePosition", token, "stragyId", "999999", "bourseId", "3").getString("message"));
    }

    @Test
    void setAndReadTheLeverageOnBothExchanges() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        // Keys are bound to both bourses so leverage can be set and read on each.
        bindKey(token, listKey("r60-2", "usdt", "5000"), 2);
        bindKey(token, listKey("r60-3", "usdt", "5000"), 3);
        // Bourse 3 takes the SWAP instrument id. Bourse 2, on the line after, takes the plain pair
        // id.
        ok(post("/positionrbt/updateLevelRate", token, "instId", "BTC-USDT-SWAP", "mgnMode", "cross", "bourseId", "3", "lever", "5"));
        assertEquals("5", ok(post("/positionrbt/getLevelRate", token, "instId", "BTC-USDT-SWAP", "mgnMode", "cross", "bourseId", "3")).getString("result"));
        ok(post("/positionrbt/updateLevelRate", token, "instId", "BTC-USDT", "mgnMode", "cross", "bourseId", "2", "lever", "7"));
        assertEquals("7", ok(post("/positionrbt/getLevelRate", token, "instId", "BTC-USDT", "mgnMode", "cross", "bourseId", "2")).getString("result"));
        // Without lever, the framework's missing-parameter message comes back as the response
        // message.
        assertEquals("Required request parameter 'lever' for method parameter type Integer is not present",
                post("/positionrbt/updateLevelRate", token, "instId", "BTC-USDT-SWAP", "mgnMode", "cross", "bourseId", "3").getString("message"));
    }

    @Test
    void tickersMarkThePairsTheUserRuns() throws Exception {
        // No key is bound: saving a setting, switching it on and reading tickers do not need one.
        String token = newUser(newPhone());
        setLine("price.ethusdt", "2300");
        ok(postJson("/api/positionrbt-stragy/placeSetting", token, form(3, 6, "ETH-USDT-SWAP", "2", 0)));
        String id = setting(token, 3, 6, 0).getString("stragyId");
        ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", id, "enabled", "1"));
        // The tickers are read while the robot is enabled, so the eth entry is marked, before the
        // switch-off on the next line.
        JSONArray ticks = ok(post("/api/positionrbt-decline/getTicks", token, "bourseId", "3")).getJSONArray("result");
        ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", id, "enabled", "0"));
        // The order of the tickers is not fixed, so the eth entry is picked by its instId prefix,
        // otherwise index 1.
        JSONObject eth = ticks.getJSONObject(ticks.getJSONObject(0).getString("instId").startsWith("ETH") ? 0 : 1);
        assertEquals("ETH-USDT-SWAP", eth.getString("instId"));
        assertEquals("2300", eth.getString("last"));
        assertEquals(1, eth.getIntValue("isEnabled"));
        assertEquals("6", eth.getString("trandonId"));
        // Bourse 2 lists its two pairs as well.
        assertEquals(2, ok(post("/api/positionrbt-decline/getTicks", token, "bourseId", "2")).getJSONArray("result").size());
    }

    @Test
    void positionsAndBalanceComeFromTheExchange() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("r62-3", "usdt", "5000"), 3);
        // The balance read from the exchange equals the 5000 usdt the listed key holds.
        assertEquals(0, new BigDecimal(5000).compareTo(ok(post("/api/positionrbt-decline/getAccountBanlce", token, "bourseId", "3")).getBigDecimal("result")));
        setLine("price.ethusdt", "2300");
        // started returns the strategy id, which is used straight away to switch the robot off, so
        // the position stays as opened.
        ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", started(token, form(3, 6, "ETH-USDT-SWAP", "2", 0)), "enabled", "0"));
        setLine("price.ethusdt", "2400");
        try {
            JSONObject take = positions(token, 3).getJSONObject(0);
            assertEquals(0, take.getBigDecimal("takeNum").compareTo(new BigDecimal(2)));
            // The profit is (2400 − 2300) × 2 contracts × 0.01 = 2.
            assertEquals(0, take.getBigDecimal("profit").compareTo(new BigDecimal(2)));
            assertEquals(0, take.getBigDecimal("lastPrice").compareTo(new BigDecimal(2400)));
        } finally {
            setLine("price.ethusdt", "2300");
        }
        // a Binance account outside hedge mode reports no position on a side: its robot's take
        // (its first order is refused for the balance) lists as empty
        bindKey(token, listKey("r27b-2", "usdt", "10"), 2);
        ok(postJson("/api/positionrbt-stragy/placeSetting", token, form(2, 3, "BTC-USDT-SWAP", "0.002", 0)));
        ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", setting(token, 2, 3, 0).getString("stragyId"), "enabled", "1"));
        assertEquals(0, positions(token, 2).size());
        String stranger = newUser(newPhone());
        // A user with no key gets the key message for positions, and a balance of zero.
        assertEquals("apikey已被删除", post("/api/positionrbt-decline/getTakePosition", stranger, "bourseId", "3", "pageNum", "1", "pageSize", "10").getString("message"));
        assertEquals(0, ok(post("/api/positionrbt-decline/getAccountBanlce", stranger, "bourseId", "3")).getBigDecimal("result").signum());
    }

    @Test
    void recordsAndProfitOfAClosedPosition() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("r63-3", "usdt", "5000"), 3);
        setLine("price.ethusdt", "2300");
        // createType 1 gives a short with a first order of 2.
        String id = started(token, form(3, 6, "ETH-USDT-SWAP", "2", 0).fluentPut("createType", 1));
        ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", id, "enabled", "0"));
        // The price falls 100, so the short gains.
        setLine("price.ethusdt", "2200");
        Thread.sleep(1100); // a close in the second of the open finds the open's flow and charges nothing
        // The balance is taken before the close, so the difference afterwards is only what the
        // close charges.
        BigDecimal before = usdt(token);
        try {
            ok(post("/api/positionrbt-stragy/closePosition", token, "stragyId", id, "bourseId", "3"));
        } finally {
            setLine("price.ethusdt", "2300");
        }
        JSONArray records = records(token);
        // One open and one close. The open is the older record, at index 1.
        assertEquals(2, records.size());
        assertEquals("open", records.getJSONObject(1).getString("switched"));
        JSONObject profit = ok(post("/api/positionrbt-record/queryProfitRate", token)).getJSONObject("result");
        // The total profit is (2300 − 2200) × 2 × 0.01 = 2. Today's profit equals the close's own
        // profit.
        assertEquals(0, new BigDecimal(2).compareTo(profit.getBigDecimal("totalProfit")));
        assertEquals(0, records.getJSONObject(0).getBigDecimal("profit").compareTo(profit.getBigDecimal("todayProfit")));
        // the short's fee 2 × 0.01 × 2200 × 0.001 and 20 % of its gain 2
        assertEquals(0, new BigDecimal("0.444").compareTo(before.subtract(usdt(token))));
    }

    @Test
    void robotOnBinanceFuturesSwitchesToHedgeModeThenTakesItsProfit() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        bindKey(token, listKey("r6b-2", "usdt", "5000"), 2);
        String userId = info(token).getString("id");
        setLine("price.btcusdt", "43000");
        try {
            // A run-once long of 0.002 btc on bourse 2.
            started(token, form(2, 3, "BTC-USDT-SWAP", "0.002", 1));
            // The user's error rows must include one whose text contains this code, and the robot
            // still goes on to open.
            assertTrue(userErrorsService.list().stream().anyMatch(e -> e.getUserId().toString().equals(userId) && e.getText().contains("-4061")));
            // 44000 is above 43000 × 1.01 = 43430, past stop profit 1, so the close follows.
            setLine("price.btcusdt", "44000");
            await("the close", 40, () -> records(token), records -> records.size() == 2);
        } finally {
            setLine("price.btcusdt", "43000");
        }
        // The latest record is the close. Closing a long sells.
        assertEquals("SELL", records(token).getJSONObject(0).getString("orderSide"));
        assertEquals(0, new BigDecimal("0.086").compareTo(records(token).getJSONObject(1).getBigDecimal("fee"))); // 0.002 × 43000 × 0.001
        // The profit is (44000 − 43000) × 0.002 = 2. The run-once robot is then off.
        assertEquals(0, new BigDecimal(2).compareTo(records(token).getJSONObject(0).getBigDecimal("profit")));
        assertEquals(0, setting(token, 2, 3, 0).getIntValue("enabled"));
    }

    @Test
    void binanceShortWithAnAddAndAFollowerClosesAgainstItsAverageOpenPrice() throws Exception {
        String leader = activeUser(newPhone(), "V1uGshUN", "500");
        String follower = activeUser(newPhone(), "V1uGshUN", "500");
        // Both sides get 10000 usdt on bourse 2.
        bindKey(leader, listKey("r16s-2", "usdt", "10000"), 2);
        bindKey(follower, listKey("r16f-2", "usdt", "10000"), 2);
        // The leader must allow following before a follower can follow its strategy.
        ok(post("/withDocument/sharePositionDocumentary", leader, "isDocumentaryAllowed", "1"));
        // A repeating short of 1 eth. The same form object is saved now and passed to started
        // later.
        JSONObject form = form(2, 4, "ETH-USDT-SWAP", "1", 0).fluentPut("createType", 1);
        ok(postJson("/api/positionrbt-stragy/placeSetting", leader, form));
        // The follower follows this exact strategy id, with documentPrice and onedayPrice of 10000
        // each.
        ok(post("/documentary/doDocumentary", follower, "parentUserId", info(leader).getString("id"), "coinType", "ETH-USDT-SWAP",
                "stragyId", setting(leader, 2, 4, 1).getString("stragyId"), "bourseId", "2", "documentPrice", "10000", "onedayPrice", "10000"));
        setLine("price.ethusdt", "2300");
        // started saves the form again, then switches the robot on and waits for the leader's
        // open.
        String id = started(leader, form);
        await("the follower's open", 40, () -> records(follower), records -> records.size() > 0);
        // The robot is switched off before the move to 2400, so only the add by hand opens more.
        ok(post("/api/positionrbt-stragy/switchRbt", leader, "stragyId", id, "enabled", "0"));
        setLine("price.ethusdt", "2400");
        try {
            Thread.sleep(12000); // an open within 10 s of the last order, the leader's or the follower's, is skipped
            ok(post("/api/positionrbt-stragy/addPosition", leader, "stragyId", id, "num", "1", "bourseId", "2"));
            setLine("price.ethusdt", "2300");
            Thread.sleep(1100); // a close in the second of the add finds the add's flow and charges nothing
            BigDecimal before = usdt(leader);
            // The close on the leader's side; its fee and profit share are checked against the
            // balance taken just before.
            ok(post("/api/positionrbt-stragy/closePosition", leader, "stragyId", id, "bourseId", "2"));
            // short 1 at 2300 and 1 at 2400, average 2350, bought back at 2300
            assertEquals(0, new BigDecimal(100).compareTo(records(leader).getJSONObject(0).getBigDecimal("profit")));
            // fee 4600 × 0.001 and 20 % of 100; 10 % of the follower's gain of 100 comes in
            assertEquals(0, new BigDecimal("14.6").compareTo(before.subtract(usdt(leader))));
        } finally {
            setLine("price.ethusdt", "2300");
        }
    }

    /** A leader's long robot (run once) on the bourse's btc pair, started with a follower: the leader, the follower, the strategy id and the leader's low-price key. */
    private String[] followedRobot(long bourse, long pair, String firstOrder) throws Exception {
        String leader = activeUser(newPhone(), "V1uGshUN", "500");
        String follower = activeUser(newPhone(), "V1uGshUN", "500");
        // The key name carries the bourse, so each run gets its own key.
        bindKey(leader, listKey("r19l-" + bourse, "usdt", "10000"), (int) bourse);
        bindKey(follower, listKey("r19f-" + bourse, "usdt", "10000"), (int) bourse);
        String leaderId = info(leader).getString("id");
        ok(post("/withDocument/sharePositionDocumentary", leader, "isDocumentaryAllowed", "1"));
        JSONObject form = form(bourse, pair, "BTC-USDT-SWAP", firstOrder, 1);
        ok(postJson("/api/positionrbt-stragy/placeSetting", leader, form));
        // The follower follows the long (createType 0) strategy id just saved.
        ok(post("/documentary/doDocumentary", follower, "parentUserId", leaderId, "coinType", "BTC-USDT-SWAP",
                "stragyId", setting(leader, bourse, pair, 0).getString("stragyId"), "bourseId", "" + bourse, "documentPrice", "10000", "onedayPrice", "10000"));
        String id = started(leader, form);
        await("the follower's open", 40, () -> records(follower), records -> records.size() > 0);
        // The low-price key is built after the open, because it needs the leader's position id.
        return new String[] {leader, follower, id,
                "contract_market_small_price:" + positions(leader, bourse).getJSONObject(0).getString("id") + leaderId + "BTC-USDT-SWAP"};
    }

    @Test
    void followersRecordTheRobotsAddOnBothExchanges() throws Exception {
        setLine("price.btcusdt", "43000");
        // Bourse 2 sizes in btc (0.002) and bourse 3 in contracts (2). Both start at 43000.
        String[][] runs = {followedRobot(2, 3, "0.002"), followedRobot(3, 5, "2")};
        try {
            setLine("price.btcusdt", "41800");
            for (String[] run : runs) {
                // Both leaders must have recorded their low before the rebound, or no add is
                // triggered.
                await("the low", 40, () -> redisUtils.get(run[3]), low -> low != null);
            }
            Thread.sleep(11000); // a follower's copy within 10 s of its own open is skipped
            setLine("price.btcusdt", "42100");
            for (String[] run : runs) {
                // Each follower's second record is the copy of its leader's add.
                await("the follower's add", 40, () -> records(run[1]), records -> records.size() == 2);
            }
        } finally {
            setLine("price.btcusdt", "43000");
            for (String[] run : runs) {
                // The run-once robots have not closed, so both are switched off whatever the
                // outcome.
                ok(post("/api/positionrbt-stragy/switchRbt", run[0], "stragyId", run[2], "enabled", "0"));
            }
        }
    }

    @Test
    void followersOpenWithinTheirLimitsAndCloseWhatTheyHoldOnBothExchanges() throws Exception {
        setLine("price.ethusdt", "2300");
        // Binance in eth, OKEx in contracts of 0.01 eth: the leader's first order, the capped follower's single-order limit, the add
        followersOpenWithinTheirLimitsAndCloseWhatTheyHold(2, 4, "1", "1000", "1");
        // The same scenario on bourse 3, where 2 contracts stand for the 1 eth of the bourse 2
        // run.
        followersOpenWithinTheirLimitsAndCloseWhatTheyHold(3, 6, "2", "20", "2");
    }

    private void followersOpenWithinTheirLimitsAndCloseWhatTheyHold(long bourse, long pair, String firstOrder, String cap, String add) throws Exception {
        String leader = activeUser(newPhone(), "V1uGshUN", "500");
        String leaderId = info(leader).getString("id");
        bindKey(leader, listKey("r27l-" + bourse, "usdt", "10000"), (int) bourse);
        ok(post("/withDocument/sharePositionDocumentary", leader, "isDocumentaryAllowed", "1"));
        // A repeating long on the eth pair, saved before anyone follows so its stragyId exists.
        JSONObject form = form(bourse, pair, "ETH-USDT-SWAP", firstOrder, 0);
        ok(postJson("/api/positionrbt-stragy/placeSetting", leader, form));
        String id = setting(leader, bourse, pair, 0).getString("stragyId");
        // half copies half the leader's size, poor can't pay for its copy, and capped's half is
        // over its single-order limit
        String[] followers = new String[4];
        // Each row is key balance, follow type and onedayPrice. Row 0 is half, row 1 is poor (10
        // usdt), row 2 is capped by the cap argument, and row 3 follows later.
        String[][] terms = {{"10000", "1", "10000"}, {"10", "0", "10000"}, {"10000", "1", cap}, {"10000", "0", "10000"}};
        for (int i = 0; i < 4; i++) {
            followers[i] = activeUser(newPhone(), "V1uGshUN", "500");
            bindKey(followers[i], listKey("r27f" + i + "-" + bourse, "usdt", terms[i][0]), (int) bourse);
            // Follower 3 does not follow yet. It gets a key now, but follows only after the
            // leader's first order.
            if (i < 3) {
                // Each of the first three follows with unitBenchmark 0.5 and its own type and
                // single-order limit.
                ok(post("/documentary/doDocumentary", followers[i], "parentUserId", leaderId, "coinType", "ETH-USDT-SWAP", "stragyId", id, "bourseId", "" + bourse,
                        "type", terms[i][1], "unitBenchmark", "0.5", "documentPrice", "10000", "onedayPrice", terms[i][2]));
            }
        }
        started(leader, form);
        // The capped follower's logs must show its single-order limit message before the test goes
        // on.
        await("the copies", 40, () -> post("/api/logs/list", followers[2], "pageNum", "1", "pageSize", "20").toJSONString(), logs -> logs.contains("单日单笔本金"));
        ok(post("/api/positionrbt-stragy/switchRbt", leader, "stragyId", id, "enabled", "0"));
        // The capped follower placed nothing, and the poor follower's day total is still zero.
        assertEquals(0, records(followers[2]).size());
        assertEquals(0, userDocumentaryService.getOne(new LambdaQueryWrapper<UserDocumentary>()
                .eq(UserDocumentary::getChildUserId, info(followers[1]).getString("id"))).getTodayAmout().signum());
        // the last follows only now: the leader's add by hand (which carries no decline) makes its strategy
        ok(post("/documentary/doDocumentary", followers[3], "parentUserId", leaderId, "coinType", "ETH-USDT-SWAP", "stragyId", id, "bourseId", "" + bourse,
                "documentPrice", "10000", "onedayPrice", "10000"));
        Thread.sleep(11000); // an open within 10 s of the last order is skipped
        // The add's size is given per bourse: 1 eth on bourse 2, 2 contracts on bourse 3.
        ok(post("/api/positionrbt-stragy/addPosition", leader, "stragyId", id, "num", add, "bourseId", "" + bourse));
        // The new follower opens exactly once, from the add.
        await("the last follower's open", 40, () -> records(followers[3]), records -> records.size() == 1);
        Thread.sleep(1100); // a close in the second of the add finds the add's flow and mirrors nothing
        // The close by hand on the leader's side should be mirrored to half.
        ok(post("/api/positionrbt-stragy/closePosition", leader, "stragyId", id, "bourseId", "" + bourse));
        // Half has two opens (the first order's half and the add's half) and then the close.
        await("half's close", 40, () -> records(followers[0]), records -> records.size() == 3);
        // half holds two halves of the leader's first order, the leader its first order and the add
        assertEquals(0, new BigDecimal(firstOrder).compareTo(records(followers[0]).getJSONObject(0).getBigDecimal("orderQty")));
        // The latest record for half is its close.
        assertEquals("close", records(followers[0]).getJSONObject(0).getString("switched"));
    }

    @Test
    void binanceCloseChargesFeeAndProfitShareOnceWhileTheUserMarkerIsHeld() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "500");
        // A repeating long of 0.002 btc on bourse 2, switched off right after its open.
        bindKey(token, listKey("r6m-2", "usdt", "5000"), 2);
        String userId = info(token).getString("id");
        setLine("price.btcusdt", "43000");
        String id = started(token, form(2, 3, "BTC-USDT-SWAP", "0.002", 0));
        ok(post("/api/positionrbt-stragy/switchRbt", token, "stragyId", id, "enabled", "0"));
        // The balance is taken before the price move and the close, so the difference is the
        // close's fee and profit share.
        BigDecimal before = usdt(token);
        setLine("price.btcusdt", "44000");
        Thread.sleep(1100); // a close in the second of the open finds the open's flow and charges nothing
        // another balance change of this user holds the per-user marker until 3 s after the close is recorded
        redis.opsForValue().set(userId, "true");
        // The side thread polls the database every 5 ms, up to 1000 times, for the strategy's
        // close row. It then holds the marker 3 s more and deletes it.
        Thread release = new Thread(() -> {
            try {
                for (int i = 0; i < 1000 && recordService.count(new LambdaQueryWrapper<PositionrbtRecord>()
                        .eq(PositionrbtRecord::getStragyId, Long.valueOf(id)).eq(PositionrbtRecord::getSwitched, "close")) == 0; i++) {
                    Thread.sleep(5);
                }
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            // The delete runs even after an interruption, because the catch above swallows it.
            redis.delete(userId);
        });
        release.start();
        try {
            // The close is called on the test thread while the side thread still holds the marker.
            ok(post("/api/positionrbt-stragy/closePosition", token, "stragyId", id, "bourseId", "2"));
        } finally {
            // join makes sure the marker is gone and the thread is done before the price reset and
            // the balance check.
            release.join();
            setLine("price.btcusdt", "43000");
        }
        // fee 88 × 0.001 and 20 % of the profit 2
        assertEquals(0, new BigDecimal("0.488").compareTo(before.subtract(usdt(token))));
    }
}

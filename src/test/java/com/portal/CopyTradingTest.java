/*
 * Drives copy trading of manual orders over HTTP, using helpers inherited from PortalTest.
 * trader() makes a user with a key bound to bourse 1 that is sharing its positions. follow() and
 * doDocumentary calls make other traders copy a leader under money limits. order() places the
 * leader's BTC-USDT orders. The tests then read the followers' positions, take-profit lists and
 * the leader's stats to check that copies are sized to each follower's limits and closed against
 * each follower's own position. One test edits a follower's position row directly through the
 * injected service before the leader's next step.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.core.pojo.UserPositionTradingon;
import com.portal.service.UserPositionTradingonService;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Copy trading. */
class CopyTradingTest extends PortalTest {

    /**
     * Reads and rewrites a follower's open position row by user id and state 0.
     */
    @Autowired
    private UserPositionTradingonService positions;

    /**
     * Makes an active user with a key holding 10000 usdt on bourse 1, turns on sharing, and
     * returns its token. The sharing response is not checked.
     */
    private String trader(String key) throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(token, listKey(key, "usdt", "10000"), 1);
        post("/withDocument/sharePositionDocumentary", token, "isDocumentaryAllowed", "1");
        return token;
    }

    /**
     * Follows the leader's manual trading (stragyId 0) on BTC-USDT with fixed limits: maxPrice
     * 100, onedayPrice 50, unitBenchmark 10, proportion 1. It returns the raw response so callers
     * can assert errors.
     */
    private JSONObject follow(String token, String leaderId, String bourse) throws Exception {
        return post("/documentary/doDocumentary", token, "parentUserId", leaderId, "stragyId", "0", "coinType", "BTC-USDT",
                "bourseId", bourse, "maxPrice", "100", "onedayPrice", "50", "unitBenchmark", "10", "proportion", "1");
    }

    /**
     * Places a BTC-USDT order at leverage 5, with placeType 0 and orderPriceType 0. The raw
     * response lets callers choose whether to require success.
     */
    private JSONObject order(String token, String volume, String price, String direction, String offset) throws Exception {
        return post("/position/placeOrder", token, "placeType", "0", "contractCode", "BTC-USDT", "volume", volume, "price", price,
                "direction", direction, "offset", offset, "leverRate", "5", "orderPriceType", "0");
    }

    @Test
    void takeProfitsAndClosesAreCopiedAndEachSideKeepsItsOwnProfit() throws Exception {
        String leader = trader("k16c1");
        String follower = trader("k16c2");
        String leaderId = info(leader).getString("id");
        // a cancelled order is no trade of the win rate
        order(leader, "1", "39000", "buy", "open");
        // The order id to cancel is the first fixedList entry of the leader's positions of type 0.
        post("/position/cancelOrder", leader, "constructCode", "BTC-USDT", "orderId", post("/position/queryPositionForType", leader,
                "constructCode", "BTC-USDT", "type", "0").getJSONObject("result").getJSONArray("fixedList").getJSONObject(0).getString("orderIdStr"),
                "canlType", "0", "type", "0");
        // at most 90 USDT an order: 2 contracts of 0.001 BTC at 43000 and at 45000
        ok(post("/documentary/doDocumentary", follower, "parentUserId", leaderId, "stragyId", "0", "coinType", "BTC-USDT",
                "bourseId", "1", "type", "0", "documentPrice", "90", "maxPrice", "0", "onedayPrice", "100000", "proportion", "100"));
        // The leader buys 3. With the 90 usdt limit, the follower copies 2.
        order(leader, "3", "43000", "buy", "open");
        // One take-profit and stop-loss order on 1 contract gives the follower two entries in its
        // profit-and-loss list.
        ok(post("/position/doPositionForType", leader, "constructCode", "BTC-USDT", "direction", "sell", "type", "0",
                "volume", "1", "tpTriggerPrice", "50000", "slTriggerPrice", "30000"));
        assertEquals(2, post("/position/queryPositionForType", follower, "constructCode", "BTC-USDT", "type", "0").getJSONObject("result")
                .getJSONArray("profitAndLossList").size());
        // The price line is moved to 45000 so the leader's close at that price can fill.
        setLine("price.btcusdt", "45000");
        try {
            // The close of all 3 is copied to the follower's 2.
            ok(order(leader, "3", "45000", "sell", "close"));
        } finally {
            setLine("price.btcusdt", "43000");
        }
        JSONObject copied = post("/withDocument/documentaryWithMyList", leader, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getJSONArray("list").getJSONObject(0);
        // The follower's row in the leader's list shows its own profit: 2 × 0.001 × (45000 −
        // 43000) = 4.
        assertEquals(0, copied.getBigDecimal("profit").compareTo(new BigDecimal("4")));
        // The public trader list is read without a token. The leader's entry is found by
        // parentUserId.
        JSONObject listed = post("/documentary/documentaryList", null, "pageNum", "1", "pageSize", "100").getJSONObject("result").getJSONArray("list")
                .stream().map(JSONObject.class::cast).filter(t -> leaderId.equals(t.getString("parentUserId"))).findFirst().get();
        // The one closed trade made money, and the cancelled order is not counted, so the win rate
        // is 100.
        assertEquals(0, listed.getBigDecimal("winRate").compareTo(new BigDecimal("100")));
        // one cancelled order beside one closed trade
        assertEquals(0, post("/documentary/getDocumentaryDetail", null, "userId", leaderId).getJSONObject("result")
                .getBigDecimal("withdrawRate").compareTo(new BigDecimal("50")));
    }

    @Test
    void eachFollowerClosesAndGuardsItsOwnPosition() throws Exception {
        String leader = trader("k26c1");
        String leaderId = info(leader).getString("id");
        String small = trader("k26c2");
        String large = trader("k26c3");
        // at most 50 USDT an order copies 1 contract of 0.001 BTC at 43000, at most 90 copies 2
        for (String[] copier : new String[][] {{small, "50"}, {large, "90"}}) {
            // Both copy at proportion 100 with no maxPrice, so only documentPrice limits each
            // copy.
            ok(post("/documentary/doDocumentary", copier[0], "parentUserId", leaderId, "stragyId", "0", "coinType", "BTC-USDT",
                    "bourseId", "1", "type", "0", "documentPrice", copier[1], "maxPrice", "0", "onedayPrice", "100000", "proportion", "100"));
        }
        // The leader buys 3, so small holds 1 and large holds 2.
        order(leader, "3", "43000", "buy", "open");
        // the small position kept with a scale, as decimal sums leave it
        UserPositionTradingon held = positions.getOne(new LambdaQueryWrapper<UserPositionTradingon>()
                .eq(UserPositionTradingon::getUserId, info(small).getLong("id")).eq(UserPositionTradingon::getState, 0));
        // Small's position is stored as "1.000" before the leader's take-profit is copied to it.
        held.setPositionNum("1.000");
        positions.updateById(held);
        // A take-profit on all 3 contracts on the leader's side.
        ok(post("/position/doPositionForType", leader, "constructCode", "BTC-USDT", "direction", "sell", "type", "0",
                "volume", "3", "tpTriggerPrice", "50000"));
        // Large's copied take-profit is sized to its own 2 contracts, not the leader's 3.
        assertEquals(2, post("/position/queryPositionForType", large, "constructCode", "BTC-USDT", "type", "0").getJSONObject("result")
                .getJSONArray("profitAndLossList").getJSONObject(0).getIntValue("volume"));
        // The leader's lightning close of 3 is copied. Large is left with 0 available.
        ok(post("/position/lightningLiquidation", leader, "type", "0", "constructCode", "BTC-USDT", "volume", "3",
                "direction", "sell", "offset", "close", "playType", "1").getJSONObject("result"));
        assertEquals(0, post("/position/getUserPositionInfo", large, "constructCode", "BTC-USDT", "type", "0")
                .getJSONObject("result").getIntValue("available"));
    }

    @Test
    void sharingListsTheTraderForCopying() throws Exception {
        String token = trader("k12c1");
        String id = info(token).getString("id");
        // The trader list is public, so it is read with a null token.
        JSONArray traders = post("/documentary/documentaryList", null, "pageNum", "1", "pageSize", "100").getJSONObject("result").getJSONArray("list");
        assertTrue(traders.stream().anyMatch(t -> id.equals(((JSONObject) t).getString("parentUserId"))));
        // An empty isDocumentaryAllowed comes back as the framework's conversion error message.
        assertEquals("Required request parameter 'isDocumentaryAllowed' for method parameter type Integer is present but converted to null",
                post("/withDocument/sharePositionDocumentary", token, "isDocumentaryAllowed", "").getString("message"));
    }

    @Test
    void browsingTradersFindsThemByNickname() throws Exception {
        String token = trader("k12c2");
        JSONObject me = info(token);
        // A search by the trader's own nickname finds it as the first entry.
        JSONArray found = post("/documentary/findDocumentor", null, "nickname", me.getString("nickname")).getJSONArray("result");
        assertEquals(me.getString("id"), found.getJSONObject(0).getString("parentUserId"));
        assertEquals(1, post("/documentary/getDocumentaryDetail", null, "userId", me.getString("id")).getJSONObject("result")
                .getIntValue("isDocumentaryAllowed"));
        // An unknown nickname gets the no-data string as its result.
        assertEquals("暂无数据", post("/documentary/findDocumentor", null, "nickname", "nobody-12").getString("result"));
    }

    @Test
    void followerCopiesTheLeadersOrder() throws Exception {
        String leader = trader("k12c3");
        String follower = trader("k12c4");
        String leaderId = info(leader).getString("id");
        // Code 200 means the follow was accepted.
        assertEquals(200, follow(follower, leaderId, "1").getIntValue("code"));
        // a 50 USDT daily cap: the first contract counts 43 (price times contract size), so the second is copied too
        order(leader, "1", "43000", "buy", "open");
        order(leader, "1", "43000", "buy", "open");
        // Both leader buys were copied, so the follower has 2 available.
        assertEquals(2, post("/position/getUserPositionInfo", follower, "constructCode", "BTC-USDT", "type", "0")
                .getJSONObject("result").getIntValue("available"));
        // The follower has no key on bourse 3, so that follow is refused with the bind-key
        // message.
        assertEquals("请先绑定api", follow(follower, leaderId, "3").getString("message"));
        String closed = info(newUser(newPhone())).getString("id");
        // A user who never turned on sharing cannot be followed.
        assertEquals("该交易员未允许跟单", follow(follower, closed, "1").getString("message"));
    }

    @Test
    void unfollowEndsTheFollow() throws Exception {
        String leader = trader("k12c5");
        String leaderId = info(leader).getString("id");
        String follower = trader("k12c6");
        follow(follower, leaderId, "1");
        String followerId = info(follower).getString("id");
        // A user who is not the follower cannot remove the follow and gets the no-data message.
        assertEquals("暂无数据", post("/documentary/delDocumentary", newUser(newPhone()), "parentId", leaderId, "stragyId", "0", "childId", followerId)
                .getString("message"));
        // After the follower removes it, its follow list, the leader's follower count and the
        // public follower number are all zero.
        assertEquals(true, post("/documentary/delDocumentary", follower, "parentId", leaderId, "stragyId", "0", "childId", followerId)
                .getBoolean("result"));
        assertEquals(0, post("/documentary/followList", follower, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getJSONObject("page").getIntValue("totalSize"));
        assertEquals(0, post("/withDocument/withDocumentManageInfo", leader).getJSONObject("result").getIntValue("documentNum"));
        assertEquals(0, post("/documentary/getDocumentaryDetail", null, "userId", leaderId).getJSONObject("result").getIntValue("perNum"));
        // Removing a follow under a strategy id the follower never used returns code 500.
        assertEquals(500, post("/documentary/delDocumentary", follower, "parentId", leaderId, "stragyId", "9", "childId", followerId)
                .getIntValue("code"));
    }

    @Test
    void followListShowsTheLeader() throws Exception {
        String leader = trader("k12c7");
        String follower = trader("k12c8");
        follow(follower, info(leader).getString("id"), "1");
        JSONObject page = post("/documentary/followList", follower, "pageNum", "1", "pageSize", "10").getJSONObject("result").getJSONObject("page");
        // The follower's list shows the leader it follows by nickname.
        assertEquals(info(leader).getString("nickname"), page.getJSONArray("list").getJSONObject(0).getString("nickname"));
    }

    @Test
    void leaderDashboardCountsFollowers() throws Exception {
        String leader = trader("k12c9");
        String follower = trader("k12c10");
        follow(follower, info(leader).getString("id"), "1");
        // After one follow, the dashboard counts 1 follower, lists that follower's id first, and
        // the public follower list totals 1.
        assertEquals(1, post("/withDocument/withDocumentManageInfo", leader, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getIntValue("documentNum"));
        JSONObject row = post("/withDocument/documentaryWithMyList", leader, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getJSONArray("list").getJSONObject(0);
        assertEquals(info(follower).getString("id"), row.getString("childUserId"));
        assertEquals(1, post("/documentary/getDocumentaryer", null, "userId", info(leader).getString("id"), "pageNum", "1", "pageSize", "10")
                .getJSONObject("result").getIntValue("totalSize"));
    }
}

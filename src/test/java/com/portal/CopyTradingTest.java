package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J70–J75: copy trading. */
class CopyTradingTest extends PortalTest {

    private String trader(String key) throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(token, listKey(key, "usdt", "10000"), 1);
        post("/withDocument/sharePositionDocumentary", token, "isDocumentaryAllowed", "1");
        return token;
    }

    private JSONObject follow(String token, String leaderId, String bourse) throws Exception {
        return post("/documentary/doDocumentary", token, "parentUserId", leaderId, "stragyId", "0", "coinType", "BTC-USDT",
                "bourseId", bourse, "maxPrice", "100", "onedayPrice", "50", "unitBenchmark", "10", "proportion", "1");
    }

    @Test
    void sharingListsTheTraderForCopying() throws Exception {
        String token = trader("k12c1");
        String id = info(token).getString("id");
        JSONArray traders = post("/documentary/documentaryList", null, "pageNum", "1", "pageSize", "100").getJSONObject("result").getJSONArray("list");
        assertTrue(traders.stream().anyMatch(t -> id.equals(((JSONObject) t).getString("parentUserId"))));
        assertEquals("Required request parameter 'isDocumentaryAllowed' for method parameter type Integer is present but converted to null",
                post("/withDocument/sharePositionDocumentary", token, "isDocumentaryAllowed", "").getString("message"));
    }

    @Test
    void browsingTradersFindsThemByNickname() throws Exception {
        String token = trader("k12c2");
        JSONObject me = info(token);
        JSONArray found = post("/documentary/findDocumentor", null, "nickname", me.getString("nickname")).getJSONArray("result");
        assertEquals(me.getString("id"), found.getJSONObject(0).getString("parentUserId"));
        assertEquals(1, post("/documentary/getDocumentaryDetail", null, "userId", me.getString("id")).getJSONObject("result")
                .getIntValue("isDocumentaryAllowed"));
        assertEquals("暂无数据", post("/documentary/findDocumentor", null, "nickname", "nobody-12").getString("result"));
    }

    @Test
    void followerCopiesTheLeadersOrder() throws Exception {
        String leader = trader("k12c3");
        String follower = trader("k12c4");
        String leaderId = info(leader).getString("id");
        assertEquals(200, follow(follower, leaderId, "1").getIntValue("code"));
        post("/position/placeOrder", leader, "placeType", "0", "contractCode", "BTC-USDT", "volume", "2", "price", "43000",
                "direction", "buy", "offset", "open", "leverRate", "5", "orderPriceType", "0");
        assertEquals(2, post("/position/getUserPositionInfo", follower, "constructCode", "BTC-USDT", "type", "0")
                .getJSONObject("result").getIntValue("available"));
        assertEquals("请先绑定api", follow(follower, leaderId, "3").getString("message"));
        String closed = info(newUser(newPhone())).getString("id");
        assertEquals("该交易员未允许跟单", follow(follower, closed, "1").getString("message"));
    }

    @Test
    void unfollowEndsTheFollow() throws Exception {
        String leaderId = info(trader("k12c5")).getString("id");
        String follower = trader("k12c6");
        follow(follower, leaderId, "1");
        String followerId = info(follower).getString("id");
        assertEquals(true, post("/documentary/delDocumentary", follower, "parentId", leaderId, "stragyId", "0", "childId", followerId)
                .getBoolean("result"));
        assertEquals(0, post("/documentary/followList", follower, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getJSONObject("page").getIntValue("totalSize"));
        assertEquals(500, post("/documentary/delDocumentary", follower, "parentId", leaderId, "stragyId", "9", "childId", followerId)
                .getIntValue("code"));
    }

    @Test
    void followListShowsTheLeader() throws Exception {
        String leader = trader("k12c7");
        String follower = trader("k12c8");
        follow(follower, info(leader).getString("id"), "1");
        JSONObject page = post("/documentary/followList", follower, "pageNum", "1", "pageSize", "10").getJSONObject("result").getJSONObject("page");
        assertEquals(info(leader).getString("nickname"), page.getJSONArray("list").getJSONObject(0).getString("nickname"));
    }

    @Test
    void leaderDashboardCountsFollowers() throws Exception {
        String leader = trader("k12c9");
        String follower = trader("k12c10");
        follow(follower, info(leader).getString("id"), "1");
        assertEquals(1, post("/withDocument/withDocumentManageInfo", leader, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getIntValue("documentNum"));
        JSONObject row = post("/withDocument/documentaryWithMyList", leader, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getJSONArray("list").getJSONObject(0);
        assertEquals(info(follower).getString("id"), row.getString("childUserId"));
        assertEquals(1, post("/documentary/getDocumentaryer", null, "userId", info(leader).getString("id"), "pageNum", "1", "pageSize", "10")
                .getJSONObject("result").getIntValue("totalSize"));
    }
}

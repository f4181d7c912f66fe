/*
 * Drives the referral and agent endpoints and the settlement jobs. Users are chained through
 * invitation codes read from each profile, and the team, agent-level and reward endpoints are
 * checked against those chains. DeductUsdt and ShareOutTask are called directly rather than
 * waiting for their schedule. Rows the tests need but set up no other way, such as a lead level, a
 * past expiry or yesterday's trade, are written straight to the database through JdbcTemplate
 * before the endpoint or job under test runs.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.portal.task.DeductUsdt;
import com.portal.task.ShareOutTask;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Team, agent levels, rewards, the daily settlement and the test helpers, com.portal.TEST among them. */
class OperationsTest extends PortalTest {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private DeductUsdt deductUsdt;
    @Autowired
    private ShareOutTask shareOutTask;

    /**
     * The profile's invitation code lets the next user register under this one.
     */
    private String code(String token) throws Exception {
        return info(token).getString("invitationCode");
    }

    @Test
    void teamStatsCountReferralsAndGroup() throws Exception {
        String a = activeUser(newPhone(), "V1uGshUN", "100");
        // One referral is active and the next is only registered, so active and inactive counts
        // can be told apart.
        activeUser(newPhone(), code(a), "100");
        newUser(newPhone(), code(a));
        JSONObject referrer = post("/api/community/getReferrer", a).getJSONObject("result");
        assertEquals(1, referrer.getIntValue("active"));
        assertEquals(1, referrer.getIntValue("notActive"));
        // The group counts 2 active users, while getReferrer counted only 1 active direct
        // referral.
        assertEquals(2, post("/api/community/getGroup", a).getJSONObject("result").getIntValue("active"));
        assertEquals(2, post("/api/community/getUserList", a, "pageNum", "1", "pageSize", "10").getJSONObject("result").getIntValue("totalSize"));
        assertEquals(1, post("/api/community/getTeamUsers", a, "pageNum", "1", "pageSize", "10").getJSONObject("result").getIntValue("totalSize"));
        // A fresh user with no referrals still gets a success answer, and its team total is 0.
        assertEquals(0, ok(post("/api/community/getTeamUsers", newUser(newPhone()), "pageNum", "1", "pageSize", "10")).getJSONObject("result").getIntValue("totalSize"));
    }

    @Test
    void agentLevelsAreSetWithinTheParentsRatio() throws Exception {
        String a = activeUser(newPhone(), "V1uGshUN", "100");
        String c = activeUser(newPhone(), code(a), "100");
        // This makes a chain of three: a invites c, and c invites d.
        String d = newUser(newPhone(), code(c));
        // a sets its referral c to level L12 with a ratio of 20, passing its own id as parentId.
        post("/api/community/updateProxLevel", a, "parentId", info(a).getString("id"), "userId", info(c).getString("id"),
                "levelName", "L12", "leveRote", "20");
        JSONObject row = post("/api/community/getUserList", a, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getJSONArray("list").getJSONObject(0);
        assertEquals("L12", row.getString("proxLevelName"));
        assertEquals(0, row.getBigDecimal("backRatio").compareTo(new BigDecimal("20")));
        // c tries to give d a ratio of 30, above its own 20; the refusal comes inside result, not
        // as the top-level message.
        JSONObject refused = post("/api/community/updateProxLevel", c, "parentId", info(c).getString("id"), "userId", info(d).getString("id"),
                "levelName", "L13", "leveRote", "30").getJSONObject("result");
        assertEquals("代理的比例不能大于自身代理的比例", refused.getString("message"));
        // c setting a level for a, its own parent, is refused outright with the top-level message.
        assertEquals("未授权", post("/api/community/updateProxLevel", c, "parentId", info(c).getString("id"), "userId", info(a).getString("id"),
                "levelName", "L1", "leveRote", "10").getString("message"));
        assertEquals(5, post("/api/community/getProxLevel", a).getJSONArray("result").size());
    }

    @Test
    void rewardsOfAnInvitationAreShown() throws Exception {
        String a = activeUser(newPhone(), "V1uGshUN", "100");
        activeUser(newPhone(), code(a), "100");
        assertEquals(6, post("/quick_money/bonusAward", a).getJSONArray("result").size());
        JSONObject award = post("/quick_money/myAward", a).getJSONObject("result");
        assertEquals(1, award.getIntValue("num"));
        assertTrue(award.getBigDecimal("totalProfit").signum() > 0);
        JSONArray flows = post("/quick_money/list", a, "pageNum", "1", "pageSize", "10", "createTime", java.time.LocalDate.now().toString())
                .getJSONObject("result").getJSONArray("list");
        // At least one of today's flows for a has flowTypeId 5.
        assertTrue(flows.stream().anyMatch(f -> ((JSONObject) f).getIntValue("flowTypeId") == 5));
        // No dividend has been paid yet, since no share-out has run.
        assertEquals(0, post("/quick_money/myDividend", a, "pageNum", "1", "pageSize", "10").getJSONObject("result").getIntValue("totalSize"));
    }

    @Test
    void dailySettlementSharesYesterdaysProfit() throws Exception {
        String a = activeUser(newPhone(), "V1uGshUN", "100");
        String c = activeUser(newPhone(), code(a), "100");
        String shareholder = activeUser(newPhone(), "V1uGshUN", "100");
        // Sets lead_id 6 for the user the dividend is expected to reach.
        jdbc.update("UPDATE user SET lead_id = 6 WHERE id = ?", info(shareholder).getLong("id"));
        // A profit of 100 dated yesterday goes to c, whose referrer is a.
        jdbc.update("INSERT INTO user_transaction_records (user_id, bourse_id, symbol, type, profit, create_time) "
                + "VALUES (?, 1, 'btcusdt', 1, 100, NOW() - INTERVAL 1 DAY)", info(c).getLong("id"));
        // closeAccount needs no token; a second call on the same day is refused.
        assertEquals(200, post("/user/closeAccount", null).getIntValue("code"));
        assertEquals("今日已结算，请勿重复结算", post("/user/closeAccount", null).getString("message"));
        BigDecimal before = usdt(c);
        BigDecimal referrerBefore = usdt(a);
        // Balances are read before the job so the change it makes can be measured.
        deductUsdt.deductUsdt();
        // the platform takes 20% of the 100 earned; the referrer, at level 2, gets 5% of the 100
        assertEquals(0, before.subtract(usdt(c)).compareTo(new BigDecimal("20")));
        assertEquals(0, usdt(a).subtract(referrerBefore).compareTo(new BigDecimal("5")));
        // The share-out runs after the deduction, and the shareholder's first listed dividend must
        // be 5.
        shareOutTask.shareOut();
        JSONObject dividend = post("/quick_money/myDividend", shareholder, "pageNum", "1", "pageSize", "10").getJSONObject("result")
                .getJSONArray("list").getJSONObject(0);
        assertEquals(0, dividend.getBigDecimal("amount").compareTo(new BigDecimal("5")));
    }

    @Test
    void testHelpersDoWhatTheirCodeDoes() throws Exception {
        // Creates 2 users with password t9pass; the logins as test11 and test12 then prove both
        // exist and use that password.
        assertEquals(200, post("/test/createUser", null, "num", "2", "password", "t9pass").getIntValue("code"));
        assertEquals("密码错误", post("/user/login", null, "username", "test11", "password", "123456").getString("message"));
        ok(post("/user/login", null, "username", "test11", "password", "t9pass"));
        ok(post("/user/login", null, "username", "test12", "password", "t9pass"));
        // Without num the helper answers code 500.
        assertEquals(500, post("/test/createUser", null, "password", "t9pass").getIntValue("code"));
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        // Backdating the expiry by a day lets testActiveCode deactivate the user, which isActive 0
        // then shows.
        jdbc.update("UPDATE user SET expire_time = NOW() - INTERVAL 1 DAY WHERE id = ?", info(token).getLong("id"));
        assertEquals(200, post("/test/testActiveCode", null).getIntValue("code"));
        assertEquals(0, info(token).getIntValue("isActive"));
    }

    @Test
    void testMainSetsTheLeverageOnOkex() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(token, listKey("k12o", "usdt", "1000"), 3);
        // main is given the listed key, its "-secret" secret and a passphrase, and the test then
        // reads a leverage of 3 for BTC-USDT-SWAP cross on bourse 3.
        TEST.main(new String[]{"k12o", "k12o-secret", "pass"});
        assertEquals("3", post("/positionrbt/getLevelRate", token, "instId", "BTC-USDT-SWAP", "mgnMode", "cross", "bourseId", "3")
                .getString("result"));
    }
}

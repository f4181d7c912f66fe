/*
 * End-to-end tests of the portal's USDT wallet, driven through its HTTP API: deposit notices,
 * withdrawals and their cancellation, transfers between users, the asset-flow list, and the
 * turnover and profit ranking fed by a trading robot. Each test creates users for fresh phone
 * numbers from newPhone, so every balance starts at zero. It then calls endpoints with the
 * returned token through the inherited post and postJson helpers and asserts on the code, message
 * or result fields of the JSON answers. The private helpers wrap one endpoint each and reduce its
 * answer to the string, list or number the tests compare. Amounts are compared with compareTo, so
 * a scale difference such as 70 against 70.00 does not fail a check. The robot test changes the
 * price.ethusdt line and puts it back to 2300 in a finally block, and the ranking test writes
 * profit rows straight into the database.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WalletTest extends PortalTest {

    /**
     * Only the ranking test uses this, to insert profit rows directly instead of producing them
     * through trades.
     */
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void walletShowsBalanceAndDepositAddress() throws Exception {
        JSONObject asset = post("/api/user-asset/info", newUser(newPhone())).getJSONObject("result");
        // signum is used rather than equals, so a zero stored as 0.00 still passes.
        assertEquals(0, asset.getBigDecimal("usdt").signum());
        // The deposit address exists as soon as the user does, before any deposit.
        assertFalse(asset.getString("usdtAddr").isEmpty());
    }

    @Test
    void depositIsCreditedToItsAddressOnce() throws Exception {
        String token = newUser(newPhone());
        String address = post("/api/user-asset/info", token).getJSONObject("result").getString("usdtAddr");
        // The notice carries no user token, so the endpoint finds the user from the to address
        // alone. Deriving tx_hash from the address keeps the hash unique for each new user.
        JSONObject notice = new JSONObject().fluentPut("to", address).fluentPut("value", 50).fluentPut("tx_hash", "0x9" + address);
        assertEquals(200, postJson("/api/user-asset/buyCoin", null, notice).getIntValue("code"));
        // The same tx_hash a second time is rejected as a duplicate and not credited.
        assertEquals("重复充值", postJson("/api/user-asset/buyCoin", null, notice).getString("message"));
        postJson("/api/user-asset/buyCoin", null, new JSONObject().fluentPut("to", address).fluentPut("value", 20).fluentPut("tx_hash", "0x8" + address));
        // The first hash is still rejected after another deposit came in, so duplicates are
        // checked against every earlier hash, not only the last one.
        assertEquals("重复充值", postJson("/api/user-asset/buyCoin", null, notice).getString("message"));
        // fluentPut changes notice in place. With value 0 the amount message comes back instead of
        // the duplicate message, so the amount is checked before the hash.
        assertEquals("充值金额有误", postJson("/api/user-asset/buyCoin", null, notice.fluentPut("value", 0)).getString("message"));
        // This request still carries value 0 and the used hash, yet the unknown-address message
        // comes back, so the address is checked before the amount.
        assertEquals("钱包地址不存在", postJson("/api/user-asset/buyCoin", null, notice.fluentPut("to", "T9nowhere")).getString("message"));
        // Only the 50 and the 20 were credited: 50 + 20 = 70.
        assertEquals(0, usdt(token).compareTo(new BigDecimal("70")));
    }

    @Test
    void withdrawalTakesAmountAndFee() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        deposit(token, "100");
        // The withdraw helper always sends pay password 112233. Before one is set, the
        // missing-password message wins even though the code is also wrong.
        assertEquals("请设置支付密码", withdraw(token, "1", "20"));
        setPayPassword(token, phone, "112233");
        // extractCoin accepts an SMS code of type 1, and the test reads that code back from Redis,
        // where it is kept under the phone number.
        post("/api/common/sendSms", token, "type", "1");
        // "1" is not the sent code, so the request fails on the code before any amount check.
        assertEquals("验证码有误", withdraw(token, "1", "20"));
        String code = redisUtils.get(phone);
        // 5 is under the minimum of 10. startsWith is used because the message goes on after the
        // number.
        assertTrue(withdraw(token, code, "5").startsWith("最小提币数量为10"));
        // 100 equals the balance, yet it is refused, because the fee is taken on top of the amount
        // and the total exceeds the balance.
        assertEquals("账户余额不足", withdraw(token, code, "100"));
        assertEquals("操作成功", withdraw(token, code, "20"));
        // Reusing the code fails, because a successful withdrawal uses it up.
        assertEquals("验证码有误", withdraw(token, code, "20"));
        // 100 − 20 − 1 = 79, so a withdrawal of 20 costs a fee of 1.
        assertEquals(0, usdt(token).compareTo(new BigDecimal("79")));
    }

    @Test
    void cancelledWithdrawalIsRefunded() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        deposit(token, "100");
        setPayPassword(token, phone, "112233");
        post("/api/common/sendSms", token, "type", "1");
        withdraw(token, redisUtils.get(phone), "20");
        // Flow type 2 lists withdrawals, and index 0 is the only one, the withdrawal just made.
        String flowId = flows(token, "2").getJSONObject(0).getString("id");
        // An id that does not exist gets the same already-reviewed message as a request that
        // cannot be cancelled.
        assertEquals("提币申请已审核，无法撤销", post("/api/user-asset/backOut", token, "id", "999999999").getString("message"));
        assertEquals(200, post("/api/user-asset/backOut", token, "id", flowId).getIntValue("code"));
        // A second cancel of the same id is refused, so the refund cannot be paid twice.
        assertEquals("提币申请已审核，无法撤销", post("/api/user-asset/backOut", token, "id", flowId).getString("message"));
        // Both the amount and the fee come back, restoring 100.
        assertEquals(0, usdt(token).compareTo(new BigDecimal("100")));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void transferMovesUsdtToASecondUser(CapturedOutput output) throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        deposit(token, "100");
        setPayPassword(token, phone, "112233");
        String other = newPhone();
        String otherToken = newUser(other);
        // isFull is true while the amount is at most the balance: exactly 100 fits, but 100.01
        // does not.
        assertTrue(post("/api/user-asset/isFull", token, "transfAmount", "100").getBooleanValue("result"));
        assertFalse(post("/api/user-asset/isFull", token, "transfAmount", "100.01").getBooleanValue("result"));
        // On success the text is in result, which the transfer helper returns when the code is
        // 200.
        assertEquals("转账成功", transfer(token, other, "25", "112233"));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Eight transfers of 1 run at once on eight threads, and invokeAll returns only after all
        // of them finish. Each must succeed, so concurrent debits must not lose an update.
        for (Future<String> sent : pool.invokeAll(Collections.<Callable<String>>nCopies(8, () -> transfer(token, other, "1", "112233")))) {
            assertEquals("转账成功", sent.get());
        }
        pool.shutdown();
        // The pay password must not appear anywhere in the captured log output.
        assertFalse(output.getAll().contains("112233"));
        // The sender has 100 − 25 − 8 × 1 = 67 and the receiver 25 + 8 = 33, so transfers carry no
        // charge.
        assertEquals(0, usdt(token).compareTo(new BigDecimal("67")));
        assertEquals(0, usdt(otherToken).compareTo(new BigDecimal("33")));
    }

    @Test
    void transferChecksAmountPasswordReceiverAndSelf() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        deposit(token, "100");
        setPayPassword(token, phone, "112233");
        // The receiver is the sender's own phone here, but the zero amount is reported first.
        assertEquals("转出数量不能小于或等于0", transfer(token, phone, "0", "112233"));
        // The wrong password is reported before the receiver checks.
        assertEquals("支付密码错误", transfer(token, phone, "5", "000000"));
        // An unknown account is refused before the self check is reached.
        assertEquals("接收账号不存在", transfer(token, "j9nobody", "5", "112233"));
        // Only once amount, password and receiver are all valid is the transfer to oneself
        // refused.
        assertEquals("无法转账给自己的账户", transfer(token, phone, "5", "112233"));
        // None of the rejected transfers moved any money.
        assertEquals(0, usdt(token).compareTo(new BigDecimal("100")));
    }

    @Test
    void flowListsMovementsNewestFirstAndByType() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        deposit(token, "40");
        deposit(token, "60");
        setPayPassword(token, phone, "112233");
        String other = newPhone();
        newUser(other);
        transfer(token, other, "10", "112233");
        JSONArray all = flows(token, null);
        // Two deposits and one transfer give one row each for the sender.
        assertEquals(3, all.size());
        // Rows come newest first, so the transfer, made last, sits at index 0 with the receiver's
        // phone and the amount in its text.
        assertEquals("向" + other + "转账:10", all.getJSONObject(0).getString("describe"));
        // Transfer rows have isShow 1.
        assertEquals(1, all.getJSONObject(0).getIntValue("isShow"));
        JSONArray deposits = flows(token, "1");
        assertEquals(2, deposits.size());
        // Index 1 among the deposits is the older one, the 40.
        assertEquals("充币获得", deposits.getJSONObject(1).getString("describe"));
        // Deposit rows have isShow 0, unlike the transfer row.
        assertEquals(0, deposits.getJSONObject(1).getIntValue("isShow"));
        // The third flow type is the one named transfer.
        assertEquals("转账", post("/api/flow-type/list", token).getJSONArray("result").getJSONObject(2).getString("name"));
    }

    @Test
    void robotTradesShowInRankingAndTurnover() throws Exception {
        // The price is set before the strategy starts, so the first buy fills near 2300.
        setLine("price.ethusdt", "2300");
        String token = activeUser(newPhone());
        deposit(token, "10");
        bindKey(token, listKey("j9r", "usdt", "5000"), 1);
        // This sets up a robot with firstOrder 1000 on trading pair 2 and exchange 1. The
        // remaining values are strategy settings that this test does not vary.
        postJson("/api/user-strategy/setup", token, new JSONObject().fluentPut("tradingOnId", 2).fluentPut("bourseId", 1)
                .fluentPut("firstOrder", 1000).fluentPut("isDouble", 0).fluentPut("orderQuantity", 3).fluentPut("stopProfit", 1)
                .fluentPut("profitCallback", 0.2).fluentPut("buyInCallback", 0.2).fluentPut("strategyId", 0)
                .fluentPut("buyInDecline", new JSONArray().fluentAdd(new JSONObject().fluentPut("declineTypeId", 1).fluentPut("decline", 2))));
        String strategyId = post("/api/trading-on/strategy/list", token, "id", "2").getJSONArray("result").getJSONObject(0).getString("strategyId");
        String userId = post("/api/user/info", token).getJSONObject("result").getString("id");
        post("/api/user-trading-on/setEnabled", token, "strategyId", strategyId);
        try {
            // Turnover stays zero until the robot's first buy fills, so the test waits for it to
            // turn positive.
            await("the first order", 20, () -> turnover(token), turnover -> turnover.signum() > 0);
            // The first order is 1000, and the bound sits just under it so that a small difference
            // in the filled amount still passes.
            assertTrue(turnover(token).compareTo(new BigDecimal("999")) > 0);
            // 2415 is 5% above 2300. The robot then records the new high in Redis under
            // market_big_price:ethusdt followed by the user id and 1.
            setLine("price.ethusdt", "2415");
            await("the high", 20, () -> redisUtils.get("market_big_price:ethusdt" + userId + "1"), high -> high != null);
            // 2400 is 15 below the high, about 0.62%. This pullback leads the robot to sell, and
            // the profit then reaches the ranking.
            setLine("price.ethusdt", "2400");
            await("the ranking", 20, () -> ranked(token, userId), ranked -> ranked != null);
            // Selling at 2400 what was bought for 1000 at 2300 yields 1000 × 100 / 2300 ≈ 43.5
            // before fees, which is more than 30.
            assertTrue(ranked(token, userId).getBigDecimal("totleAmount").compareTo(new BigDecimal("30")) > 0);
            // A buy of about 1000 plus a sell of about 1043 puts turnover above 2000.
            assertTrue(turnover(token).compareTo(new BigDecimal("2000")) > 0);
        } finally {
            // The same setEnabled call is made again to switch the robot off, and the price goes
            // back to 2300 for the other tests.
            post("/api/user-trading-on/setEnabled", token, "strategyId", strategyId);
            setLine("price.ethusdt", "2300");
        }
    }

    private String withdraw(String token, String code, String amount) throws Exception {
        // This always sends pay password 112233 and the fixed destination TJ9dest, and returns
        // only the message.
        return post("/api/user-asset/extractCoin", token, "password", "112233", "code", code, "amount", amount, "usdtAddr", "TJ9dest").getString("message");
    }

    private String transfer(String token, String receiver, String amount, String payPassword) throws Exception {
        JSONObject answer = postJson("/api/user-asset/transferAccounts", token, new JSONObject().fluentPut("receiveAccount", receiver)
                .fluentPut("transferOutQuantity", amount).fluentPut("checkCode", "1").fluentPut("payPassword", payPassword));
        // On success the answer text is in result and otherwise in message, so either way one
        // string comes back.
        return answer.getString(answer.getIntValue("code") == 200 ? "result" : "message");
    }

    private JSONArray flows(String token, String flowTypeId) throws Exception {
        // When flowTypeId is null no filter parameter is sent at all, which lists every type.
        return (flowTypeId == null ? post("/api/user-asset-flow/list", token) : post("/api/user-asset-flow/list", token, "flowTypeId", flowTypeId))
                .getJSONObject("result").getJSONArray("list");
    }

    private BigDecimal turnover(String token) throws Exception {
        // This reads totalOrderPrice, which the robot test expects to grow by each filled order's
        // amount.
        return post("/api/user-asset-flow/turnoverSysMap", token).getJSONObject("result").getBigDecimal("totalOrderPrice");
    }

    @Test
    void rankingSumsEachUsersSpotAndClassicProfit() throws Exception {
        String a = newUser(newPhone());
        String idA = info(a).getString("id");
        String idB = info(newUser(newPhone())).getString("id");
        // A spot profit row of type 1 for user A.
        jdbc.update("INSERT INTO user_transaction_records (user_id, type, profit) VALUES (?, 1, 3000.0757)", idA);
        // Mixed-record rows: 1000.886 for A and 2000.1589 for B.
        jdbc.update("INSERT INTO mixed_records (user_id, direction, profit) VALUES (?, 1, 1000.886), (?, 1, 2000.1589)", idA, idB);
        // A's total sums both tables: 3000.0757 + 1000.886 = 4000.9617.
        assertEquals(0, ranked(a, idA).getBigDecimal("totleAmount").compareTo(new BigDecimal("4000.9617")));
        // B has only the one mixed row, so its total is 2000.1589.
        assertEquals(0, ranked(a, idB).getBigDecimal("totleAmount").compareTo(new BigDecimal("2000.1589")));
    }

    private JSONObject ranked(String token, String userId) throws Exception {
        JSONObject result = post("/api/user-asset-flow/rankingList", token).getJSONObject("result");
        // A missing result, such as before anyone has profit, is treated as an empty list.
        JSONArray list = result == null ? new JSONArray() : result.getJSONArray("list");
        // This returns null when the user is not ranked, which the robot test's await treats as
        // not ready yet.
        return list.stream().map(JSONObject.class::cast).filter(v -> userId.equals(v.getString("userid"))).findFirst().orElse(null);
    }

}

/*
 * Checks binding exchange api keys to a user per bourse through the currency-mandate endpoints. A
 * key is accepted only after it has a key line in the test exchange file. Bound keys are shown
 * masked and reported by isAuthorization, and removing one unbinds it. Balances are read from the
 * exchange, and a running robot blocks both a platform switch and key removal. Each test makes its
 * own active user with a fresh phone and lists keys with setLine or listKey before binding them.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExchangeKeyTest extends PortalTest {

    @Test
    void listedKeysAreBoundOnEachBourseAndUnlistedOnesRefused() throws Exception {
        String token = activeUser(newPhone());
        for (String bourse : new String[]{"1", "2", "3"}) {
            // Lists key j9a1, j9a2 or j9a3 with secret s9a1 and so on; the secret is not key +
            // "-secret", so bind is used here rather than bindKey.
            setLine("key.j9a" + bourse, "s9a" + bourse);
            // The unlisted key is refused on every bourse, but bourse 3 answers with a longer
            // refusal message than bourses 1 and 2.
            assertEquals("3".equals(bourse) ? "无效API和密码" : "无效API", bind(token, "j9-unlisted", "x", bourse));
            assertEquals("导入成功", bind(token, "j9a" + bourse, "s9a" + bourse, bourse));
        }
        // Binding the same key on the same bourse a second time is refused as a repeat instead of
        // being overwritten.
        assertEquals("该用户已经导入过此币，请勿重复导入", bind(token, "j9a1", "s9a1", "1"));
    }

    @Test
    void boundKeysAreShownMaskedAndChecked() throws Exception {
        // Only listing before the bind matters, so the key can be listed before the user exists.
        setLine("key.j9b-key-2", "j9b-secret-2");
        String token = activeUser(newPhone());
        bind(token, "j9b-key-2", "j9b-secret-2", "2");
        JSONObject detail = post("/api/currency-mandate/detail", token, "bourseId", "2").getJSONObject("result");
        // Masking keeps the first 4 and last 4 characters with a fixed twelve asterisks between
        // them: the 9-character "j9b-key-2" hides one character yet shows 12 stars, just as the
        // 12-character secret does.
        assertEquals("j9b-************ey-2", detail.getString("apikey"));
        assertEquals("j9b-************et-2", detail.getString("secretkey"));
        assertTrue(post("/api/currency-mandate/isAuthorization", token, "currencyId", "2").getBooleanValue("result"));
        // isAuthorization is per bourse: true for bourse 2, where the key is bound, and false for
        // bourse 1.
        assertFalse(post("/api/currency-mandate/isAuthorization", token, "currencyId", "1").getBooleanValue("result"));
        // Asking for the detail of an unbound bourse gives an error message rather than a result.
        assertEquals("未授权", post("/api/currency-mandate/detail", token, "bourseId", "1").getString("message"));
    }

    @Test
    void removedKeysAreUnbound() throws Exception {
        String token = activeUser(newPhone());
        // listKey with no balances lists "j9c" with secret "j9c-secret", which is exactly what
        // bindKey sends.
        bindKey(token, listKey("j9c"), 3);
        assertEquals(200, post("/api/currency-mandate/remove", token, "currencyId", "3").getIntValue("code"));
        assertFalse(post("/api/currency-mandate/isAuthorization", token, "currencyId", "3").getBooleanValue("result"));
    }

    @Test
    void usdtBalanceOfEachBoundKeyIsTheExchangesOwn() throws Exception {
        String token = activeUser(newPhone());
        String[] balances = {"1234.56", "2345.67", "3456.78"};
        for (int bourse = 1; bourse <= 3; bourse++) {
            // Each bourse gets its own key and balance, so bourse 2 must report 2345.67 and not
            // another bourse's figure.
            bindKey(token, listKey("j9d" + bourse, "usdt", balances[bourse - 1]), bourse);
            BigDecimal usdt = post("/api/user-asset/getHuoBiUsdt", token, "currencyId", String.valueOf(bourse)).getBigDecimal("result");
            // compareTo ignores scale, so 1234.560 still matches 1234.56 where equals would not.
            assertEquals(0, usdt.compareTo(new BigDecimal(balances[bourse - 1])));
        }
    }

    @Test
    void runningRobotNeedsBoundKeysAndBlocksPlatformSwitchAndKeyRemoval() throws Exception {
        // The exchange knows the key with 1000 USDT, but it is not bound to the user until after
        // the first enable attempt.
        listKey("j9e", "usdt", "1000");
        String token = activeUser(newPhone());
        deposit(token, "10");
        postJson("/api/user-strategy/setup", token, new JSONObject().fluentPut("tradingOnId", 1).fluentPut("bourseId", 1)
                .fluentPut("firstOrder", 20).fluentPut("isDouble", 0).fluentPut("orderQuantity", 3).fluentPut("stopProfit", 1)
                .fluentPut("profitCallback", 0.2).fluentPut("buyInCallback", 0.2).fluentPut("strategyId", 0)
                .fluentPut("buyInDecline", new JSONArray().fluentAdd(new JSONObject().fluentPut("declineTypeId", 1).fluentPut("decline", 2))));
        // The strategy id comes from the first entry listed for trading-on 1, the one just set up.
        String strategyId = post("/api/trading-on/strategy/list", token, "id", "1").getJSONArray("result").getJSONObject(0).getString("strategyId");
        // Enabling is refused while no key is bound on the strategy's bourse 1.
        assertEquals("请先绑定api", post("/api/user-trading-on/setEnabled", token, "strategyId", strategyId).getString("message"));
        bindKey(token, "j9e", 1);
        assertEquals(200, post("/api/user-trading-on/setEnabled", token, "strategyId", strategyId).getIntValue("code"));
        // While the robot runs, switching to bourse 2 and removing the bourse 1 key are both
        // refused with the same stop-the-robot message.
        assertEquals("请先停止机器人", post("/api/common/changePlatform", token, "bourseId", "2").getString("message"));
        assertEquals("请先停止机器人", post("/api/currency-mandate/remove", token, "currencyId", "1").getString("message"));
        // setEnabled is posted once more for the same strategy after the checks; its answer is not
        // checked.
        post("/api/user-trading-on/setEnabled", token, "strategyId", strategyId);
    }

    /**
     * Returns the result text on code 200 and the message otherwise, so one assertEquals can check
     * either a success or a refusal.
     */
    private String bind(String token, String apiKey, String secretKey, String bourse) throws Exception {
        JSONObject answer = post("/api/currency-mandate/apiAuthorization", token, "apiKey", apiKey, "secretkey", secretKey,
                "currencyId", bourse, "passphrase", "pass9");
        return answer.getString(answer.getIntValue("code") == 200 ? "result" : "message");
    }
}

/*
 * Drives the activation-code endpoints end to end through the shared PortalTest helpers. Each test
 * makes fresh users with newUser, deposit and setPayPassword, buys codes through buy, and reads
 * them back through codes. The tests then check wallet balances, code states, the activated user's
 * expiry and the referrer's reward. Every user is new, so balances and code lists start empty and
 * no test depends on another.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActivationCodeTest extends PortalTest {

    @Test
    void codesAreBoughtWithTheWalletsUsdt() throws Exception {
        String token = payingUser("100");
        // The first code type costs 30, and the later balance checks rely on that: 100 - 2 × 30
        // leaves 40 here, and 50 - 30 leaves 20 in the next test.
        assertEquals(0, post("/api/activation-code/codeTypes", token).getJSONArray("result").getJSONObject(0).getBigDecimal("price").compareTo(new BigDecimal("30")));
        assertEquals("购买成功", buy(token, 1, 2, "112233"));
        assertEquals(0, usdt(token).compareTo(new BigDecimal("40")));
        JSONArray codes = codes(token);
        assertEquals(2, codes.size());
        // A state of 0 marks an unused code; activation turns it to 1 in
        // activatedCodeMakesTheUserActiveForItsDays.
        assertEquals(0, codes.getJSONObject(0).getIntValue("state"));
    }

    @Test
    void purchaseChecksPasswordTypeNumberAndBalance() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        deposit(token, "50");
        // With no pay password set the purchase is refused, even though the 50 deposited would
        // cover one code.
        assertEquals("请设置支付密码", buy(token, 1, 1, "112233"));
        setPayPassword(token, phone, "112233");
        assertEquals("支付密码有误", buy(token, 1, 1, "000000"));
        assertEquals("购买数量有误", buy(token, 1, 0, "112233"));
        assertEquals("激活码类型不存在", buy(token, 9, 1, "112233"));
        // Type 2 costs more than the 50 held, while type 1 at 30 fits, as the next line shows.
        assertEquals("账户余额不足", buy(token, 2, 1, "112233"));
        // The form-encoded buyCode endpoint sells the same way as the JSON buy endpoint that the
        // helper uses.
        assertEquals("购买成功", post("/api/activation-code/buyCode", token, "codeTypeId", "1", "num", "1", "payPassword", "112233").getString("result"));
        assertEquals(0, usdt(token).compareTo(new BigDecimal("20")));
    }

    @Test
    void activatedCodeMakesTheUserActiveForItsDays() throws Exception {
        String token = payingUser("90");
        buy(token, 2, 1, "112233");
        // Buying a code is not enough: the currency mandate check keeps refusing until the code is
        // activated.
        assertEquals("未购买激活码", post("/api/currency-mandate/isAuthorization", token, "currencyId", "1").getString("message"));
        String code = codes(token).getJSONObject(0).getString("code");
        assertEquals("激活码不存在", post("/api/activation-code/active", token, "code", "NOPE0000").getString("message"));
        assertEquals("激活成功", post("/api/activation-code/active", token, "code", code).getString("result"));
        JSONObject user = post("/api/user/info", token).getJSONObject("result");
        assertEquals(1, user.getIntValue("isActive"));
        // One minute is added before the whole-day division so that the milliseconds passed since
        // activation do not drop the result to 89; for example, 90 days less 2 s plus 60 s still
        // floors to 90.
        long days = (user.getDate("expireTime").getTime() - System.currentTimeMillis() + 60000) / 86400000L;
        assertEquals(90, days);
        assertEquals(1, codes(token).getJSONObject(0).getIntValue("state"));
        // A code can be activated once; a second attempt is refused.
        assertEquals("激活码已使用", post("/api/activation-code/active", token, "code", code).getString("message"));
        assertEquals(200, post("/api/currency-mandate/isAuthorization", token, "currencyId", "1").getIntValue("code"));
    }

    @Test
    void listShowsOnlyMyCodesNewestFirstByPage() throws Exception {
        String token = payingUser("100");
        buy(token, 1, 1, "112233");
        buy(token, 1, 2, "112233");
        String other = payingUser("30");
        buy(other, 1, 1, "112233");
        JSONObject page = post("/api/activation-code/list", token, "pageNum", "1", "pageSize", "2").getJSONObject("result");
        // totalSize counts only this user's three codes; the other user's code is left out.
        assertEquals(3, page.getIntValue("totalSize"));
        JSONArray list = page.getJSONArray("list");
        assertEquals(2, list.size());
        // Newest first is checked through descending ids.
        assertTrue(list.getJSONObject(0).getLongValue("id") > list.getJSONObject(1).getLongValue("id"));
        assertEquals(1, codes(other).size());
    }

    @Test
    void purchasePaysTheActiveReferrer() throws Exception {
        String referrer = activeUser(newPhone());
        String invitation = post("/api/user/info", referrer).getJSONObject("result").getString("invitationCode");
        String phone = newPhone();
        String token = newUser(phone, invitation);
        deposit(token, "30");
        setPayPassword(token, phone, "112233");
        buy(token, 1, 1, "112233");
        JSONArray awards = post("/api/user-asset-flow/list", referrer, "flowTypeId", "5").getJSONObject("result").getJSONArray("list");
        // The referrer's first reward entry (flow type 5) is 3 for the one 30-USDT code that the
        // invited user bought.
        assertEquals(0, awards.getJSONObject(0).getBigDecimal("amount").compareTo(new BigDecimal("3")));
    }

    @Test
    void theRootUserWithNoReferrerBuysCodes() throws Exception {
        String root = post("/user/login", null, "username", "admin", "password", "admin123").getJSONObject("result").getString("token");
        String phone = newPhone();
        post("/api/common/sendSms", root, "type", "2", "phone", phone);
        // The SMS code sent to the phone is read back from Redis under the phone number, so the
        // root account can bind a phone and then set a pay password, which the helper sets
        // together with that phone.
        post("/api/user/bindUserPhone", root, "checkCode", redisUtils.get(phone), "phone", phone);
        deposit(root, "30");
        setPayPassword(root, phone, "112233");
        assertEquals("购买成功", buy(root, 1, 1, "112233"));
    }

    private String payingUser(String usdt) throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        deposit(token, usdt);
        setPayPassword(token, phone, "112233");
        return token;
    }

    private String buy(String token, int codeTypeId, int num, String payPassword) throws Exception {
        JSONObject answer = postJson("/api/activation-code/buy", token, new JSONObject().fluentPut("codeTypeId", codeTypeId)
                .fluentPut("num", num).fluentPut("payPassword", payPassword));
        // Returns the result text on a 200 answer and the error message otherwise, so success and
        // failure texts are compared with one assertEquals.
        return answer.getString(answer.getIntValue("code") == 200 ? "result" : "message");
    }

    private JSONArray codes(String token) throws Exception {
        // No paging arguments are sent, so only the page the endpoint returns by default is read.
        return post("/api/activation-code/list", token).getJSONObject("result").getJSONArray("list");
    }
}

package com.portal;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Users who pass the guards as a user does: a deposit, a bought and activated code, bound exchange keys. */
abstract class TraderTest extends PortalTest {

    /** Lists an api key with its starting balances (asset, amount, ...) on the exchanges. */
    protected static void listKey(String key, String... balances) throws Exception {
        for (int i = 0; i < balances.length; i += 2) {
            setLine("balance." + key + "." + balances[i], balances[i + 1]);
        }
        setLine("key." + key, key + "-secret");
    }

    /** A new user invited by the given code, logged in: the token. */
    protected String register(String phone, String invitationCode) throws Exception {
        post("/api/common/sendBack", null, "phone", phone);
        post("/userRegister/register", null, "username", phone, "password", "pass1234", "nickname", "n" + phone.substring(7),
                "invitationCode", invitationCode, "code", redisUtils.get(phone));
        return post("/user/login", null, "username", phone, "password", "pass1234").getJSONObject("result").getString("token");
    }

    /** A new active user invited by the given code, with the listed key bound on each bourse given. */
    protected String activeUser(String phone, String invitationCode, String key, Integer... bourses) throws Exception {
        String token = register(phone, invitationCode);
        String addr = post("/api/user-asset/info", token).getJSONObject("result").getString("usdtAddr");
        Map<String, Object> deposit = new HashMap<>();
        deposit.put("to", addr);
        deposit.put("value", 100);
        deposit.put("tx_hash", "tx" + phone);
        postJson("/api/user-asset/buyCoin", null, deposit);
        post("/api/common/sendSms", token, "type", "1");
        post("/api/user/changePayPassword", token, "checkCode", redisUtils.get(phone), "payPassword", "123456");
        Map<String, Object> buy = new HashMap<>();
        buy.put("codeTypeId", 1);
        buy.put("num", 1);
        buy.put("payPassword", "123456");
        postJson("/api/activation-code/buy", token, buy);
        String code = post("/api/activation-code/list", token, "pageNum", "1", "pageSize", "1")
                .getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("code");
        post("/api/activation-code/active", token, "code", code);
        for (Integer bourse : bourses) {
            JSONObject bound = post("/api/currency-mandate/apiAuthorization", token, "apiKey", key, "secretkey", key + "-secret",
                    "currencyId", bourse.toString(), "passphrase", "pass");
            if (bound.getIntValue("code") != 200) {
                throw new IllegalStateException(bound.toJSONString());
            }
        }
        return token;
    }

    protected JSONObject info(String token) throws Exception {
        return post("/api/user/info", token).getJSONObject("result");
    }
}

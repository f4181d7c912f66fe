package com.portal;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/** Users who trade: an active activation code and api keys of their own, bound as a user binds them. */
abstract class TradingTest extends PortalTest {

    /** A new user with 500 USDT deposited, an activated code and a key per bourse ("key" + bourse id, 5000 USDT each). */
    protected String activeUser(String key, long... bourses) throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        String address = post("/api/user-asset/info", token).getJSONObject("result").getString("usdtAddr");
        ok(postJson("/api/user-asset/buyCoin", null, JSONObject.parseObject("{\"to\":\"" + address + "\",\"value\":500,\"tx_hash\":\"t" + phone + "\"}")));
        ok(post("/api/common/sendSms", token, "type", "1"));
        ok(post("/api/user/changePayPassword", token, "checkCode", redisUtils.get(phone), "payPassword", "246810"));
        ok(postJson("/api/activation-code/buy", token, JSONObject.parseObject("{\"codeTypeId\":1,\"num\":1,\"payPassword\":\"246810\"}")));
        String code = post("/api/activation-code/list", token, "pageNum", "1", "pageSize", "1")
                .getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("code");
        ok(post("/api/activation-code/active", token, "code", code));
        for (long bourse : bourses) {
            setLine("balance." + key + bourse + ".usdt", "5000");
            setLine("key." + key + bourse, "s" + key);
            ok(post("/api/currency-mandate/apiAuthorization", token, "apiKey", key + bourse, "secretkey", "s" + key,
                    "currencyId", String.valueOf(bourse), "passphrase", "p"));
        }
        return token;
    }

    protected static JSONObject ok(JSONObject answer) {
        assertEquals(200, answer.getIntValue("code"), answer.toJSONString());
        return answer;
    }

    /** Waits (at most 40 s, the tasks run every 5 s) until the condition holds. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(300);
        }
    }
}

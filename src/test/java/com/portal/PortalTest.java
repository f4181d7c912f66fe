package com.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.common.utils.RedisUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The whole program on the real MariaDB, Redis and RabbitMQ and the stand-ins, driven through
 * its endpoints the way a client does.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class PortalTest {

    protected static final Path EXCHANGE_FILE = Paths.get("target/test-exchange.properties");
    private static final AtomicLong PHONES = new AtomicLong(13000000000L + System.currentTimeMillis() % 100000000L);

    static {
        try {
            Files.copy(Paths.get("stubs/exchange.properties"), EXCHANGE_FILE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected RedisUtils redisUtils;

    private static boolean flushed;

    @Autowired
    private void flushRedisOnce(StringRedisTemplate template) {
        if (!flushed) {
            template.getConnectionFactory().getConnection().flushDb();
            flushed = true;
        }
    }

    /** Posts form parameters (name, value, name, value, ...) with the login token, if any. */
    protected JSONObject post(String path, String token, String... params) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(path);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return send(request, token);
    }

    /** Posts a JSON body with the login token, if any. */
    protected JSONObject postJson(String path, String token, Object body) throws Exception {
        return send(MockMvcRequestBuilders.post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)), token);
    }

    private JSONObject send(MockHttpServletRequestBuilder request, String token) throws Exception {
        if (token != null) {
            request.header("token", token);
        }
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** A phone number no user has yet. */
    protected static String newPhone() {
        return String.valueOf(PHONES.incrementAndGet());
    }

    /** Registers a new user under the root invitation code with password "pass1234" and logs in: the token. */
    protected String newUser(String phone) throws Exception {
        return newUser(phone, "V1uGshUN");
    }

    /** Registers a new user under the given invitation code with password "pass1234" and logs in: the token. */
    protected String newUser(String phone, String invitationCode) throws Exception {
        post("/api/common/sendBack", null, "phone", phone);
        JSONObject registered = post("/userRegister/register", null, "username", phone, "password", "pass1234",
                "nickname", "n" + phone.substring(7), "invitationCode", invitationCode, "code", redisUtils.get(phone));
        if (registered.getIntValue("code") != 200) {
            throw new IllegalStateException(registered.toJSONString());
        }
        return post("/user/login", null, "username", phone, "password", "pass1234").getJSONObject("result").getString("token");
    }

    /** Sets the payment password with a verification code sent to the user's phone. */
    protected void setPayPassword(String token, String phone, String payPassword) throws Exception {
        ok(post("/api/common/sendSms", token, "type", "1"));
        ok(post("/api/user/changePayPassword", token, "checkCode", redisUtils.get(phone), "payPassword", payPassword));
    }

    /** Credits USDT to the user's deposit address, as the deposit gateway's callback does. */
    protected JSONObject deposit(String token, String amount) throws Exception {
        String address = ok(post("/api/user-asset/info", token)).getJSONObject("result").getString("usdtAddr");
        return ok(postJson("/api/user-asset/buyCoin", null, new JSONObject().fluentPut("to", address)
                .fluentPut("value", amount).fluentPut("tx_hash", UUID.randomUUID().toString())));
    }

    /** A new user under the root invitation code who deposited 30 USDT, bought a month code and activated it. */
    protected String activeUser(String phone) throws Exception {
        return activeUser(phone, "V1uGshUN", "30");
    }

    /** A new user under the given invitation code who deposited the USDT given, bought a month code with payment password 112233 and activated it. */
    protected String activeUser(String phone, String invitationCode, String deposit) throws Exception {
        String token = newUser(phone, invitationCode);
        deposit(token, deposit);
        setPayPassword(token, phone, "112233");
        ok(postJson("/api/activation-code/buy", token, new JSONObject().fluentPut("codeTypeId", 1).fluentPut("num", 1).fluentPut("payPassword", "112233")));
        String code = ok(post("/api/activation-code/list", token)).getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("code");
        ok(post("/api/activation-code/active", token, "code", code));
        return token;
    }

    /** Lists an api key, with the secret key + "-secret", and its starting balances (asset, amount, ...) in the test exchange file: the key. */
    protected static String listKey(String key, String... balances) throws IOException {
        for (int i = 0; i < balances.length; i += 2) {
            setLine("balance." + key + "." + balances[i], balances[i + 1]);
        }
        setLine("key." + key, key + "-secret");
        return key;
    }

    /** Binds a listed key for the user on the bourse given. */
    protected void bindKey(String token, String key, int bourse) throws Exception {
        ok(post("/api/currency-mandate/apiAuthorization", token, "apiKey", key, "secretkey", key + "-secret",
                "currencyId", String.valueOf(bourse), "passphrase", "pass"));
    }

    /** The user's profile. */
    protected JSONObject info(String token) throws Exception {
        return ok(post("/api/user/info", token)).getJSONObject("result");
    }

    /** The USDT in the user's wallet on the platform. */
    protected BigDecimal usdt(String token) throws Exception {
        return post("/api/user-asset/info", token).getJSONObject("result").getBigDecimal("usdt");
    }

    /** Asserts that the answer is a success: the answer. */
    protected static JSONObject ok(JSONObject answer) {
        assertEquals(200, answer.getIntValue("code"), answer.toJSONString());
        return answer;
    }

    /** Reads again until the answer is done, failing after the seconds given (the tasks run every 5 s): the last answer. */
    protected static <T> T await(String what, int seconds, Callable<T> read, Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        T last = read.call();
        while (!done.test(last)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " did not come: " + last);
            }
            Thread.sleep(300);
            last = read.call();
        }
        return last;
    }

    /**
     * Sets a line of the test exchange file, which the in-memory exchange reads again: a price
     * ("price.btcusdt"), a key ("key.k1") or its starting balance ("balance.k1.usdt", set before the key).
     */
    protected static synchronized void setLine(String name, String value) throws IOException {
        String text = new String(Files.readAllBytes(EXCHANGE_FILE), StandardCharsets.UTF_8);
        String line = name + "=" + value;
        Matcher m = Pattern.compile("^" + Pattern.quote(name) + "=.*$", Pattern.MULTILINE).matcher(text);
        text = m.find() ? m.replaceAll(Matcher.quoteReplacement(line)) : text + "\n" + line + "\n";
        Files.write(EXCHANGE_FILE, text.getBytes(StandardCharsets.UTF_8));
        stamp = Math.max(System.currentTimeMillis(), stamp + 1000);
        EXCHANGE_FILE.toFile().setLastModified(stamp);
    }

    private static long stamp;
}

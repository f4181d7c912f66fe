/*
 * Exercises the account endpoints end to end through PortalTest's request helpers. It covers
 * registration, login and logout, password and payment-password changes, phone, email and Google
 * binding, nickname, avatar upload, quota, share link and platform switch. Every test begins with
 * a fresh phone number from newPhone, usually registered through newUser to get a token.
 * Verification codes are read straight from Redis under the phone or email they were sent to, so
 * no real message is needed. Answers are checked by their code, message or result fields.
 */
package com.portal;

import com.alibaba.fastjson.JSONObject;
import com.portal.service.UserAssetService;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccountTest extends PortalTest {

    @Autowired
    private UserAssetService assetService;

    /**
     * uploadPath and uploadUrl come from configuration; the avatar test maps a returned URL back
     * to a file on disk with them.
     */
    @Value("${upload.path}")
    private String uploadPath;

    @Value("${upload.url}")
    private String uploadUrl;

    @Test
    void registerLogInAndViewTheProfile() throws Exception {
        String phone = newPhone();
        JSONObject user = post("/api/user/info", newUser(phone)).getJSONObject("result");
        assertEquals(1, user.getIntValue("referrer"));
        assertNotNull(assetService.getById(user.getLong("id")).getUsdtAddr());
        assertEquals(phone, user.getString("username"));
        assertEquals("V2", user.getString("levelName"));
        assertEquals(0, user.getIntValue("isActive"));
        assertEquals(8, user.getString("invitationCode").length());
    }

    @Test
    void registrationChecksInvitationCodeVerificationCodeAndNames() throws Exception {
        String phone = newPhone();
        post("/api/common/sendBack", null, "phone", phone);
        String code = redisUtils.get(phone);
        assertEquals("邀请码无效", register(phone, "r" + phone, "NOPE0000", code));
        assertEquals("您输入的验证码有误", register(phone, "r" + phone, "V1uGshUN", "1"));
        assertEquals("注册成功", register(phone, "r" + phone, "V1uGshUN", code));
        assertEquals("该账号已注册", register(phone, "x" + phone, "V1uGshUN", code));
        String other = newPhone();
        post("/api/common/sendBack", null, "phone", other);
        assertEquals("昵称已被使用，请重新填写", register(other, "r" + phone, "V1uGshUN", redisUtils.get(other)));
    }

    @Test
    void verificationCodesAreKeptUnderThePhoneOrEmail() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        post("/api/common/sendSms", token, "type", "2", "phone", phone + "@example.com");
        assertTrue(redisUtils.get(phone + "@example.com").matches("\\d{6}"));
        // The phone key is deleted first so the type 1 check can only pass on a newly stored code.
        redisUtils.del(phone);
        post("/api/common/sendSms", token, "type", "1");
        assertTrue(redisUtils.get(phone).matches("\\d{6}"));
        assertEquals("请输入手机号", post("/api/common/sendSms", token, "type", "2").getString("message"));
        // Without a type, the error message names the missing 'type' parameter.
        assertTrue(post("/api/common/sendSms", token).getString("message").contains("'type'"));
    }

    @Test
    void logInAndOutThenAStaleOrMissingTokenIsRefused() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        assertEquals("密码错误", post("/user/login", null, "username", phone, "password", "wrong").getString("message"));
        assertEquals("请输入用户名", post("/user/login", null, "username", "", "password", "x").getString("message"));
        assertEquals(200, post("/user/logingOut", token).getIntValue("code"));
        assertEquals(401, post("/api/user/info", token).getIntValue("code"));
        assertEquals(401, post("/api/user/info", null).getIntValue("code"));
    }

    @Test
    void forgottenPasswordIsResetAfterACodeToThePhone() throws Exception {
        String phone = newPhone();
        newUser(phone);
        post("/api/common/sendBack", null, "phone", phone);
        JSONObject form = new JSONObject().fluentPut("username", phone).fluentPut("phone", phone).fluentPut("password", "new5678");
        assertEquals("验证码有误", postJson("/api/user/forgetPassword", null, form.fluentPut("code", "1")).getString("message"));
        assertEquals(200, postJson("/api/user/forgetPassword", null, form.fluentPut("code", redisUtils.get(phone))).getIntValue("code"));
        assertEquals(200, post("/user/login", null, "username", phone, "password", "new5678").getIntValue("code"));
        assertEquals("验证码有误", postJson("/api/user/forgetPassword", null, form).getString("message"));
        assertEquals("用户名不存在", postJson("/api/user/forgetPassword", null, form.fluentPut("username", "nobody")).getString("message"));
    }

    @Test
    void loginPasswordChangesWithTheCode() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        post("/api/common/sendSms", token, "type", "1");
        assertEquals("验证码有误", post("/api/user/changePassword", token, "checkCode", "1", "password", "pass5678").getString("message"));
        assertEquals(200, post("/api/user/changePassword", token, "checkCode", redisUtils.get(phone), "password", "pass5678").getIntValue("code"));
        assertEquals("密码错误", post("/user/login", null, "username", phone, "password", "pass1234").getString("message"));
        assertEquals(200, post("/user/login", null, "username", phone, "password", "pass5678").getIntValue("code"));
    }

    @Test
    void paymentPasswordSetIsTheOneAWithdrawalChecks() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        deposit(token, "50");
        post("/api/common/sendSms", token, "type", "1");
        String code = redisUtils.get(phone);
        assertEquals("请输入支付密码", post("/api/user/changePayPassword", token, "checkCode", code, "payPassword", "").getString("message"));
        assertEquals(200, post("/api/user/changePayPassword", token, "checkCode", code, "payPassword", "246810").getIntValue("code"));
        assertEquals("验证码有误", post("/api/user/changePayPassword", token, "checkCode", code, "payPassword", "135790").getString("message"));
        post("/api/common/sendSms", token, "type", "1");
        code = redisUtils.get(phone);
        assertEquals("支付密码有误", post("/api/user-asset/extractCoin", token, "password", "135790", "code", code,
                "amount", "20", "usdtAddr", "TJ9dest").getString("message"));
        assertEquals(200, post("/api/user-asset/extractCoin", token, "password", "246810", "code", code,
                "amount", "20", "usdtAddr", "TJ9dest").getIntValue("code"));
    }

    @Test
    void phoneAndEmailAreBoundAndUnboundWithTheirCodes() throws Exception {
        String token = newUser(newPhone());
        String email = "b" + newPhone() + "@example.com";
        post("/api/common/sendSms", token, "type", "2", "phone", email);
        assertEquals("您输入的验证码有误", post("/api/user/bindUserPhone", token, "checkCode", "1", "phone", email).getString("message"));
        post("/api/user/bindUserPhone", token, "checkCode", redisUtils.get(email), "phone", email);
        assertEquals(1, post("/api/common/isBindEmailOrGoogle", token).getJSONObject("result").getIntValue("email"));
        String phone = newPhone();
        post("/api/common/sendSms", token, "type", "2", "phone", phone);
        post("/api/user/bindUserPhone", token, "checkCode", redisUtils.get(phone), "phone", phone);
        assertEquals(phone, post("/api/user/info", token).getJSONObject("result").getString("phone"));
        post("/api/common/sendSms", token, "type", "2", "phone", email);
        assertEquals(200, post("/api/user/unbindPhoneOrEmail", token, "checkCode", redisUtils.get(email), "phone", email).getIntValue("code"));
        assertEquals(0, post("/api/common/isBindEmailOrGoogle", token).getJSONObject("result").getIntValue("email"));
    }

    @Test
    void googleSecretIsBoundAndItsCurrentCodePasses() throws Exception {
        String token = newUser(newPhone());
        assertEquals("邮箱未绑定", post("/api/google/emailCode", token, "secretKey", "JBFHX9CSUMMI2IFV", "code", "1").getString("message"));
        String email = "g" + newPhone() + "@example.com";
        post("/api/common/sendSms", token, "type", "2", "phone", email);
        post("/api/user/bindUserPhone", token, "checkCode", redisUtils.get(email), "phone", email);
        String secret = post("/api/google/getSecret", token).getJSONObject("result").getString("secretKey");
        post("/api/common/sendSms", token, "type", "1");
        assertEquals("邮箱验证码有误", post("/api/google/emailCode", token, "secretKey", secret, "code", "1").getString("message"));
        assertEquals(200, post("/api/google/emailCode", token, "secretKey", secret, "code", redisUtils.get(email)).getIntValue("code"));
        assertEquals(1, post("/api/common/isBindEmailOrGoogle", token).getJSONObject("result").getIntValue("google"));
        int totp = new GoogleAuthenticator().getTotpPassword(secret);
        assertEquals(200, post("/api/google/googleCode", token, "secretKey", secret, "code", String.valueOf(totp)).getIntValue("code"));
        // (totp + 500000) % 1000000 always differs from totp and stays below one million; for
        // example, 123456 becomes 623456.
        assertEquals("验证码有误", post("/api/google/googleCode", token, "secretKey", secret, "code", String.valueOf((totp + 500000) % 1000000)).getString("message"));
    }

    @Test
    void nicknameIsChanged() throws Exception {
        String token = newUser(newPhone());
        assertEquals("请输入昵称", post("/api/user/changeUserNickname", token, "nickName", "").getString("message"));
        post("/api/user/changeUserNickname", token, "nickName", "nick9");
        assertEquals("nick9", post("/api/user/info", token).getJSONObject("result").getString("nickname"));
    }

    @Test
    void uploadedAvatarIsStoredAndSet() throws Exception {
        String token = newUser(newPhone());
        // Five arbitrary bytes are enough, because the checks only compare the stored length with
        // them.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 9};
        JSONObject answer = JSONObject.parseObject(mvc.perform(MockMvcRequestBuilders.multipart("/api/upload/avatarApp")
                .file(new MockMultipartFile("image", "face.png", "image/png", image)).header("token", token))
                .andReturn().getResponse().getContentAsString());
        String url = answer.getJSONObject("result").getString("url");
        assertTrue(url.startsWith(uploadUrl));
        // The part of the URL after uploadUrl is the file's path under uploadPath.
        assertEquals(5, Files.readAllBytes(Paths.get(uploadPath, url.substring(uploadUrl.length()))).length);
        assertEquals("头像地址为空", post("/api/upload/avatar", token, "imageUrl", "").getString("message"));
        post("/api/upload/avatar", token, "imageUrl", url);
        assertEquals(url, post("/api/user/info", token).getJSONObject("result").getString("avatar"));
        // changeUserHeader takes a part named file rather than image and must store a new file
        // with a URL different from the first.
        ok(JSONObject.parseObject(mvc.perform(MockMvcRequestBuilders.multipart("/api/user/changeUserHeader")
                .file(new MockMultipartFile("file", "face.png", "image/png", image)).header("token", token))
                .andReturn().getResponse().getContentAsString()));
        String changed = post("/api/user/info", token).getJSONObject("result").getString("avatar");
        assertTrue(changed.startsWith(uploadUrl) && !changed.equals(url), changed);
        // The new avatar is served back under /upload/ with the same five bytes.
        assertEquals(5, mvc.perform(MockMvcRequestBuilders.get("/upload/" + changed.substring(uploadUrl.length())))
                .andReturn().getResponse().getContentAsByteArray().length);
    }

    @Test
    void quotaIsSet() throws Exception {
        String token = newUser(newPhone());
        post("/api/user/updateQuota", token, "quota", "150.5");
        // compareTo is used rather than equals because BigDecimal equals also compares scale, so
        // 150.5 and 150.50 would differ.
        assertEquals(0, post("/api/user/info", token).getJSONObject("result").getBigDecimal("quota").compareTo(new BigDecimal("150.5")));
    }

    @Test
    void shareLinkCarriesTheInvitationCode() throws Exception {
        String token = newUser(newPhone());
        String invitation = post("/api/user/info", token).getJSONObject("result").getString("invitationCode");
        // The link must end with '=' followed by the user's invitation code.
        assertTrue(post("/api/user/getShareUrl", token).getString("result").endsWith("=" + invitation));
    }

    @Test
    void platformIsSwitched() throws Exception {
        String phone = newPhone();
        String token = newUser(phone);
        // The switch is persisted: the next login answers with bourseId 3.
        assertEquals(200, post("/api/common/changePlatform", token, "bourseId", "3").getIntValue("code"));
        assertEquals(3, post("/user/login", null, "username", phone, "password", "pass1234").getJSONObject("result").getIntValue("bourseId"));
    }

    /**
     * Registers without a token and returns the result text on code 200, otherwise the error
     * message, so each case compares a single string.
     */
    private String register(String phone, String nickname, String invitationCode, String code) throws Exception {
        JSONObject answer = post("/userRegister/register", null, "username", phone, "password", "pass1234", "nickname", nickname,
                "invitationCode", invitationCode, "code", code);
        return answer.getString(answer.getIntValue("code") == 200 ? "result" : "message");
    }
}

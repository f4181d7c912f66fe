/*
 * Sets up two-factor codes for a user in three steps. getSecret creates a fresh random secret and
 * QR barcode without storing them. binding saves a secret only after the user's email code held in
 * Redis matches. verifyGoogleCode checks a code against the stored secret at the current time.
 */
package com.portal.service.impl;

import com.common.result.CommonResult;
import com.common.utils.RedisUtils;
import com.core.google.GoogleAuthenticator;
import com.core.pojo.User;
import com.core.response.GoogleCodeResponse;
import com.portal.form.GoogleForm;
import com.portal.service.GoogleCodeService;
import com.portal.service.UserService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 谷歌验证码接口实现类
 * </p>
 */
@Service
public class GoogleCodeServiceImpl implements GoogleCodeService {

    @Autowired
    private UserService userService;
    @Autowired
    private RedisUtils redisUtils;

    /**
     * The key is generated anew on every call and is not persisted; it takes effect only once it
     * is submitted back through binding.
     */
    @Override
    public GoogleCodeResponse getSecret(Long userId) {
        GoogleCodeResponse response = new GoogleCodeResponse();
        User user = userService.getById(userId);
        String secretKey = GoogleAuthenticator.getRandomSecretKey();
        String barCode = GoogleAuthenticator.getGoogleAuthenticatorBarCode(secretKey,user.getUsername(),"博士机器人");
        response.setSecretKey(secretKey);
        response.setSecretQrCode(barCode);
        return response;
    }

    @Override
    public Boolean verifyGoogleCode(Long code,Long userId) {
        User user = userService.getById(userId);
        return GoogleAuthenticator.check_code(user.getSecretKey(), code, System.currentTimeMillis());
    }

    @Override
    public CommonResult binding(GoogleForm form,Long userId) {
        User user = userService.getById(userId);
        if(user == null || StringUtils.isEmpty(user.getEmail())){
            return CommonResult.error("邮箱未绑定");
        }
        // The email address is the Redis key for the pending verification code, so a user with no
        // email is rejected before the lookup.
        String code = redisUtils.get(user.getEmail());
        if(code == null || !code.equals(form.getCode().toString())){
            return CommonResult.error("邮箱验证码有误");
        }
        user.setSecretKey(form.getSecretKey());
        userService.updateById(user);
        // Deleting the code after a successful bind makes it single-use.
        redisUtils.del(user.getEmail());
        return CommonResult.success();
    }
}

/*
 * Handles Google Authenticator setup for logged-in users and verifies a submitted code. getSecret
 * and binding delegate to GoogleCodeService with the injected user id. googleCode checks the code
 * in the controller against the secret key carried in the form.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.google.GoogleAuthenticator;
import com.core.response.GoogleCodeResponse;
import com.portal.annotation.LoginUser;
import com.portal.form.GoogleForm;
import com.portal.service.GoogleCodeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "谷歌验证码")
@RestController
@RequestMapping("/api/google")
public class GoogleCodeController {

    @Autowired
    private GoogleCodeService codeService;

    @ApiOperation("获取谷歌秘钥")
    @PostMapping("/getSecret")
    public CommonResult<GoogleCodeResponse> getSecret(@LoginUser Long userId) {
        // The service builds the secret response for the injected user, and it is always wrapped
        // as success.
        return CommonResult.success(codeService.getSecret(userId));
    }

    @ApiOperation("邮箱验证")
    @PostMapping("/emailCode")
    public CommonResult binding(GoogleForm form, @LoginUser Long userId) {
        // The email-verification step returns the service's own CommonResult, so its success or
        // error text comes from GoogleCodeService.
        return codeService.binding(form, userId);
    }

    @ApiOperation("谷歌验证")
    @PostMapping("/googleCode")
    public CommonResult googleCode(GoogleForm form) {
        // check_code is given the current server time in milliseconds, so the result depends on
        // the server clock. The secret comes from the form, not from stored user data.
        if (GoogleAuthenticator.check_code(form.getSecretKey(), form.getCode(), System.currentTimeMillis())) {
            return CommonResult.success();
        }
        // Any false result from check_code, whatever the cause, gives this one error message.
        return CommonResult.error("验证码有误");
    }
}

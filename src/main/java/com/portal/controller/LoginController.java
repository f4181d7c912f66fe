/*
 * Provides login, logout and a once-per-day settlement endpoint under /user. Login and logout hand
 * the credentials and the servlet request to UserService. closeAccount first asks
 * UserAssetFlowMapper how many settlements exist for today, and calls UserService.closeAccount
 * only when that count is zero.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.mapper.UserAssetFlowMapper;
import com.portal.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "登录/注册")
@RestController
@RequestMapping("/user")
public class LoginController {
    @Autowired
    private UserService userService;

    /**
     * Used only by the settlement guard to count today's settlement records.
     */
    @Autowired
    private UserAssetFlowMapper flowMapper;


    // 登录
    @ApiOperation("登录")
    @PostMapping("/login")
    public CommonResult<?> login(@ApiParam(value = "用户名", required = true) @RequestParam("username") String username,
                                 @ApiParam(value = "密码", required = true) @RequestParam("password") String password,
                                 HttpServletRequest request) {
        // The servlet request is passed along so the service can read request details during
        // login.
        return userService.login(username, password, request);
    }


    // 退出登录
    @ApiOperation("退出登录")
    @PostMapping("/logingOut")
    public CommonResult logingOut(HttpServletRequest request) {
        // Logout needs only the request; no user id or token parameter is bound here.
        return userService.logingOut(request);
    }


    // 每日结算，当天已结算过则拒绝
    @PostMapping("/closeAccount")
    public CommonResult closeAccount() {
        Integer sum = flowMapper.getTodayClose();
        // Any positive count, such as 1, rejects the call, and only 0 lets settlement proceed. A
        // second call on the same day therefore gets this error.
        if (sum > 0) {
            return CommonResult.error("今日已结算，请勿重复结算");
        }
        // Runs only after the guard passes; closeAccount's own outcome is not inspected, and
        // success is returned afterwards.
        userService.closeAccount();
        return CommonResult.success();
    }



}

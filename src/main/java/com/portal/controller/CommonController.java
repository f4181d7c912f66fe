/*
 * Serves shared account endpoints: sending verification SMS, system config, app version, agreement
 * text, switching a user's exchange and reporting email and Google binding. Most calls go straight
 * to a service. changePlatform does its own checks: it refuses to switch while any of the user's
 * trading-on records is running or still holds a position. Otherwise it updates the user's
 * exchange id and records the switch in the user errors table.
 */
package com.portal.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.result.CommonResult;
import com.core.pojo.SysConfig;
import com.core.pojo.User;
import com.core.pojo.UserErrors;
import com.core.pojo.UserTradingOn;
import com.core.query.QueryLambda;
import com.core.response.AgreementResponse;
import com.core.response.BindResponse;
import com.core.response.VersionResponse;
import com.portal.annotation.LoginUser;
import com.portal.service.AgreementService;
import com.portal.service.CommonService;
import com.portal.service.SysConfigService;
import com.portal.service.UserErrorsService;
import com.portal.service.UserService;
import com.portal.service.UserTradingOnService;
import com.portal.service.VersionService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公共接口
 */
@Api(tags = "公共接口")
@RestController
@RequestMapping("/api/common")
public class CommonController {
    @Autowired
    private CommonService commonService;
    @Autowired
    private SysConfigService configService;
    @Autowired
    private VersionService versionService;
    @Autowired
    private AgreementService agreementService;
    @Autowired
    private UserService userService;
    @Autowired
    private UserTradingOnService userTradingOnService;
    @Autowired
    private UserErrorsService userErrorsService;

    @ApiOperation(value = "修改密码/修改手机号/修改|设置支付密码/提币/充币获取验证码")
    @PostMapping("/sendSms")
    public CommonResult sendSms(@ApiParam(value = "类型：1.修改密码/修改手机号/修改|设置支付密码/提币/充币 2.绑定手机号/邮箱", required = true) @RequestParam("type") Integer type,
                                @ApiParam("手机号") @RequestParam(value = "phone", required = false) String phone, @LoginUser Long userId) {
        // phone is optional and is passed on as null when absent. type selects the message purpose
        // listed in the parameter description.
        return commonService.sendSms(userId, type, phone);
    }

    @ApiOperation(value = "找回密码获取验证码")
    @PostMapping("/sendBack")
    public CommonResult sendBack(@ApiParam(value = "手机号", required = true) @RequestParam("phone") String phone) {
        // No user id exists on this path, which WebConfig leaves outside the login interceptor.
        // The service therefore gets null, type 2 and only the phone number.
        return commonService.sendSms(null, 2, phone);
    }


    @ApiOperation(value = "获取系统参数", response = SysConfig.class)
    @PostMapping("/sysConfig")
    public CommonResult sysConfig() {
        // A null wrapper selects from the whole config table. MyBatis-Plus getOne throws when more
        // than one row matches, so the table is expected to hold a single row.
        return CommonResult.success(configService.getOne(null));
    }

    @ApiOperation(value = "获取系统版本")
    @PostMapping("/sysVersion")
    public CommonResult<VersionResponse> sysVersion(@ApiParam(value = "平台类型 1：安卓，2：IOS", required = true) @RequestParam("deviceType") Integer deviceType) {
        return CommonResult.success(versionService.sysVersion(deviceType));
    }

    @ApiOperation("获取平台协议")
    @PostMapping("/getAgreement")
    public CommonResult<AgreementResponse> getAgreement(@ApiParam(value = "类型：1.注册协议 2.关于我们 3.联系我们", required = true) @RequestParam("type") Integer type) {
        return CommonResult.success(agreementService.getAgreement(type));
    }

    @ApiOperation("切换平台")
    @PostMapping("/changePlatform")
    public CommonResult changePlatform(@ApiParam(value = "交易所id", required = true) @RequestParam("bourseId") Long bourseId, @LoginUser Long userId) {
        LambdaQueryWrapper<UserTradingOn> lambda = QueryLambda.getLambda();
        lambda.eq(UserTradingOn::getUserId, userId);
        List<UserTradingOn> list = userTradingOnService.list(lambda);
        // Every trading-on row of the user must be both stopped and empty. The first row that
        // fails either test ends the request with an error.
        if (list != null && list.size() > 0) {
            for (UserTradingOn userTradingOn : list) {
                // enabled is unboxed for the comparison, so each row needs a non-null value here.
                if (userTradingOn.getEnabled() == 1) {
                    return CommonResult.error("请先停止机器人");
                }
                // compareTo returning 1 means strictly greater. A takeNum of 0.5 blocks the
                // switch, while 0 or a negative amount passes.
                if (userTradingOn.getTakeNum().compareTo(BigDecimal.ZERO) == 1 || userTradingOn.getTakeAmount().compareTo(BigDecimal.ZERO) == 1) {
                    return CommonResult.error("未清空持仓交易");
                }
            }
        }
        // This fresh User carries only the id and the new bourseId. Under MyBatis-Plus's default
        // null-skipping update, only the bourse column is written.
        User user = new User();
        user.setId(userId);
        user.setBourseId(bourseId);
        userService.updateById(user);
        UserErrors userErrors = UserErrors.builder()
                .userId(userId)
                .text("切换平台")
                .build();
        // Logs the switch as a text entry for the user once updateById has returned.
        userErrorsService.save(userErrors);
        return CommonResult.success();
    }

    @ApiOperation("获取是否绑定邮箱或谷歌")
    @PostMapping("/isBindEmailOrGoogle")
    public CommonResult<BindResponse> isBindEmailOrGoogle(@LoginUser Long userId) {
        BindResponse response = new BindResponse();
        // isBindEmailOrGoogle is asked with 1 for email and 2 for Google. Each boolean becomes a 1
        // or 0 flag in the response.
        response.setEmail(userService.isBindEmailOrGoogle(1, userId) ? 1 : 0);
        response.setGoogle(userService.isBindEmailOrGoogle(2, userId) ? 1 : 0);
        return CommonResult.success(response);
    }
}

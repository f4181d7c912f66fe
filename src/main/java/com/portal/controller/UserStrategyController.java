/*
 * Reads and writes a user's trading-strategy settings under /api/user-strategy: a query for one
 * strategy, a single save and a batch save, all through UserStrategyService. The single save puts
 * the @LoginUser-annotated userId into the request object, while the batch save passes it as a
 * separate argument.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.DefaultSetupQueryResponse;
import com.portal.annotation.LoginUser;
import com.portal.form.UserStrategyManyRequest;
import com.portal.form.UserStrategyRequest;
import com.portal.service.UserStrategyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "交易")
@RestController
@RequestMapping("/api/user-strategy")
public class UserStrategyController {

    @Autowired
    private UserStrategyService userStrategyService;

    /**
     * 查用户交易设置
     */
    @ApiOperation(value = "交易设置查询", response = DefaultSetupQueryResponse.class)
    @PostMapping("/defaultSetupQuery")
    public CommonResult defaultSetupQuery(@ApiParam(value = "策略id", required = true) @RequestParam("strategyId") Long strategyId,
                                          @LoginUser Long userId) {
        DefaultSetupQueryResponse defaultSetupQueryResponse = userStrategyService.defaultSetupQuery(strategyId, userId);
        // For an object like this, Spring's ObjectUtils.isEmpty is true when it is null. In that
        // case the endpoint still returns success, with a message string as its data instead of a
        // settings object, so clients must tell the two shapes apart.
        if (ObjectUtils.isEmpty(defaultSetupQueryResponse)) {
            return CommonResult.success("系统没有默认策略，用户也没有配置默认策略");
        }
        return CommonResult.success(userStrategyService.defaultSetupQuery(strategyId, userId));
    }

    /**
     * 策略设置
     */
    @ApiOperation(value = "交易设置")
    @PostMapping("/setup")
    public CommonResult setup(@RequestBody UserStrategyRequest userStrategyRequest, @LoginUser Long userId) {
        // Set after JSON binding, so the saved setting belongs to the @LoginUser value and not to
        // any userId sent in the body.
        userStrategyRequest.setUserId(userId);
        return userStrategyService.setup(userStrategyRequest);
    }

    /**
     * 批量策略设置
     */
    @ApiOperation(value = "批量交易设置")
    @PostMapping("/setUpMany")
    public CommonResult setUpMany(@RequestBody UserStrategyManyRequest userStrategyManyRequest, @LoginUser Long userId) {
        // The userId travels as its own argument and is not written into the request object, so
        // any userId inside the body is left as bound.
        return userStrategyService.setUpMany(userStrategyManyRequest, userId);
    }
}

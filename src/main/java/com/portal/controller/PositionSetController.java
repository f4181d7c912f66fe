/*
 * Serves position settings under /position_set. PositionSetService handles per-user settings and
 * the repair (补仓) switches, and MixedStrategyService handles the multi-select mixed strategy.
 * Handlers that take a form write the @LoginUser id into it before delegating, which replaces any
 * userId bound from the request.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.pojo.PositionSet;
import com.portal.annotation.LoginUser;
import com.portal.form.MixedStrategyForm;
import com.portal.form.PositionSetForm;
import com.portal.service.MixedStrategyService;
import com.portal.service.PositionSetService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 仓位设置
 * </p>
 *
 */
@Api(tags = "仓位设置")
@RestController
@RequestMapping("/position_set")
public class PositionSetController {

    @Autowired
    MixedStrategyService mixedStrategyService;
    @Autowired
    PositionSetService positionSetService;


    @ApiOperation("仓位设置")
    @PostMapping("/setPosition")
    public CommonResult<?> setPosition(PositionSetForm form, @LoginUser Long userId) {
        // Set after binding, so the logged-in id replaces any userId the client sent as a
        // parameter.
        form.setUserId(userId);
        return CommonResult.success(positionSetService.setPosition(form));
    }

    @ApiOperation(value = "获取用户仓位设置" , response = PositionSet.class)
    @PostMapping("/getPosition")
    public CommonResult<?> getPosition(@LoginUser Long userId) {
        return CommonResult.success(positionSetService.getPosition(userId));
    }

    /**
     * Per the API doc, repairType is 0 to stop repair, 1 to start it, 2 for the cyclic strategy
     * and 3 for the single-run strategy. One call can cover several pairs through tradingOnIds.
     */
    @ApiOperation("停止补仓/开启/循环策略/单次策略")
    @PostMapping("/moneRepair")
    public CommonResult<?> moneRepair(@ApiParam(value = "交易对id", required = true) @RequestParam(value = "tradingOnIds") int[] tradingOnIds,
                                      @ApiParam(value = "交易所id", required = true) @RequestParam(value = "bourseId") Long bourseId,
                                      @ApiParam(value = "类型：0停止补仓，1开启补仓,2循环策略,3单次策略", required = true) @RequestParam(value = "repairType") Integer repairType,
                                      @LoginUser Long userId) {
        // Every repairType goes through stopRepair. Its result is returned unwrapped, and userId
        // comes before repairType in the call.
        return positionSetService.stopRepair(tradingOnIds, bourseId,  userId,repairType);
    }

    @ApiOperation("多选混合策略设置")
    @PostMapping("/setManyStrate")
    public CommonResult<?> setManyStrate(MixedStrategyForm form, @LoginUser Long userId) {
        // Same override as setPosition: the form's userId is always the logged-in user's.
        form.setUserId(userId);
        return mixedStrategyService.setManyStrate(form);
    }

}

/*
 * Manages robot contract strategies under /api/positionrbt-stragy. It saves and reads trade
 * settings, starts or stops a robot, and closes or adds to a position in one click. Every handler
 * delegates to PositionrbtStragyService and returns its CommonResult directly. placeSetting alone
 * reads a JSON body; the others take request parameters. Settings are read by exchange, pair and
 * createType, while switch, close and add address a strategy by stragyId.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.PositionrbtStragyResp;
import com.portal.annotation.LoginUser;
import com.portal.form.PositionrbtStragyForm;
import com.portal.service.PositionrbtStragyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 机器人合约策略表
 * </p>
 *
 */
@Api(tags = "机器人合约策略表")
@RestController
@RequestMapping("/api/positionrbt-stragy")
public class PositionrbtStragyController {

    @Autowired
    private PositionrbtStragyService positionrbtStragyService;




    /**
     * The form is deserialized from the JSON body, then its userId is replaced with the logged-in
     * id, so a userId in the body has no effect.
     */
    @ApiOperation("交易设置")
    @PostMapping("/placeSetting")
    public CommonResult<?> placeSetting(@RequestBody PositionrbtStragyForm form, @LoginUser Long userId){
        form.setUserId(userId);
        return positionrbtStragyService.placeSetting(form);
    }

    /**
     * Per the API doc, createType is 0 long, 1 short, 2 long and short, 3 trend. Together with
     * bourseId and tranonId it identifies the setting to read.
     */
    @ApiOperation(value = "获取交易设置", response = PositionrbtStragyResp.class)
    @PostMapping("/getPlaceSetting")
    public CommonResult<?> getPlaceSetting(@ApiParam(value = "交易所id", required = true) @RequestParam(value = "bourseId") Long bourseId,
                                           @ApiParam(value = "交易对id", required = true) @RequestParam(value = "tranonId") Long tranonId,
                                           @ApiParam(value = "建仓类型：0开多,1开空,2多空,3趋势", required = true) @RequestParam(value = "createType") Integer createType,
                                           @LoginUser Long userId){
        return positionrbtStragyService.getPlaceSetting(userId,bourseId,tranonId,createType);
    }

    /**
     * Per the API doc, enabled is 0 to stop and 1 to start; nothing here checks the value.
     */
    @ApiOperation("启动、关闭机器人")
    @PostMapping("/switchRbt")
    public CommonResult<?> switchRbt(@ApiParam(value = "策略id", required = true) @RequestParam(value = "stragyId") Long stragyId,
                                     @ApiParam(value = "开启状态：0停止，1启动", required = true) @RequestParam(value = "enabled") Integer enabled,
                                     @LoginUser Long userId) {
        return positionrbtStragyService.switchRbt(stragyId, enabled, userId);
    }

    /**
     * The exchange is passed separately from the strategy id.
     */
    @ApiOperation("一键平仓")
    @PostMapping("/closePosition")
    public CommonResult<?> closePosition(@ApiParam(value = "策略id", required = true) @RequestParam(value = "stragyId") Long stragyId,
                                         @ApiParam(value = "交易所id", required = true) @RequestParam(value = "bourseId") Long bourseId,
                                         @LoginUser Long userId) {
        return positionrbtStragyService.closePosition(stragyId, bourseId, userId);
    }

    /**
     * num is a count of contracts (张). It is not checked here, so zero or negative values reach
     * the service.
     */
    @ApiOperation("一键补仓")
    @PostMapping("/addPosition")
    public CommonResult<?> addPosition(@ApiParam(value = "策略id", required = true) @RequestParam(value = "stragyId") Long stragyId,
                                       @ApiParam(value = "补仓数量(张数)", required = true) @RequestParam(value = "num") Integer num,
                                       @ApiParam(value = "交易所id", required = true) @RequestParam(value = "bourseId") Long bourseId,
                                       @LoginUser Long userId) {
        // Argument order is stragyId, num, bourseId, userId, the same as the declared parameters.
        return positionrbtStragyService.addPosition(stragyId, num, bourseId, userId);
    }

}

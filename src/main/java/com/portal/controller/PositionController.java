/*
 * Exposes contract trading over HTTP POST under /position. Each handler takes request parameters,
 * or a form bound from them, plus the user id that the @LoginUser resolver supplies. It hands them
 * to PositionService. Five handlers wrap the service result in CommonResult.success. placeOrder,
 * doPositionForType, cancelOrder and getSwapContractSize instead return the service's CommonResult
 * as it is, so for those the service alone decides between success and failure. The controller
 * keeps no state apart from the injected service.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.portal.annotation.LoginUser;
import com.portal.form.PositionPlaceOrderForm;
import com.portal.form.ProfitAndLossForm;
import com.portal.query.LightningLiquidationRuquest;
import com.portal.service.PositionService;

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
 * 合约
 * </p>
 *
 */
@Api(tags = "合约")
@RestController
@RequestMapping("/position")
public class PositionController {

    /**
     * Field-injected by Spring and shared by every handler, each of which only forwards to it.
     */
    @Autowired
    PositionService positionService;

    @ApiOperation("下单")
    @PostMapping("/placeOrder")
    public CommonResult<?> placeOrder(PositionPlaceOrderForm form, @LoginUser Long userId) {
        // Returned unwrapped, so a failure the service reports reaches the client as a failure and
        // not inside a success envelope.
        return positionService.placeOrder(form, userId);
    }

    /**
     * Only the trading pair is passed to the service, so the same pair gives every caller the same
     * fees.
     */
    @ApiOperation("获取用户合约费率")
    @PostMapping("/getUserFees")
    public CommonResult<?> getUserFees(@ApiParam(value = "交易对:例如 BTC-USDT", required = true) @RequestParam(value = "constructCode") String constructCode) {
        return CommonResult.success(positionService.getCoinFees(constructCode));
    }

    /**
     * One endpoint serves both quick close and ordinary close; the service chooses between them
     * from the request object's fields.
     */
    @ApiOperation("闪电平仓or平仓")
    @PostMapping("/lightningLiquidation")
    public CommonResult<?> lightningLiquidation(LightningLiquidationRuquest request, @LoginUser Long userId) {
        return CommonResult.success(positionService.lightningLiquidation(request, userId));
    }

    /**
     * Per the API doc, type is 0 for isolated and 1 for cross margin; it is passed on here without
     * a range check.
     */
    @ApiOperation("查询限价，计划，止盈止损")
    @PostMapping("/queryPositionForType")
    public CommonResult<?> queryPositionForType(@ApiParam(value = "交易对:例如 BTC-USDT", required = true) @RequestParam(value = "constructCode") String constructCode,
                                                @ApiParam(value = "类型：0逐仓，1全仓", required = true) @RequestParam(value = "type") Integer type,
                                                @LoginUser Long userId) {
        return CommonResult.success(positionService.queryPositionForType(constructCode, type, userId));
    }

    @ApiOperation("获取用户持仓信息")
    @PostMapping("/getUserPositionInfo")
    public CommonResult<?> getUserPositionInfo(@ApiParam(value = "交易对:例如 BTC-USDT", required = true) @RequestParam(value = "constructCode") String constructCode,
                                               @ApiParam(value = "类型：0逐仓，1全仓", required = true) @RequestParam(value = "type") Integer type,
                                               @LoginUser Long userId) {
        return CommonResult.success(positionService.getUserPositionInfo(constructCode, type, userId));
    }

    @ApiOperation("获取用户可用的杠杆倍数")
    @PostMapping("/getUserPositionLeveRate")
    public CommonResult<?> getUserPositionLeveRate(@ApiParam(value = "交易对:例如 BTC-USDT", required = true) @RequestParam(value = "constructCode") String constructCode,
                                                   @ApiParam(value = "类型：0逐仓，1全仓", required = true) @RequestParam(value = "type") Integer type,
                                                   @LoginUser Long userId) {
        return CommonResult.success(positionService.getUserPositionLeveRate(constructCode, type, userId));
    }

    @ApiOperation("止盈止损")
    @PostMapping("/doPositionForType")
    public CommonResult<?> doPositionForType(ProfitAndLossForm form, @LoginUser Long userId) {
        return positionService.doPositionForType(form, userId);
    }

    /**
     * canlType says which kind of order orderId refers to: 0 limit, 1 plan, 2
     * take-profit/stop-loss.
     */
    @ApiOperation("撤单")
    @PostMapping("/cancelOrder")
    public CommonResult<?> cancelOrder(@ApiParam(value = "交易对:例如 BTC-USDT", required = true) @RequestParam(value = "constructCode") String constructCode,
                                       @ApiParam(value = "订单id", required = true) @RequestParam(value = "orderId") String orderId,
                                       @ApiParam(value = "撤单类型：0限价委托撤单，1计划委托撤单,2 止盈止损撤单", required = true) @RequestParam(value = "canlType") Integer canlType,
                                       @ApiParam(value = "类型：0逐仓，1全仓", required = true) @RequestParam(value = "type") Integer type,
                                       @LoginUser Long userId) {
        // The service takes userId third and type before canlType, which differs from this
        // method's parameter order, so keep the mapping when editing.
        return positionService.cancelOrder(constructCode, orderId, userId, type, canlType);
    }

    @ApiOperation("获取合约面值")
    @PostMapping("/getSwapContractSize")
    public CommonResult<?> getSwapContractSize(@ApiParam(value = "交易对:例如 BTC-USDT", required = true) @RequestParam(value = "constructCode") String constructCode) {
        // The second argument is always the fixed string "all", so callers cannot narrow the
        // lookup.
        return positionService.getSwapContractSize(constructCode, "all");
    }

}

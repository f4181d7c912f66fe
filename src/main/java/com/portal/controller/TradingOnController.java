/*
 * Serves the logged-in user's trades on an exchange, the detail of one trade, and listing or
 * removing the strategies attached to a trading pair. Every endpoint passes the @LoginUser id to
 * TradingOnService, so results and removals are scoped by the service to that user. Only list
 * wraps the service value in success. The other endpoints return the service's own CommonResult,
 * which carries the service's error messages.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.TradingOnResponse;
import com.core.response.UserTradingOnResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.PageQuery;
import com.portal.service.TradingOnService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "交易")
@RestController
@RequestMapping("/api/trading-on")
public class TradingOnController {
    @Autowired
    private TradingOnService tradingOnService;

    @ApiOperation(value = "根据交易所获取交易列表", response = TradingOnResponse.class)
    @PostMapping("/list")
    public CommonResult list(@ApiParam(value = "交易所id",required = true)@RequestParam("bourseId") Long bourseId,
                             @ApiParam(value = "策略类型 0.循环 1.单次 2.停止 null为全部") @RequestParam(value = "strategyType", required = false) Integer strategyType,
                             PageQuery query,
                             @LoginUser Long userId){
        // The argument order handed to the service is query, bourseId, userId, strategyType, which
        // differs from the order of the parameters in this method.
        return CommonResult.success(tradingOnService.getList(query, bourseId, userId, strategyType));
    }

    @ApiOperation(value = "获取交易详情", response = UserTradingOnResponse.class)
    @PostMapping("/detail")
    public CommonResult detail(@ApiParam(value = "交易id",required = true)@RequestParam("id") Long id,@LoginUser Long userId){
        // Both the trade id and the caller's id reach the service, which decides what to return
        // when the trade belongs to another user.
        return tradingOnService.detail(id, userId);
    }

    @ApiOperation("获取策略列表")
    @PostMapping("/strategy/list")
    public CommonResult<List<TradingOnResponse>> strategyList(@ApiParam(value = "交易对id",required = true)@RequestParam("id") Long id,
                                                              @LoginUser Long userId){
        // The id here is a trading-pair id, not a strategy id, so the list holds every strategy of
        // that pair for the caller.
        return tradingOnService.strategyList(id, userId);
    }

    @ApiOperation("删除策略")
    @PostMapping("/strategy/remove")
    public CommonResult remove(@ApiParam(value = "策略id",required = true)@RequestParam("strategyId") Long strategyId,
                               @LoginUser Long userId){
        // Removal takes the strategy id together with the caller's id, and the service's result,
        // success or error, is returned unchanged.
        return tradingOnService.removeStrategy(strategyId, userId);
    }
}

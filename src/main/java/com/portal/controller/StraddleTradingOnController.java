/*
 * Serves trading-pair data for straddle setup, including the pairs of an exchange and one pair
 * built from pairs already chosen. Both endpoints pass their request parameters straight to
 * StraddleTradingOnService. The list endpoint wraps the service list in success, while
 * getTradingOn returns the service's CommonResult unchanged.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.TradingOnListResponse;
import com.portal.service.StraddleTradingOnService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "三角套利")
@RestController
@RequestMapping("/api/straddle-trading-on")
public class StraddleTradingOnController {
    @Autowired
    private StraddleTradingOnService straddleTradingOnService;

    @ApiOperation("根据交易所获取交易对列表")
    @PostMapping("/list")
    public CommonResult<List<TradingOnListResponse>> list(@ApiParam(value = "交易所id",required = true) @RequestParam("bourseId")Long bourseId,
                                                          @ApiParam("交易对") @RequestParam(name = "tradingOn", required = false) String tradingOn){
        // tradingOn is optional. When it is omitted, null is passed on and the service decides how
        // an absent filter is treated.
        List<TradingOnListResponse> list = straddleTradingOnService.getTradingOnList(bourseId, tradingOn);
        return CommonResult.success(list);
    }

    @ApiOperation("根据已选交易对生成交易对")
    @PostMapping("/getTradingOn")
    public CommonResult<TradingOnListResponse> getTradingOn(@ApiParam(value = "交易对id",required = true) @RequestParam("ids") List<Long> ids){
        // The service builds and returns the full result, including any error, so this endpoint
        // adds no wrapping of its own.
        return straddleTradingOnService.getTradingOn(ids);
    }
}

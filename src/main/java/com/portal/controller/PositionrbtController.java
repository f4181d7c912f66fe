/*
 * Reads and changes the leverage of the robot contract strategy under /positionrbt. Both handlers
 * pass the pair (instId), the margin mode and the exchange id (bourseId), together with the
 * logged-in user, to PositionrbtService. They return its CommonResult unchanged.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.PositionrbtStragyResp;
import com.portal.annotation.LoginUser;
import com.portal.service.PositionrbtService;
import com.portal.service.TradingOnService;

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
 * 合约-策略
 * </p>
 *
 */
@Api(tags = "合约-策略")
@RestController
@RequestMapping("/positionrbt")
public class PositionrbtController {

    /**
     * All leverage logic lives in this service; the controller only maps request parameters onto
     * its calls.
     */
    @Autowired
    private PositionrbtService positionrbtService;
    @Autowired
    private TradingOnService tradingOnService;

    /**
     * mgnMode is a string ("isolated" or "cross"), unlike the integer 0/1 type flag
     * PositionController uses.
     */
    @ApiOperation(value = "获取杠杆倍数", response = PositionrbtStragyResp.class)
    @PostMapping("/getLevelRate")
    public CommonResult<?> getLevelRate(@ApiParam(value = "交易对:BTC-USDT", required = true) @RequestParam(value = "instId") String instId,
                                        @ApiParam(value = "保证金模式:isolated：逐仓 cross：全仓", required = true) @RequestParam(value = "mgnMode") String mgnMode,
                                        @ApiParam(value = "交易所id", required = true) @RequestParam(value = "bourseId") Long bourseId,
                                        @LoginUser Long userId
    ) {
        // userId is passed first, ahead of the request parameters.
        return positionrbtService.getLevelRate(userId, instId, mgnMode, bourseId);
    }

    /**
     * lever is not range-checked here, so any integer the client sends reaches the service.
     */
    @ApiOperation("切换杠杆倍数")
    @PostMapping("/updateLevelRate")
    public CommonResult<?> updateLevelRate(@ApiParam(value = "交易对:BTC-USDT", required = true) @RequestParam(value = "instId") String instId,
                                           @ApiParam(value = "保证金模式:isolated：逐仓 cross：全仓", required = true) @RequestParam(value = "mgnMode") String mgnMode,
                                           @ApiParam(value = "交易所id", required = true) @RequestParam(value = "bourseId") Long bourseId,
                                           @ApiParam(value = "杠杆倍数", required = true) @RequestParam(value = "lever") Integer lever,
                                           @LoginUser Long userId
    ) {
        // Argument order is userId, instId, mgnMode, lever, bourseId, with bourseId last even
        // though it is declared before lever.
        return positionrbtService.updateLevelRate(userId, instId, mgnMode, lever, bourseId);
    }


}

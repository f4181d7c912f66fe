/*
 * Gives the robot contract view of market ticks, held positions and account balance under
 * /api/positionrbt-decline. Each request is for the logged-in user on one exchange. Ticks come
 * from PositionrbtRecordService; positions and balance come from PositionrbtTakeService.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.query.TakePositionrbtQuery;
import com.core.response.PositionrbtStragyResp;
import com.core.response.PositionrbtTakeResp;
import com.portal.annotation.LoginUser;
import com.portal.service.PositionrbtDeclineService;
import com.portal.service.PositionrbtRecordService;
import com.portal.service.PositionrbtTakeService;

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
 * 机器人合约跌幅回调
 * </p>
 */
@Api(tags = "机器人合约跌幅回调")
@RestController
@RequestMapping("/api/positionrbt-decline")
public class PositionrbtDeclineController {

    @Autowired
    private PositionrbtDeclineService positionrbtDeclineService;
    @Autowired
    private PositionrbtRecordService positionrbtRecordService;
    @Autowired
    private PositionrbtTakeService positionrbtTakeService;





    @ApiOperation(value = "合约行情", response = PositionrbtStragyResp.class)
    @PostMapping("/getTicks")
    public CommonResult<?> getTicks(@LoginUser Long userId,
                                    @ApiParam(value = "交易所id", required = true) @RequestParam(value = "bourseId") Long bourseId) {
        // bourseId selects which exchange's ticks are read; the result is returned unwrapped.
        return positionrbtRecordService.getTicks(userId,bourseId);
    }

    @ApiOperation(value = "获取持仓", response = PositionrbtTakeResp.class)
    @PostMapping("/getTakePosition")
    public CommonResult<?> getTakePosition(TakePositionrbtQuery query, @LoginUser Long userId){
        // The query is bound from request parameters, then its userId is overwritten with the
        // logged-in id before the service sees it.
        query.setUserId(userId);
        return positionrbtTakeService.getTakePosition(query);
    }

    @ApiOperation("获取余额")
    @PostMapping("/getAccountBanlce")
    public CommonResult<?> getAccountBanlce(@LoginUser Long userId,@ApiParam(value = "交易所id", required = true) @RequestParam(value = "bourseId") Long bourseId){
        // Only the balance is wrapped in CommonResult.success here; the other two handlers return
        // the service's result directly.
        return CommonResult.success(positionrbtTakeService.getAccountBanlce(userId,bourseId));
    }
}

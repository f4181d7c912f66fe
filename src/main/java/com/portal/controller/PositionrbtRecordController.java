/*
 * Serves robot contract trade history and a profit summary under /api/positionrbt-record. Both
 * come from PositionrbtRecordService for the logged-in user, and both are returned without
 * rewrapping.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.pojo.PositionrbtRecord;
import com.core.query.PositionrbtRecordsQuery;
import com.portal.annotation.LoginUser;
import com.portal.service.PositionrbtRecordService;
import com.portal.service.PositionrbtStragyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 机器人合约交易记录
 * </p>
 */
@Api(tags = "机器人合约交易记录")
@RestController
@RequestMapping("/api/positionrbt-record")
public class PositionrbtRecordController {

    @Autowired
    private PositionrbtStragyService positionrbtStragyService;
    @Autowired
    private PositionrbtRecordService positionrbtRecordService;




    @ApiOperation(value = "获取交易记录", response = PositionrbtRecord.class)
    @PostMapping("/getRecords")
    public CommonResult<?> getRecords(PositionrbtRecordsQuery query, @LoginUser Long userId) {
        // Overwriting userId after binding means the query carries the logged-in id and not one
        // taken from the request.
        query.setUserId(userId);
        return positionrbtRecordService.getRecords(query);
    }

    @ApiOperation("查询盈利（今日，累计）")
    @PostMapping("/queryProfitRate")
    public CommonResult<?> queryProfitRate(@LoginUser Long userId){
        // Per the API doc, one call returns both today's and cumulative profit for the user.
        return positionrbtRecordService.queryProfitRate(userId);
    }
}

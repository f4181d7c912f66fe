/*
 * Exposes the logged-in user's straddle trading records and bill data over POST endpoints under
 * /api/straddle-records. Each handler takes the user id from the @LoginUser parameter, hands the
 * query to StraddleRecordsService and wraps the result in CommonResult.success. The query objects
 * carry no @RequestBody, so Spring fills them from request parameters or form fields rather than a
 * JSON body.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.StraddleRecords;
import com.core.query.RecordsQuery;
import com.core.response.StraddleRecordsResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.StraddleRecordsQuery;
import com.portal.service.StraddleRecordsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "三角套利")
@RestController
@RequestMapping("/api/straddle-records")
public class StraddleRecordsController {

    @Autowired
    private StraddleRecordsService straddleRecordsService;

    @ApiOperation("三角套利交易记录列表")
    @PostMapping("/getList")
    public CommonResult<CommonPage<StraddleRecords>> getList(StraddleRecordsQuery query, @LoginUser Long userId){
        // The service gets both the paging query and the caller's id, so the page holds only what
        // the service selects for this user.
        CommonPage<StraddleRecords> page = straddleRecordsService.getList(query, userId);
        return CommonResult.success(page);
    }

    /**收益账单***/
    @ApiOperation("电子账单 - 头部数据")
    @PostMapping("/billHeard")
    public CommonResult billHeard(@LoginUser Long userId) {
        // The service result is wrapped as it is, so the response shape is whatever billHeard
        // returns for this user.
        return CommonResult.success(straddleRecordsService.billHeard(userId));
    }

    @ApiOperation("电子账单 - 数据列表")
    @PostMapping("/billList")
    public CommonResult<CommonPage<StraddleRecordsResponse>> billList(RecordsQuery query, @LoginUser Long userId) {
        // Uses the shared RecordsQuery from the core module rather than StraddleRecordsQuery, and
        // the page items are StraddleRecordsResponse objects rather than raw StraddleRecords rows.
        return CommonResult.success(straddleRecordsService.billList(query, userId));
    }

}

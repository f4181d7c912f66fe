/*
 * Serves the logged-in user's 带单 management endpoints: details, the income list and the sharing
 * switch. Each endpoint passes the user id bound by @LoginUser to UserPositionRecordsService and
 * returns its CommonResult unchanged.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.FindDocumentaryListResponse;
import com.core.response.WithDocumentResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.PageQuery;
import com.portal.service.UserPositionRecordsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 带单管理相关接口
 *
 */
@Api(tags = "带单管理")
@RestController
@RequestMapping("/withDocument")
public class WithDocumentController {

    @Autowired
    UserPositionRecordsService userPositionRecordsService;

    @ApiOperation(value = "带单详情", response = WithDocumentResponse.class)
    @PostMapping("/withDocumentManageInfo")
    public CommonResult<?> withDocumentManageInfo(@LoginUser Long userId, PageQuery query){
        // Only the user id is passed to the service here.
        return userPositionRecordsService.withDocumentManageInfo(userId);
    }

    @ApiOperation(value = "收益明细", response = FindDocumentaryListResponse.class)
    @PostMapping("/documentaryWithMyList")
    public CommonResult<?> documentaryWithMyList(@LoginUser Long userId, PageQuery query){
        // PageQuery is bound from request parameters and passed on together with the user id.
        return userPositionRecordsService.documentaryWithMyList(userId,query);
    }

    @ApiOperation(value = "分享交易活动")
    @PostMapping("/sharePositionDocumentary")
    public CommonResult<?> sharePositionDocumentary(
            @ApiParam(value = "(分享交易活动字段)是否允许跟单0否，1是") @RequestParam("isDocumentaryAllowed") Integer isDocumentaryAllowed,
            @LoginUser Long userId){
        // The value is forwarded without checks, so this method does not limit it to 0 or 1; the
        // user id goes first in the call.
        return userPositionRecordsService.sharePositionDocumentary(userId,isDocumentaryAllowed);
    }
}

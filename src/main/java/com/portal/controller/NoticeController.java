/*
 * Serves read-only notice endpoints under /api/notice: a paged list and a single notice by id.
 * Both delegate to NoticeService and wrap the result in a success CommonResult, and neither reads
 * the login user.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.NoticeResponse;
import com.portal.query.PageQuery;
import com.portal.service.NoticeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "公告")
@RestController
@RequestMapping("/api/notice")
public class NoticeController {

    @Autowired
    private NoticeService noticeService;

    @ApiOperation(value = "获取公告列表", response = NoticeResponse.class)
    @PostMapping("/list")
    public CommonResult list(PageQuery query) {
        // Paging comes from PageQuery bound from request parameters, and the response is a success
        // result whatever the service returns.
        return CommonResult.success(noticeService.getList(query));
    }

    @ApiOperation(value = "获取公告详情", response = NoticeResponse.class)
    @PostMapping("/detail")
    public CommonResult detail(@ApiParam(value = "资讯id", required = true) @RequestParam("id") Long id) {
        // The id is a required request parameter. The value from getById is wrapped as success
        // without a null or existence check.
        return CommonResult.success(noticeService.getById(id));
    }
}

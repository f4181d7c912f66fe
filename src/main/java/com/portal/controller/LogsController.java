/*
 * Returns a page of log entries for the logged-in user at POST /api/logs/list. It passes the
 * paging query and the injected user id to LogsService and wraps the result in a success
 * CommonResult.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.LogsResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.PageQuery;
import com.portal.service.LogsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "日志")
@RestController
@RequestMapping("/api/logs")
public class LogsController {

    @Autowired
    private LogsService logsService;

    @ApiOperation(value = "获取日志列表", response = LogsResponse.class)
    @PostMapping("/list")
    public CommonResult list(PageQuery query, @LoginUser Long userId) {
        // The user id comes from the login context, so each caller sees only the list the service
        // builds for their own id.
        return CommonResult.success(logsService.getList(query, userId));
    }
}

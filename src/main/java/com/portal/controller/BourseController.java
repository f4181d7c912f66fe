/*
 * Serves the exchange list at /api/bourse/list, wrapping whatever BourseService.list() returns in
 * a success result without filtering or paging.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.BourseResponse;
import com.portal.service.BourseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "交易所")
@RestController
@RequestMapping("/api/bourse")
public class BourseController {
    @Autowired
    private BourseService bourseService;

    @ApiOperation(value = "获取交易所列表", response = BourseResponse.class)
    @PostMapping("/list")
    public CommonResult list() {
        // Takes no parameters and no user id, so every caller gets the same list.
        return CommonResult.success(bourseService.list());
    }
}

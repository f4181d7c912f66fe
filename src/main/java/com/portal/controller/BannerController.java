/*
 * Serves the banner list at /api/banner/list, wrapping whatever BannerService.list() returns in a
 * success result without filtering or paging.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.BannerResponse;
import com.portal.service.BannerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "轮播图")
@RestController
@RequestMapping("/api/banner")
public class BannerController {
    @Autowired
    private BannerService bannerService;

    @ApiOperation(value = "获取轮播图列表", response = BannerResponse.class)
    @PostMapping("/list")
    public CommonResult list() {
        // Takes no parameters and no user id, so every caller gets the same list.
        return CommonResult.success(bannerService.list());
    }
}

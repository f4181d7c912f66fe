/*
 * Returns the navigation bar list at POST /api/navigate/getList by returning
 * NavigateService.getList() unchanged. It needs no parameters and no login user.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.pojo.Navigate;
import com.portal.service.NavigateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "导航栏")
@RestController
@RequestMapping("/api/navigate")
public class NavigateController {

    @Autowired
    private NavigateService navigateService;

    @ApiOperation("获取导航栏列表")
    @PostMapping("/getList")
    public CommonResult<Navigate> getList() {
        // The service builds the whole CommonResult, including any error, and this handler adds
        // nothing.
        return navigateService.getList();
    }
}

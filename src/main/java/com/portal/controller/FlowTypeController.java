/*
 * Returns the list of user asset flow types at POST /api/flow-type/list, wrapping whatever
 * FlowTypeService.list() yields in a success result. It takes no parameters and does not read the
 * login user.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.FlowTypeResponse;
import com.portal.service.FlowTypeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "用户资产")
@RestController
@RequestMapping("/api/flow-type")
public class FlowTypeController {

    @Autowired
    private FlowTypeService flowTypeService;

    @ApiOperation(value = "获取用户资产流水类型列表", response = FlowTypeResponse.class)
    @PostMapping("/list")
    public CommonResult list() {
        // No error branch exists here: the response is always a success result, and a failure in
        // the service surfaces only as an exception.
        return CommonResult.success(flowTypeService.list());
    }
}

/*
 * Serves rule texts through a paged list and a detail lookup by id, both read through TextsService
 * and wrapped in CommonResult.success. Neither endpoint needs a logged-in user.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.NewsResponse;
import com.portal.query.PageQuery;
import com.portal.service.TextsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "规则")
@RestController
@RequestMapping("/api/texts")
public class TextsController {
    @Autowired
    private TextsService textsService;

    @ApiOperation(value = "获取规则列表", response = NewsResponse.class)
    @PostMapping("/list")
    public CommonResult list(PageQuery query){
        // The paging values come from request parameters bound into PageQuery.
        return CommonResult.success(textsService.getList(query));
    }

    @ApiOperation(value = "获取规则详情", response = NewsResponse.class)
    @PostMapping("/detail")
    public CommonResult detail(@ApiParam(value = "规则id",required = true)@RequestParam("id") Long id){
        // getById gives the raw entity, which is wrapped as it is. When no row has that id, the
        // success payload is null rather than an error.
        return CommonResult.success(textsService.getById(id));
    }
}

/*
 * Serves read-only news endpoints under /api/news: a paged list and a single item by id. Both pass
 * their input to NewsService and wrap the result in a success CommonResult, and neither reads the
 * login user.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.NewsResponse;
import com.portal.query.PageQuery;
import com.portal.service.NewsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "资讯")
@RestController
@RequestMapping("/api/news")
public class NewsController {

    @Autowired
    private NewsService newsService;

    @ApiOperation(value = "获取资讯列表", response = NewsResponse.class)
    @PostMapping("/list")
    public CommonResult list(PageQuery query) {
        // Paging comes from PageQuery bound from request parameters, and the result is always
        // reported as success.
        return CommonResult.success(newsService.getList(query));
    }

    @ApiOperation(value = "获取资讯详情", response = NewsResponse.class)
    @PostMapping("/detail")
    public CommonResult detail(@ApiParam(value = "资讯id", required = true) @RequestParam("id") Long id) {
        // The id is required, so Spring rejects a request without it before this runs. Whatever
        // getById returns for the id is sent as success data without a check.
        return CommonResult.success(newsService.getById(id));
    }
}

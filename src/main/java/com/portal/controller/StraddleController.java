/*
 * Registers the triangular arbitrage controller under /api/straddle with StraddleService
 * field-injected. It declares no request handlers of its own.
 */
package com.portal.controller;

import com.portal.service.StraddleService;

import io.swagger.annotations.Api;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 三角套利 前端控制器
 * </p>
 */
@Api(tags = "三角套利")
@RestController
@RequestMapping("/api/straddle")
public class StraddleController {

    @Autowired
    private StraddleService straddleService;



}

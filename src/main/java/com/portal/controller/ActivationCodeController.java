/*
 * Exposes activation-code endpoints: buying a code, listing code types, activating a code and
 * paging the caller's codes. Each user-specific endpoint takes the user id from @LoginUser and
 * hands the work to ActivationCodeService or CodeTypeService.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.pojo.CodeType;
import com.core.response.ActivationCodeResponse;
import com.portal.annotation.LoginUser;
import com.portal.form.ActivationCodeForm;
import com.portal.query.PageQuery;
import com.portal.service.ActivationCodeService;
import com.portal.service.CodeTypeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "激活码")
@RestController
@RequestMapping("/api/activation-code")
public class ActivationCodeController {
    @Autowired
    private ActivationCodeService activationCodeService;
    @Autowired
    private CodeTypeService codeTypeService;

    @ApiOperation("购买激活码")
    @PostMapping("/buy")
    public CommonResult buy(@RequestBody ActivationCodeForm form, @LoginUser Long userId) {
        return activationCodeService.buy(form, userId);
    }

    @ApiOperation(value = "激活码类型列表", response = CodeType.class)
    @PostMapping("/codeTypes")
    public CommonResult codeTypes() {
        // Takes no paging input. Whatever pageList returns is wrapped as the success data.
        return CommonResult.success(codeTypeService.pageList());
    }

    @ApiOperation("购买激活码")
    @PostMapping("/buyCode")
    public CommonResult buyCode(ActivationCodeForm form, @LoginUser Long userId) {
        return activationCodeService.buy(form, userId);
    }

    @ApiOperation("激活")
    @PostMapping("/active")
    public CommonResult active(@ApiParam("激活码") @RequestParam("code") String code, @LoginUser Long userId) {
        // The code parameter is required, so Spring rejects a request without it before the
        // service is called.
        return activationCodeService.active(code, userId);
    }


    @ApiOperation(value = "获取激活码列表", response = ActivationCodeResponse.class)
    @PostMapping("/list")
    public CommonResult list(PageQuery query, @LoginUser Long userId) {
        // PageQuery is bound from request parameters, not from a JSON body.
        return CommonResult.success(activationCodeService.getList(query, userId));
    }
}

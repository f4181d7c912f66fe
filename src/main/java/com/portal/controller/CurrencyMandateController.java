/*
 * Exposes the logged-in user's exchange API authorization as four POST endpoints under
 * /api/currency-mandate: view details, submit a key pair, check whether an authorization exists,
 * and remove it. Each handler takes the user id injected by LoginUser and passes it, with the
 * request parameters, straight to CurrencyMandateService. It returns that service's CommonResult
 * unchanged, so validation, storage and error messages all live in the service.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.CurrencyMandateResponse;
import com.portal.annotation.LoginUser;
import com.portal.service.CurrencyMandateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "币种授权")
@RestController
@RequestMapping("/api/currency-mandate")
public class CurrencyMandateController {

    /**
     * Field-injected service that holds all the authorization logic; the controller keeps no state
     * of its own.
     */
    @Autowired
    private CurrencyMandateService currencyMandateService;

    // 获取授权详情
    @ApiOperation("获取授权详情")
    @PostMapping("/detail")
    public CommonResult<CurrencyMandateResponse> detail(@ApiParam(value = "交易所id", required = true)
                                                              @RequestParam(value = "bourseId") Long bourseId,
                                                        @LoginUser Long userId) {
        // The user id comes from the login context, not from the request, so a caller only looks
        // up details for their own account on the given exchange.
        return currencyMandateService.detail(bourseId, userId);
    }

    // API授权
    @ApiOperation("API授权")
    @PostMapping("/apiAuthorization")
    public CommonResult apiAuthorization(@ApiParam(value = "apiKey", required = true) @RequestParam("apiKey") String apiKey,
                                         @ApiParam(value = "secretkey", required = true)@RequestParam("secretkey") String secretkey,
                                         @ApiParam(value = "交易所id", required = true) @RequestParam(value = "currencyId") Long currencyId,
                                         @ApiParam(value = "欧易api密码")
                                             @RequestParam(value = "passphrase",required = false) String passphrase,
                                         @LoginUser Long userid) {
        // The service argument order differs from the parameter order: apiKey, secretkey, user id,
        // then currencyId and passphrase. The passphrase is optional and arrives as null when the
        // parameter is omitted.
        return currencyMandateService.apiAuthorization(apiKey, secretkey, userid, currencyId,passphrase);
    }

    // 验证是否授权
    @ApiOperation("验证是否授权")
    @PostMapping("/isAuthorization")
    public CommonResult isAuthorization(@ApiParam(value = "交易所id", required = true)
                                                    @RequestParam(value = "currencyId") Long currencyId,
                                        @LoginUser Long userId) {
        // The answer is scoped to the injected user, so the same currencyId can give different
        // results for different callers.
        return currencyMandateService.isAuthorization(currencyId, userId);
    }

    // 删除授权
    @ApiOperation("删除授权")
    @PostMapping("/remove")
    public CommonResult remove(
            @ApiParam(value = "交易所id", required = true)
            @RequestParam(value = "currencyId") Long currencyId, @LoginUser Long userId) {
        // Removal pairs currencyId with the injected user id, so it targets only the caller's own
        // authorization.
        return  currencyMandateService.delete(currencyId, userId);
    }
}

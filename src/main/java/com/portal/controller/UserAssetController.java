/*
 * Exposes a user's asset operations as POST endpoints under /api/user-asset, each a thin
 * pass-through to UserAssetService. Most handlers send the @LoginUser-annotated userId along with
 * the request data. The service's CommonResult is returned as is, except in isFull and
 * getHuoBiUsdt, where the service returns a bare value that this controller wraps in
 * CommonResult.success.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.UserAssetResponse;
import com.portal.annotation.LoginUser;
import com.portal.form.RechargeForm;
import com.portal.form.TransferAccountsForm;
import com.portal.form.UserAssetForm;
import com.portal.service.UserAssetService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "用户资产")
@RestController
@RequestMapping("/api/user-asset")
public class UserAssetController {

    @Autowired
    private UserAssetService userAssetService;

    /**
     * 获取详情
     */
    @ApiOperation(value = "获取资产信息", response = UserAssetResponse.class)
    @PostMapping("/info")
    public CommonResult info(@LoginUser Long userId) {
        return userAssetService.info(userId);
    }

    /**
     * 充币
     */
    @ApiOperation(value = "充币")
    @PostMapping("/buyCoin")
    public CommonResult buyCoin(@RequestBody RechargeForm form) {
        // The JSON body goes to the service as bound, and no @LoginUser value is passed on this
        // path.
        return userAssetService.buyCoin(form);
    }

    /**
     * 提币
     */
    @ApiOperation(value = "提币")
    @PostMapping("/extractCoin")
    public CommonResult extractCoin(UserAssetForm form, @LoginUser Long userId) {
        // The form has no @RequestBody, so Spring fills it from request parameters (query string
        // or form fields) rather than from a JSON body.
        return userAssetService.extractCoin(form, userId);
    }

    /**
     * 撤销提币
     */
    @ApiOperation(value = "撤销提币")
    @PostMapping("/backOut")
    public CommonResult backOut(@ApiParam(value = "流水id") @RequestParam("id") Long id, @LoginUser Long userId) {
        // The id parameter is required, so a missing or non-numeric value makes Spring reject the
        // request before the service is reached.
        return userAssetService.backOut(id, userId);
    }

    /**
     * 转账
     */
    @ApiOperation(value = "互转")
    @PostMapping("/transferAccounts")
    public CommonResult transferAccounts(@RequestBody TransferAccountsForm form, @LoginUser Long userId) {
        // Set after JSON binding, so the service sees the @LoginUser value in place of any userId
        // sent in the body.
        form.setUserId(userId);
        return userAssetService.transferAccounts(form);
    }

    /**
     * 判断货币转账余额
     */
    @ApiOperation(value = "判断转账余额")
    @PostMapping("/isFull")
    public CommonResult isFull(@ApiParam(value = "转账额度", required = true) @RequestParam("transfAmount") BigDecimal transfAmount,
                               @LoginUser Long userId) {
        return CommonResult.success(userAssetService.isFull(transfAmount, userId));
    }

    /**
     * 获取交易所USDT余额
     */
    @ApiOperation(value = "获取usdt余额")
    @PostMapping("/getHuoBiUsdt")
    public CommonResult getHuoBiUsdt(@ApiParam(value = "交易所id", required = true) @RequestParam("currencyId") Long currencyId,
                                     @LoginUser Long userId) {
        // The literal "usdt" is passed as the third argument. setScale(2, DOWN) truncates toward
        // zero, so 12.3456 becomes 12.34 and -1.239 becomes -1.23.
        return CommonResult.success(userAssetService.getHuoBiUsdt(currencyId, userId, "usdt").setScale(2, RoundingMode.DOWN));
    }
}

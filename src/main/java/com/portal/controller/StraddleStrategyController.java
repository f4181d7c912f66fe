/*
 * Manages a user's straddle strategies, covering add or update, listing, deleting and start or
 * stop, and also reads default trading fees per exchange. Add and enable return the service's own
 * CommonResult, so their error messages come from StraddleStrategyService. Delete and fee lookup
 * build MyBatis-Plus lambda wrappers here and query the services directly. Strategy calls are
 * bound to the caller through the @LoginUser id, while the fee lookup depends only on the exchange
 * id.
 */
package com.portal.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.Straddle;
import com.core.pojo.StraddleStrategy;
import com.core.query.QueryLambda;
import com.core.query.StrategyQuery;
import com.core.response.StrategyResponse;
import com.portal.annotation.LoginUser;
import com.portal.form.StraddleStrategyForm;
import com.portal.service.StraddleService;
import com.portal.service.StraddleStrategyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "三角套利")
@RestController
@RequestMapping("/api/straddle-strategy")
public class StraddleStrategyController {
    @Autowired
    private StraddleStrategyService straddleStrategyService;
    @Autowired
    private StraddleService straddleService;

    @ApiOperation("三角套利策略添加/修改")
    @PostMapping("/addStrategy")
    public CommonResult addStrategy(@RequestBody StraddleStrategyForm form, @LoginUser Long userId){
        // The form arrives as a JSON body (@RequestBody), unlike the list query, which is bound
        // from request parameters.
        return straddleStrategyService.addStrategy(form, userId);
    }

    @ApiOperation("三角套利策略列表")
    @PostMapping("/getList")
    public CommonResult<CommonPage<StrategyResponse>> getList(StrategyQuery query, @LoginUser Long userId){
        CommonPage<StrategyResponse> response = straddleStrategyService.getList(query, userId);
        return CommonResult.success(response);
    }

    @ApiOperation("三角套利策略删除")
    @PostMapping("/delStrategy")
    public CommonResult delStrategy(@ApiParam(value = "策略id",required = true)@RequestParam("id")Long id, @LoginUser Long userId){
        // Matching on both id and userId means a strategy owned by another user matches no row.
        // The request then gets the same "not found" error as an id that does not exist.
        LambdaQueryWrapper<StraddleStrategy> lambda = QueryLambda.getLambda();
        lambda.eq(StraddleStrategy::getId, id).eq(StraddleStrategy::getUserId, userId);
        // remove returns false when the wrapper matched no row, and that false is the only signal
        // used to report a missing strategy.
        if (!straddleStrategyService.remove(lambda)) {
            return CommonResult.error("策略不存在");
        }
        return CommonResult.success();
    }

    @ApiOperation("三角套利策略启动/停止")
    @PostMapping("/enabled")
    public CommonResult enabled(@ApiParam(value = "策略id",required = true)@RequestParam("id") Long id, @LoginUser Long userId){
        // The service itself works out whether the strategy is started or stopped, so one endpoint
        // handles both directions.
        return straddleStrategyService.enabled(id, userId);
    }

    @ApiOperation("获取默认交易手续费")
    @PostMapping("/getFees")
    public CommonResult getFees(@ApiParam(value = "交易所id", required = true)@RequestParam("bourseId") Long bourseId){
        // 获取默认策略
        LambdaQueryWrapper<Straddle> lambda = QueryLambda.getLambda();
        // The Straddle row is chosen by exchange id alone. MyBatis-Plus getOne with a wrapper
        // throws if more than one row matches.
        lambda.eq(Straddle::getBourseId, bourseId);
        Straddle straddle = straddleService.getOne(lambda);
        // The response body is only the fees value of the matched Straddle, not the whole entity.
        return CommonResult.success(straddle.getFees());
    }
}

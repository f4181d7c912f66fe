/*
 * Offers currency endpoints: trading pairs fetched through a Huobi GenericClient, the home-page
 * index quotation, and a paged list of started trading records for a chosen exchange and optional
 * strategy type. The quotation and list work is delegated to UserTradingOnService.
 */
package com.portal.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.common.result.CommonResult;
import com.core.huobi.client.GenericClient;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.generic.Symbol;
import com.core.page.CommonPage;
import com.core.response.TradingOnResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.PageQuery;
import com.portal.service.UserTradingOnService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "币种")
@RestController
@RequestMapping("/api/currency")
public class CurrencyController {
    @Autowired
    private UserTradingOnService userTradingOnService;

    @ApiOperation("获取交易对")
    @PostMapping("/getSymbolList")
    public CommonResult getSymbolList() {
        // A new client with default options is built on every request, and the symbol list it
        // returns is sent back unchanged.
        GenericClient client = GenericClient.create(new HuobiOptions());

        List<Symbol> symbols = client.getSymbols();
        return CommonResult.success(symbols);
    }

    @ApiOperation("首页行情-btc-eth-eos")
    @PostMapping("/getIndexQuotation")
    public CommonResult getIndexQuotation() {
        // WebConfig excludes this path from the login, API and locale interceptors, so it is
        // reachable without a logged-in user.
        return CommonResult.success(userTradingOnService.getIndexQuotation());
    }

    @ApiOperation("首页-获取已启动交易")
    @PostMapping("/getEnabled")
    public CommonResult<CommonPage<TradingOnResponse>> getEnabled(@ApiParam(value = "交易所id", required = true) @RequestParam("bourseId") Long bourseId,
                                                                  @ApiParam(value = "策略类型：1马丁，2经典策略", required = false) @RequestParam(value = "stageType", required = false) Integer stageType,
                                                                  PageQuery query, @LoginUser Long userId) {
        // pageNum and pageSize come from request parameters bound into PageQuery. stageType stays
        // null when omitted; per its description, 1 means Martingale and 2 means classic.
        Page<TradingOnResponse> page = new Page(query.getPageNum(), query.getPageSize());
        IPage<TradingOnResponse> iPage = userTradingOnService.getList(page, bourseId, userId, null, true,stageType);
        // CommonPage.page converts the MyBatis-Plus IPage into the response page shape.
        return CommonResult.success(CommonPage.page(iPage));
    }
}

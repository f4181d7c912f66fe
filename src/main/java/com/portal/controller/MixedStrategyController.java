/*
 * Exposes the classic strategy endpoints under /mixed_strate and routes each to one of three
 * services. MixedStrategyService handles settings, defaults, details, start/stop and reset.
 * PositionSetService handles selling, buying more and trade records, and TradingOnService handles
 * trading-pair and coin lists. Handlers that take a form set its userId from the injected login
 * user before delegating, so the owner never comes from client input. The sell and buy endpoints
 * share PositionSetService methods and choose a mode with an integer constant.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.pojo.UserTransactionRecords;
import com.core.response.DefaultMixedStrageResponse;
import com.core.response.MixedTradingOnResponse;
import com.core.response.TradingOnResponse;
import com.portal.annotation.LoginUser;
import com.portal.form.MixedStrategyForm;
import com.portal.form.PartSellForm;
import com.portal.form.RepairBuyForm;
import com.portal.query.MixedRecordsQuery;
import com.portal.query.PageQuery;
import com.portal.service.MixedStrategyService;
import com.portal.service.PositionSetService;
import com.portal.service.TradingOnService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "经典策略")
@RestController
@RequestMapping("/mixed_strate")
public class MixedStrategyController {

    @Autowired
    MixedStrategyService mixedStrategyService;

    @Autowired
    PositionSetService positionSetService;

    @Autowired
    TradingOnService tradingOnService;


    @ApiOperation("经典策略设置")
    @PostMapping("/setStrate")
    public CommonResult<?> setStrate(@RequestBody MixedStrategyForm form, @LoginUser Long userId) {
        // Unlike the other forms, this one is read from the JSON body; the user id is overwritten
        // after binding.
        form.setUserId(userId);
        return mixedStrategyService.setStrate(form);
    }

    @ApiOperation("部分卖出")
    @PostMapping("/partSell")
    public CommonResult<?> partSell(PartSellForm form, @LoginUser Long userId) {
        form.setUserId(userId);
        // Mode 2 selects the partial sell, and the proportion is used as the client sent it.
        return positionSetService.partSellOrOther(form, 2);
    }

    @ApiOperation("清仓卖出")
    @PostMapping("/cleanSell")
    public CommonResult<?> cleanSell(PartSellForm form, @LoginUser Long userId) {
        form.setUserId(userId);
        // The proportion is forced to 100 whatever the client sent, then mode 1 is used, so a
        // clean sell runs the same service method with the proportion fixed.
        form.setProportion(new BigDecimal(100));
        return positionSetService.partSellOrOther(form, 1);
    }

    @ApiOperation("一键补仓")
    @PostMapping("/repairBuy")
    public CommonResult<?> repairBuy(RepairBuyForm form, @LoginUser Long userId) {
        form.setUserId(userId);
        // Passes mode 0 to repairBuy; the meaning of the mode value is defined inside
        // PositionSetService.
        return positionSetService.repairBuy(form, 0);
    }

    @ApiOperation(value = "交易记录", response = UserTransactionRecords.class)
    @PostMapping("/records")
    public CommonResult<?> records(MixedRecordsQuery form, @LoginUser Long userId) {
        form.setUserId(userId);
        // Records are filtered by the form's fields plus the caller's id set just above.
        return positionSetService.records(form);
    }

    @ApiOperation(value = "获取初始经典策略设置", response = DefaultMixedStrageResponse.class)
    @PostMapping("/defaultStrage")
    public CommonResult<?> defaultStrage(@LoginUser Long userId,
                                         @ApiParam(value = "交易所id", required = true)
                                         @RequestParam("bourseId") Long bourseId,
                                         @ApiParam(value = "交易对id", required = true)
                                         @RequestParam("tranonId") Long tranonId) {
        // Defaults are looked up for the caller on one exchange and trading pair, both required
        // parameters.
        return mixedStrategyService.defaultStrage(userId, bourseId, tranonId);
    }

    @ApiOperation(value = "根据交易所获取交易列表", response = TradingOnResponse.class)
    @PostMapping("/tradingOnList")
    public CommonResult list(@ApiParam(value = "交易所id", required = true)
                             @RequestParam("bourseId") Long bourseId,
                             @ApiParam(value = "交易币类型:USDT,ETC,HT...", required = true)
                             @RequestParam("coinType") String coinType,
                             @ApiParam("策略类型 0.循环 1.单次 2.停止 null为全部")
                             @RequestParam(value = "strategyType", required = false) Integer strategyType,
                             PageQuery query, @LoginUser Long userId) {
        // strategyType is optional. Per its API description, 0 means cycle, 1 single and 2
        // stopped, and null asks for all. The service takes query, bourseId, userId, strategyType,
        // coinType in that order.
        return CommonResult.success(tradingOnService.getMixedList(query, bourseId, userId, strategyType, coinType));
    }

    @ApiOperation(value = "交易币列表", response = TradingOnResponse.class)
    @PostMapping("/coinSymbolList")
    public CommonResult coinSymbolList() {
        // Takes no parameters or login user, so every caller gets the same coin list.
        return CommonResult.success(tradingOnService.coinSymbolList());
    }

    @ApiOperation(value = "交易详情", response = MixedTradingOnResponse.class)
    @PostMapping("/transactionDetail")
    public CommonResult transactionDetail(@LoginUser Long userId,
                                          @ApiParam(value = "交易对Id", required = true)
                                          @RequestParam(value = "trandonId") Long trandonId,
                                          @ApiParam(value = "交易所Id", required = true)
                                          @RequestParam(value = "bourseId") Long bourseId) {
        // The request parameter is spelled trandonId, and clients must send exactly that name. The
        // service takes userId, trandonId, bourseId in that order.
        return mixedStrategyService.transactionDetail(userId, trandonId, bourseId);
    }


    @ApiOperation("启动/停止")
    @PostMapping("/switchRoobt")
    public CommonResult switchRoobt(@LoginUser Long userId,
                                    @ApiParam(value = "策略id", required = true)
                                    @RequestParam(value = "strategyId") Long strategyId,
                                    @ApiParam(value = "启动1.停止0", required = true)
                                    @RequestParam(value = "enabled") Integer enabled) {
        // enabled is documented as 1 for start and 0 for stop. It is passed through with the user
        // id, so the service decides whether the strategy belongs to the caller.
        return mixedStrategyService.switchRoobt(userId, strategyId, enabled);
    }


    @ApiOperation("重置持仓")
    @PostMapping("/reset")
    public CommonResult reset(@LoginUser Long userId, @ApiParam(value = "策略id", required = true) @RequestParam(value = "strategyId") Long strategyId) {
        // Reset is scoped by pairing the strategy id with the injected user id.
        return mixedStrategyService.reset(userId, strategyId);
    }
}

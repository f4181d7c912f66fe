package com.portal.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserTradingOn;
import com.core.response.TradingOnResponse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 用户跟单策略表 服务类
 * </p>
 *
 */
public interface UserTradingOnService extends IService<UserTradingOn> {

    /**
     * 获取首页行情数据
     * @return
     */
    List<Map> getIndexQuotation();

    /**
     * Takes a raw Page and returns an IPage of TradingOnResponse. video is a boxed Boolean and
     * type is an Integer.
     */
    IPage<TradingOnResponse> getList(Page page, Long strategyId, Long userId, Integer tradingPlatform, Boolean video, Integer type);

    CommonResult cutStrategy(List<Long> list, Integer isEnabled, Long userId);

    CommonResult setEnabled(Long userStrategyId, Long userId);

    /**
     * 跟单下到我的订单，然后同步仓位和仓位记录
     * @param createOrderRequest
     */
    void placeOrder(CreateOrderRequest createOrderRequest, TradingOnStrategy tradingOnStrategy);

    /**
     * Nine positional arguments in three runs: three Longs, then three BigDecimals, then three
     * Integers. A swap within one run compiles silently.
     */
    Boolean insertUserTradingOn(Long userId, Long tradingOn, Long dailyOrder, BigDecimal orderQuantity, BigDecimal amount, BigDecimal margin, Integer positionDirection, Integer profitPositive, Integer consecutiveLossAdditionalOrders);
    /**
     * 一键跟单
     * @param createOrderRequest
     * @param tradingOnStrategy
     */
    CommonResult manualPlaceOrder(CreateOrderRequest createOrderRequest, TradingOnStrategy tradingOnStrategy);

    /**
     * Both arguments are Long, userTradingOnId before userId.
     */
    CommonResult close(Long userTradingOnId,Long userId);

    BigDecimal getBiAnMarketPrice(String code);

    /**
     * userId then coinId, both Long; keep this order at call sites.
     */
    Long getAccountId(Long userId,Long coinId);

    /**
     * Same argument order as getAccountId: userId then coinId.
     */
    CurrencyMandate getMandate(Long userId, Long coinId);

    BigDecimal getTickerByInstrumentId(String code);
}

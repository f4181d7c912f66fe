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
     * Lists the user's strategies with their rise and floating loss: stageType 1 (or null) the
     * robot strategies, any other value the classic (mixed) strategies.
     */
    IPage<TradingOnResponse> getList(Page page, Long bourseId, Long userId, Integer strategyType, Boolean enabled, Integer stageType);

    CommonResult cutStrategy(List<Long> ids, Integer strategyType, Long userId);

    CommonResult setEnabled(Long strategyId, Long userId);

    /**
     * 跟单下到我的订单，然后同步仓位和仓位记录
     * @param createOrderRequest
     */
    void placeOrder(CreateOrderRequest createOrderRequest, TradingOnStrategy tradingOnStrategy);

    /**
     * Nine positional arguments in three runs: three Longs, then three BigDecimals, then three
     * Integers. A swap within one run compiles silently.
     */
    Boolean insertUserTradingOn(Long bourseId, Long userId, Long tradingOnId, BigDecimal floatingLoss, BigDecimal takeAmount, BigDecimal takeNum, Integer buyInNum, Integer type, Integer enabled);
    /**
     * 一键跟单
     * @param createOrderRequest
     * @param tradingOnStrategy
     */
    CommonResult manualPlaceOrder(CreateOrderRequest createOrderRequest, TradingOnStrategy tradingOnStrategy);

    /**
     * Stops all of the user's robot strategies on the exchange bourseId.
     */
    CommonResult close(Long bourseId,Long userId);

    BigDecimal getBiAnMarketPrice(String code);

    /**
     * userId then bourseId, both Long; keep this order at call sites.
     */
    Long getAccountId(Long userId,Long bourseId);

    /**
     * Same argument order as getAccountId: userId then bourseId.
     */
    CurrencyMandate getMandate(Long userId, Long bourseId);

    BigDecimal getTickerByInstrumentId(String code);
}

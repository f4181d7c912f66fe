package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.UserTransactionRecords;
import com.portal.query.MixedRecordsQuery;
import com.portal.query.PageQuery;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 用户交易记录表 服务类
 * </p>
 *
 */
public interface UserTransactionRecordsService extends IService<UserTransactionRecords> {

    CommonResult querylist(MixedRecordsQuery mixedRecordsQuery);

    /**
     * The PageQuery argument is named pageNum.
     */
    Map<String, Object> electronicBilling(Long userId, PageQuery pageNum);

    /**
     * The PageQuery argument is named pageNum, as in electronicBilling.
     */
    Map<String, Object> electronicBillingToday(Long userId, PageQuery pageNum);

    Map<String, Object> yearAndWeekprofit(Long userId);

    /**
     * Seventeen positional arguments. The first six are all BigDecimal, so a shifted argument
     * among them still compiles. Returns a primitive int.
     */
    int insertTransactionRecord(BigDecimal amount, BigDecimal interest, BigDecimal tradeValue, BigDecimal orderPrice, BigDecimal orderAmount, BigDecimal number, Integer orderSide, BigDecimal interestRate, Long userId, Boolean isCopyTradingOn, String instrumentCode, Long coinId, Long accountId, Boolean isRealTrade, Long message, BigDecimal principal, BigDecimal beforeBalance);

    /**
     * 查询所有平仓订单
     * @param tradingPlatform
     * @param userId
     * @param isRealTrade
     * @param strategyTradingOnId
     * @return
     */
    List<UserTransactionRecords> getTotalProfit(Integer tradingPlatform, Long userId, Long isRealTrade, Long strategyTradingOnId);
}

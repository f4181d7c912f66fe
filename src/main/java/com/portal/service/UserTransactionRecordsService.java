/*
 * Contract for UserTransactionRecords on top of MyBatis-Plus CRUD: record queries, overall and
 * same-day electronic billing, year and week profit, inserting a trade record, and fetching
 * records for profit totals.
 */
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

    Map<String, Object> electronicBilling(Long userId, PageQuery query);

    Map<String, Object> electronicBillingToday(Long userId, PageQuery query);

    Map<String, Object> yearAndWeekprofit(Long userId);

    /**
     * Takes seventeen positional arguments, with long runs of BigDecimal and two Boolean flags,
     * type and isFirstOrder. A shifted argument of the same type still compiles, so check each
     * call against this order.
     */
    int insertTransactionRecord(BigDecimal orderQuantity, BigDecimal orderPriceLimit, BigDecimal turnover, BigDecimal avgTransactionPrice, BigDecimal makePrice, BigDecimal brokerage, Integer replenishmentTimes, BigDecimal profit, Long userId, Boolean type, String symbol, Long bourseId, Long orderId, Boolean isFirstOrder, Long tradingOnId, BigDecimal orderPrice, BigDecimal buyPrice);

    /**
     * 查询所有平仓订单
     * @param type
     * @param userId
     * @param bourseId
     * @param tradingOnId
     * @return
     */
    List<UserTransactionRecords> getTotalProfit(Integer type, Long userId, Long bourseId, Long tradingOnId);
}

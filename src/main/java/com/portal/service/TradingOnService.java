package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.CoinType;
import com.core.pojo.TradingOn;
import com.portal.query.PageQuery;

import java.util.List;

public interface TradingOnService extends IService<TradingOn> {

    /**
     * type is Long and isFollow is Integer, so either one may be passed as null.
     */
    CommonPage getList(PageQuery query, Long type, Long userId, Integer isFollow);

    CommonResult detail(Long tradingOnId, Long userId);

    List<TradingOn> getByIds(List<Long> strategyIds);

    CommonResult strategyList(Long strategyId, Long userId);

    CommonResult removeStrategy(Long traderWithId, Long userId);

    /**
     * type is Long while value is Integer, so swapping those two fails to compile.
     */
    CommonPage getMixedList(PageQuery pageQuery, Long userId, Long type, Integer value, String tradeName);

    List<CoinType> coinSymbolList();

    /**
     * Returns a wildcard-typed CommonResult, unlike the raw results of the other methods here.
     */
    CommonResult<?> saveTrandon(Long userId, String symbol, Long id);
}

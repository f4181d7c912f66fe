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
     * Pairs of one exchange with the user's strategies: a null strategyType lists all pairs, 2
     * the paused ones, any other value the strategies of that type.
     */
    CommonPage getList(PageQuery query, Long bourseId, Long userId, Integer strategyType);

    CommonResult detail(Long tradingOnId, Long userId);

    List<TradingOn> getByIds(List<Long> ids);

    CommonResult strategyList(Long tradingOnId, Long userId);

    CommonResult removeStrategy(Long strategyId, Long userId);

    /**
     * As getList, for the classic (mixed) strategies; a non-empty coinType filters by quote coin.
     */
    CommonPage getMixedList(PageQuery query, Long bourseId, Long userId, Integer strategyType, String coinType);

    List<CoinType> coinSymbolList();

    /**
     * Stores every live OKEx swap instrument as a trading pair of exchange 3.
     */
    CommonResult<?> saveTrandon(Long userId, String instId, Long bourseId);
}

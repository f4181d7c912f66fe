/*
 * Looks up cross-coin trading pairs by exchange and pair name, by id list, or by strategy id list.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.StraddleTradingOn;
import com.core.response.TradingOnListResponse;

import java.util.List;

/**
 * <p>
 * 用户跨币种币种表 服务类
 * </p>
 *
 */
public interface StraddleTradingOnService extends IService<StraddleTradingOn> {

    List<TradingOnListResponse> getTradingOnList(Long bourseId, String tradingOn);

    /**
     * Unlike the other two, wraps its answer in a CommonResult instead of a plain list.
     */
    CommonResult getTradingOn(List<Long> ids);

    List<TradingOnListResponse> getByStrategyIds(List<Long> ids);
}

package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.Straddle;
import com.core.response.StraddleStrategyResponse;

/**
 * <p>
 * 用户跨币种交易币种表 服务类
 * </p>
 *
 */
public interface StraddleService extends IService<Straddle> {

    /**
     * 跨币种下单
     * @param item
     * @param straddle
     */
    void placeOrder(StraddleStrategyResponse item, Straddle straddle);
}

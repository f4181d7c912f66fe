package com.portal.service;

import com.common.result.CommonResult;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.pojo.PositionrbtStragy;

/**
 * Order placement and leverage settings for position robot strategies. Each call is scoped by a
 * strategy as well as by the order or user given.
 */
public interface PositionrbtService {


    /**
     * 下单
     * @param positionrbtStragy
     * @param placeOrder
     * @param type
     * @param clOrdId
     */
    void placeOrder(PositionrbtStragy positionrbtStragy, PlaceOrder placeOrder, Integer type, String clOrdId);

    /**
     * 获得杠杆率
     * @param userId
     * @param symbol
     * @param accountType
     * @param strategyId
     * @return
     */
    CommonResult<?> getLevelRate(Long userId, String symbol, String accountType, Long strategyId);

    /**
     * 更新杠杆率
     * @param userId
     * @param symbol
     * @param leveRate
     * @param mgnMode
     * @param strategyId
     * @return
     */
    public CommonResult<?> updateLevelRate(Long userId,String symbol,String leveRate,Integer mgnMode,Long strategyId);


}

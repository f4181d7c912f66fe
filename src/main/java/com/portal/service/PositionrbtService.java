package com.portal.service;

import com.common.result.CommonResult;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.pojo.PositionrbtStragy;

/**
 * Order placement on OKEx for position robot strategies, and leverage settings, which are scoped
 * by user and exchange.
 */
public interface PositionrbtService {


    /**
     * 下单
     * @param positionrbtStragy
     * @param placeOrder
     * @param type
     * @param switched
     */
    void placeOrder(PositionrbtStragy positionrbtStragy, PlaceOrder placeOrder, Integer type, String switched);

    /**
     * 获得杠杆率
     * @param userId
     * @param instId
     * @param mgnMode
     * @param bourseId
     * @return
     */
    CommonResult<?> getLevelRate(Long userId, String instId, String mgnMode, Long bourseId);

    /**
     * 更新杠杆率
     * @param userId
     * @param instId
     * @param mgnMode
     * @param lever
     * @param bourseId
     * @return
     */
    public CommonResult<?> updateLevelRate(Long userId,String instId,String mgnMode,Integer lever,Long bourseId);


}

package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.UserPositionTradingon;

import java.math.BigDecimal;

/**
 * <p>
 * 用户现有订单表 服务类
 * </p>
 *
 */
public interface UserPositionTradingonService extends IService<UserPositionTradingon> {

    /**
     * Takes twelve positional arguments. contractCode and direction are both String and are separate
     * parameters, so a swap between them compiles.
     */
    boolean insertTradingon(Long userId, String contractCode, BigDecimal openPrice, BigDecimal closePrice, String positionNum, Integer type, Long orderId, Integer documentaryNum, String direction, Integer leverRate, String orderType, Long bourseId);

}

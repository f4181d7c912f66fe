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
     * Takes twelve positional arguments. instId and instId1 are both String and are separate
     * parameters, so a swap between them compiles.
     */
    boolean insertTradingon(Long userId, String instId, BigDecimal pos, BigDecimal openingPrice, String baseSide, Integer status, Long strategyId, Integer source, String instId1, Integer lever, String posSide, Long orderId);

}

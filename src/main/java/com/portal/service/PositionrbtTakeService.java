package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.PositionrbtStragy;
import com.core.pojo.PositionrbtTake;
import com.core.query.TakePositionrbtQuery;
import com.core.response.PositionrbtTakeRuningResp;

import java.math.BigDecimal;
import java.util.List;

/**
 * <p>
 * 仓位商品持仓表 服务类
 * </p>
 *
 */
public interface PositionrbtTakeService extends IService<PositionrbtTake> {

    List<PositionrbtTake> getByStragyId(Long id);

    void createTake(Long id);

    CommonResult<?> getTakePosition(TakePositionrbtQuery form);

    /**
     * The balance is asked per user and exchange, not per user alone.
     */
    BigDecimal getAccountBanlce(Long userId,Long bourseId);

    /**
     * Switches a strategy on or off by id, alongside updateByStragyId, which works from a whole
     * strategy.
     */
    void updateEnable(Long stragyId, boolean enabled);

    void updateByStragyId(PositionrbtStragy positionrbtStragy);

    List<PositionrbtTakeRuningResp> getRuningPositions();
}

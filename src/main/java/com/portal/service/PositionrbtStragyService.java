package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.PositionrbtStragy;
import com.portal.form.PositionrbtStragyForm;

import java.util.List;

/**
 * <p>
 * 仓位商品策略表 服务类
 * </p>
 *
 */
public interface PositionrbtStragyService extends IService<PositionrbtStragy> {

    CommonResult<?> placeSetting(PositionrbtStragyForm form);

    CommonResult<?> getPlaceSetting(Long userId, Long bourseId, Long trandonId, Integer createType);

    CommonResult<?> switchRbt(Long strategyId, Integer state, Long userId);

    List<PositionrbtStragy> stragyListByTrandnonId(Long userId);

    /**
     * Switching, closing and adding take the user id along with the strategy id, so the strategy is
     * addressed for that user.
     */
    CommonResult<?> closePosition(Long id, Long bourseId, Long userId);

    CommonResult<?> addPosition(Long id, Integer num, Long bourseId, Long userId);

}

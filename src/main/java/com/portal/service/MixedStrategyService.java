/*
 * Extends IService CRUD for MixedStrategy; apart from form-based setup, the full listing and
 * updateEnable, the calls take currentUserId first, followed by ids.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.MixedStrategy;
import com.portal.form.MixedStrategyForm;

import java.util.List;

public interface MixedStrategyService extends IService<MixedStrategy> {

    CommonResult setStrate(MixedStrategyForm mixedStrategyForm);

    CommonResult setManyStrate(MixedStrategyForm mixedStrategyForm);

    List<MixedStrategy> mixedStrateList();

    /**
     * Takes a primitive boolean and no user id, unlike switchRoobt, which takes currentUserId and
     * an Integer enabled flag.
     */
    void updateEnable(Long id, boolean enable);

    /**
     * 设置默认策略
     *
     * @param exchange_id
     * @param currency_id
     */
    CommonResult<?> defaultStrage(Long currentUserId, Long exchange_id, Long currency_id);

    /**
     * 策略明细
     *
     * @param tradingOnId
     * @param bourseId
     */
    CommonResult transactionDetail(Long currentUserId, Long tradingOnId, Long bourseId);

    CommonResult switchRoobt(Long currentUserId, Long strategyId, Integer enabled);

    MixedStrategy mixedStrateByUserId(Long currentUserId, Long exchange_id, Long currency_id);

    /**
     * Shares arguments and return type with mixedStrateByUserId, returning the entity directly
     * rather than a CommonResult.
     */
    MixedStrategy mixedStrateByUserIdCanNo(Long currentUserId, Long exchange_id, Long currency_id);

    CommonResult reset(Long currentUserId, Long strategyId);

}

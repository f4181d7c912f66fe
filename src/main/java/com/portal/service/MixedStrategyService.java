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
     * Takes a primitive boolean, while switchRoobt below takes an Integer enabled flag.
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
     * @param exchange_id
     * @param currency_id
     */
    CommonResult transactionDetail(Long currentUserId, Long exchange_id, Long currency_id);

    CommonResult switchRoobt(Long currentUserId, Long exchange_id, Integer enabled);

    MixedStrategy mixedStrateByUserId(Long currentUserId, Long exchange_id, Long currency_id);

    /**
     * Same parameter types as mixedStrateByUserId, but the first argument is named id rather than
     * currentUserId.
     */
    MixedStrategy mixedStrateByUserIdCanNo(Long id, Long exchange_id, Long currency_id);

    CommonResult reset(Long currentUserId, Long strategyId);

}

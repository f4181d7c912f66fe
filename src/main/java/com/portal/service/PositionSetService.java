package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.PositionSet;
import com.portal.form.PartSellForm;
import com.portal.form.PositionSetForm;
import com.portal.form.RepairBuyForm;
import com.portal.query.MixedRecordsQuery;

/**
 * <p>
 * 仓位商品策略设置表 服务类
 * </p>
 */
public interface PositionSetService extends IService<PositionSet> {

    boolean setPosition(PositionSetForm form);

    /**
     * One call applies to every pair id in the array, together with the exchange, user and repair
     * type given.
     */
    CommonResult stopRepair(int[] tradingOnIds,Long bourseId,Long userId,Integer repairType);

    /**
     * The sell type (0 buy, 1 clear, 2 part sell) is passed apart from the form, so one form type
     * serves each.
     */
    CommonResult<?> partSellOrOther(PartSellForm form,Integer sellType);

    CommonResult<?> repairBuy(RepairBuyForm repairBuyForm,Integer type);

    CommonResult<?> records(MixedRecordsQuery queryForm);

    PositionSet getPosition(Long userId);
}

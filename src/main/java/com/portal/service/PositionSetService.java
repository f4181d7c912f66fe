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
     * One call applies to every id in the array, together with the user, strategy and flag given.
     */
    CommonResult stopRepair(int[] ids,Long userId,Long strategyId,Integer flag);

    /**
     * The side is passed apart from the form, so one form type serves either direction.
     */
    CommonResult<?> partSellOrOther(PartSellForm form,Integer side);

    CommonResult<?> repairBuy(RepairBuyForm repairBuyForm,Integer side);

    CommonResult<?> records(MixedRecordsQuery queryForm);

    PositionSet getPosition(Long userId);
}

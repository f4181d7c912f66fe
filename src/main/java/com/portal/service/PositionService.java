package com.portal.service;

import com.common.result.CommonResult;
import com.portal.form.PositionPlaceOrderForm;
import com.portal.form.ProfitAndLossForm;
import com.portal.query.LightningLiquidationRuquest;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Per-user methods take the user id as their last parameter. getCoinFees, getCoinNewPrice,
 * getSwapContractSize and getSwapContractSizeN carry no user and so give the same answer for every
 * user.
 */
public interface PositionService {


    /**
     * 发起委托
     */
    CommonResult placeOrder(PositionPlaceOrderForm form,Long userId);

    /**
     * Takes the same form and user as placeOrder but returns nothing, so its outcome is not
     * visible to the caller.
     */
    BigDecimal placeOrderPosition(PositionPlaceOrderForm form,Long userId);

    /**
     * 获取用户手续费费率
     */
    Map<String,String> getUserFees(String coin,Long id);

    /**
     * 闪电平仓
     * @param lightningLiquidationRuquest
     * @param id
     * @return
     */
    CommonResult lightningLiquidation(LightningLiquidationRuquest lightningLiquidationRuquest,Long id);

    /**
     * 获取用户持仓
     * @param type
     * @param leveRage
     * @param id
     * @return
     */
    Map queryPositionForType(String type,Integer leveRage,Long id);

    /**
     * 逐仓盈亏设置
     * @param form
     * @param id
     * @return
     */
    CommonResult doPositionForType(ProfitAndLossForm form,Long id);


    /**
     * 获取用户指定币种持仓信息
     */
    Map getUserPositionInfo(String symbol,Integer leverRage,Long userId);

    /**
     * 获取用户持仓信息
     * @param symbol
     * @param leverRage
     * @param userId
     * @return
     */
    Map getUserPositionLeveRate(String symbol,Integer leverRage,Long userId);


    /**
     * 获取费率
     */
    Map<String, Object> getCoinFees(String coin);


    /**
     * 撤单
     * @param instId
     * @param ordId
     * @param userId
     * @param type
     * @param leveRate
     * @return
     */
    CommonResult cancelOrder(String instId, String ordId, Long userId,Integer type,Integer leveRate);


    CommonResult getSwapContractSize(String type, String orderId);

    /**
     * 获取最新价格
     * @param coin
     * @return
     */
    BigDecimal getCoinNewPrice(String coin);


    /**
     * Takes the size as a String, so callers must pass a numeric text.
     */
    BigDecimal getSwapContractSizeN(String instId,String size);

}

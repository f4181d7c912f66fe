package com.portal.service;

import com.common.result.CommonResult;
import com.portal.form.PositionPlaceOrderForm;
import com.portal.form.ProfitAndLossForm;
import com.portal.query.LightningLiquidationRuquest;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Per-user methods take the user id last, cancelOrder third. getCoinFees, getCoinNewPrice,
 * getSwapContractSize and getSwapContractSizeN carry no user and so give the same answer for every
 * user.
 */
public interface PositionService {


    /**
     * 发起委托
     */
    CommonResult placeOrder(PositionPlaceOrderForm form,Long userId);

    /**
     * Takes the same form and user as placeOrder and returns the realised profit of a limit
     * order, zero otherwise.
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
     * @param contractCode
     * @param type
     * @param id
     * @return
     */
    Map queryPositionForType(String contractCode,Integer type,Long id);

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
    Map getUserPositionInfo(String symbol,Integer type,Long userId);

    /**
     * 获取用户持仓信息
     * @param symbol
     * @param type
     * @param userId
     * @return
     */
    Map getUserPositionLeveRate(String symbol,Integer type,Long userId);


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
     * @param canlType
     * @return
     */
    CommonResult cancelOrder(String instId, String ordId, Long userId,Integer type,Integer canlType);


    CommonResult getSwapContractSize(String contractCode, String supportMarginMode);

    /**
     * 获取最新价格
     * @param coin
     * @return
     */
    BigDecimal getCoinNewPrice(String coin);


    /**
     * Passes supportMarginMode to the exchange's contract info query, as getSwapContractSize does.
     */
    BigDecimal getSwapContractSizeN(String instId,String supportMarginMode);

}

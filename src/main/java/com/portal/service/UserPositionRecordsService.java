package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.UserPositionRecords;
import com.portal.query.PageQuery;

import java.math.BigDecimal;

/**
 * <p>
 * 用户仓位记录表 服务类
 * </p>
 *
 */
public interface UserPositionRecordsService extends IService<UserPositionRecords> {

    /**
     * Takes twenty-six positional arguments, with long runs of BigDecimal such as profitAmount,
     * amount and placeTimes. A shifted argument of the same type still compiles, so check every
     * call against this order.
     */
    boolean insertRecords(String code, BigDecimal price, String orderSide, String orderType, Integer isRealTrade, String orderId, BigDecimal profitAmount, BigDecimal amount, BigDecimal placeTimes, Long userId, BigDecimal profitAmount1, BigDecimal openingPrice, BigDecimal endingPrice, BigDecimal margin,BigDecimal singleLimit, BigDecimal strategySetupMode, Integer tradingPlatform, String PositionSide, BigDecimal stopLossPercentage, Integer entrustType, Integer type, Long message, BigDecimal purchaseQuantity, BigDecimal orderQuantity, Long strategyDailyOrderId, Long clientId);

    String getPlaceOrderDays(Long userId);

    /**
     * 获取仓位管理详情数据
     * @param userId
     * @return
     */
    CommonResult withDocumentManageInfo(Long userId);

    /**
     * 查询跟单数据
     * @param userId
     * @param query
     * @return
     */
    CommonResult documentaryWithMyList(Long userId, PageQuery query);

    /**
     * 修改是否展示仓位
     * @param recordId
     * @param isSharePositionDocumentary
     * @return
     */
    CommonResult sharePositionDocumentary(Long recordId,Integer isSharePositionDocumentary);
}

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
     * Takes twenty-six positional arguments, with long runs of BigDecimal such as tradeVolume,
     * tradeTurnover and fee. A shifted argument of the same type still compiles, so check every
     * call against this order.
     */
    boolean insertRecords(String contractCode, BigDecimal volume, String direction, String offset, Integer leverRate, String orderPriceType, BigDecimal tpTriggerPrice, BigDecimal slTriggerPrice, BigDecimal triggerPrice, Long orderId, BigDecimal tradeVolume, BigDecimal tradeTurnover, BigDecimal fee, BigDecimal tradeAvgPrice,BigDecimal marginFrozen, BigDecimal profit, Integer status, String marginMode, BigDecimal realProfit, Integer isTpsl, Integer type, Long userId, BigDecimal price, BigDecimal flatPrice, Long transactionId, Long bourseId);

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
     * @param userId
     * @param isDocumentaryAllowed
     * @return
     */
    CommonResult sharePositionDocumentary(Long userId,Integer isDocumentaryAllowed);
}

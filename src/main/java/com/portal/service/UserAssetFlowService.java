package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.UserAssetFlow;
import com.core.query.MyAwardQuery;
import com.core.response.MyAwardResponse;
import com.portal.query.FhUserAssetFlowQuery;
import com.portal.query.UserAssetFlowQuery;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Map;

/**
 * <p>
 * 用户资产流水表 服务类
 * </p>
 *
 */
public interface UserAssetFlowService extends IService<UserAssetFlow> {

    CommonPage getList(UserAssetFlowQuery userAssetFlowQuery);

    CommonPage getDetailList(FhUserAssetFlowQuery userAssetFlowQuery);

    /**
     * Arguments are positional: amount, before and after are all BigDecimal, and stat and
     * isAccount are both Boolean. Two of the same type can be swapped without a compile error.
     */
    Long insertFlow(Long userId, BigDecimal amount, String des, Integer type, Boolean stat, Boolean isAccount, BigDecimal before, BigDecimal after);

    /**
     * Declares the checked ParseException, so every caller must catch or rethrow it.
     */
    CommonResult rankingList(Long userId) throws ParseException;

    /**
     * 排行榜
     * @return
     */
    Map<String,Object> rankingMap();

    /**
     * 系统统计数据
     * @param userId
     * @return
     */
    Map<String,Object> turnoverSysMap(Long userId);

    MyAwardResponse myAward(Long userId);

    CommonPage myDividend(MyAwardQuery query, Long userId);
}

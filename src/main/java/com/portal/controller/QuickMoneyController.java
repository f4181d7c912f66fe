/*
 * Serves dividend and reward data under /quick_money. UserLevelService supplies the level table
 * and computes each user's awards and dividends. UserAssetFlowService supplies the dividend
 * asset-flow list.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.pojo.UserLevel;
import com.core.query.MyAwardQuery;
import com.core.response.MyAwardResponse;
import com.core.response.UserAssetFlowResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.FhUserAssetFlowQuery;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserLevelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 快速赚钱
 * </p>
 *
 */
@Api(tags = "快速赚钱")
@RestController
@RequestMapping("/quick_money")
public class QuickMoneyController {

    @Autowired
    UserLevelService userLevelService;

    @Autowired
    UserAssetFlowService userAssetFlowService;

    /**
     * list() returns the UserLevel rows with no user argument, so every caller gets the same
     * table.
     */
    @ApiOperation(value = "分红奖" , response = UserLevel.class)
    @PostMapping("/bonusAward")
    public CommonResult<?> bonusAward() {
        return CommonResult.success(userLevelService.list());
    }


    @ApiOperation(value = "我的奖励" , response = MyAwardResponse.class)
    @PostMapping("/myAward")
    public CommonResult<?> myAward(@LoginUser Long userId) {
        return userLevelService.myAward(userId);
    }

    /**
     * The user id is passed beside the query rather than written into it, unlike the list endpoint
     * below.
     */
    @ApiOperation(value = "我的分红" , response = MyAwardResponse.class)
    @PostMapping("/myDividend")
    public CommonResult<?> myDividend(MyAwardQuery query, @LoginUser Long userId) {
        return userLevelService.myDividend(query,userId);
    }

    @ApiOperation(value = "获取分红资产流水列表" ,response = UserAssetFlowResponse.class)
    @PostMapping("/list")
    public CommonResult list(FhUserAssetFlowQuery query, @LoginUser Long userId) {
        query.setUserId(userId);
        return CommonResult.success(userAssetFlowService.getDetailList(query));
    }

}

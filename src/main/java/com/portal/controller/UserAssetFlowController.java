/*
 * Serves a user's asset-flow data under /api/user-asset-flow: a filtered list, a ranking and a
 * turnover map, each tied to the @LoginUser-annotated userId. Instead of letting two failure cases
 * reach the client as exceptions, it turns them into error results with a fixed no-data message: a
 * ParseException from the ranking service, and a null or empty turnover map.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.response.UserAssetFlowResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.UserAssetFlowQuery;
import com.portal.service.UserAssetFlowService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "用户资产")
@RestController
@RequestMapping("/api/user-asset-flow")
public class UserAssetFlowController {

    @Autowired
    private UserAssetFlowService userAssetFlowService;


    /**
     * 获取列表
     */
    @ApiOperation(value = "获取用户资产流水列表", response = UserAssetFlowResponse.class)
    @PostMapping("/list")
    public CommonResult list(UserAssetFlowQuery query, @LoginUser Long userId) {
        // The query is bound from request parameters, so setting userId here replaces any userId
        // the client sent and limits the list to this user.
        query.setUserId(userId);
        return CommonResult.success(userAssetFlowService.getList(query));
    }

    /**
     * 排行榜
     */
    @ApiOperation(value = "排行榜")
    @PostMapping("/rankingList")
    public CommonResult rankingList(@LoginUser Long userId) {
        try {
            return userAssetFlowService.rankingList(userId);
        } catch (ParseException e) {
            return CommonResult.error("暂无数据");
        }
    }

    /**
     * 交易额
     */
    @ApiOperation(value = "交易额")
    @PostMapping("/turnoverSysMap")
    public CommonResult turnoverSysMap(@LoginUser Long userId) {
        Map<String, Object> stringObjectMap = userAssetFlowService.turnoverSysMap(userId);
        // commons-lang3 ObjectUtils.isEmpty is true for both null and an empty map, so either case
        // yields an error rather than a success with no data.
        if (ObjectUtils.isEmpty(stringObjectMap)) {
            return CommonResult.error("暂无数据");
        }
        return CommonResult.success(stringObjectMap);
    }

}

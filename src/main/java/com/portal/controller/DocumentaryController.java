/*
 * Serves copy-trading endpoints under /documentary and splits the work between two services.
 * UserDocumentaryService handles lists, history, search, summary and cancellation, and
 * DocumentaryService handles starting to follow and the follow-management list. Query and form
 * objects are bound from request parameters. Handlers that act for the caller set or compare the
 * injected user id before delegating. Most handlers return the service's CommonResult as is, while
 * followList wraps a plain service result in CommonResult.success.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.Documentary;
import com.core.pojo.PositionrbtTake;
import com.core.pojo.UserDocumentary;
import com.core.response.DocumentaryFollowResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.DocumentaryQuery;
import com.portal.query.PageQuery;
import com.portal.service.DocumentaryService;
import com.portal.service.UserDocumentaryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "跟单")
@RestController
@RequestMapping("/documentary")
public class DocumentaryController {

    @Autowired
    UserDocumentaryService userDocumentaryService;

    @Autowired
    DocumentaryService documentaryService;

    @ApiOperation("获取跟随者列表")
    @PostMapping("/getDocumentaryer")
    public CommonResult<?> getDocumentaryer(DocumentaryQuery query){
        // Filtering and paging come entirely from DocumentaryQuery fields bound from the request;
        // no login user is applied here.
        return userDocumentaryService.getDocumentaryer(query);
    }

    @ApiOperation(value = "历史持仓", response = PositionrbtTake.class)
    @PostMapping("/getHistoricalPosition")
    public CommonResult<?> getHistoricalPosition(DocumentaryQuery query){
        return userDocumentaryService.getHistoricalPosition(query);
    }

    @ApiOperation("跟单")
    @PostMapping("/doDocumentary")
    public CommonResult<?> doDocumentary(Documentary documentary, @LoginUser Long userId){
        // Overwrites any childUserId bound from the request with the logged-in user, so the caller
        // is always recorded as the follower.
        documentary.setChildUserId(userId);
        return documentaryService.doDocumentary(documentary);
    }

    @ApiOperation("跟单列表")
    @PostMapping("/documentaryList")
    public CommonResult<CommonPage<UserDocumentary>> documentaryList(PageQuery pageQuery){
        // PageQuery alone drives the page; the caller's identity is not passed to the service.
        return userDocumentaryService.documentaryList(pageQuery);
    }

    @ApiOperation("取消跟单")
    @PostMapping("/delDocumentary")
    public CommonResult<CommonPage<UserDocumentary>> delDocumentary(@ApiParam("被跟随者id:parentId") @RequestParam(value = "parentId",required = false) Long parentId,
                                                                    @ApiParam("策略id") @RequestParam(value = "stragyId",required = false)Long stragyId,
                                                                    @ApiParam("跟随者id:childId") @RequestParam(value = "childId",required = false)Long childId,
                                                                    @LoginUser Long userId){
        // 只能取消自己的跟单
        if (!Objects.equals(childId, userId)) {
            // Objects.equals treats a missing childId against a non-null user id as a mismatch.
            // For example, childId=5 with userId=7 gets this error, while childId=7 proceeds.
            return CommonResult.error("暂无数据");
        }
        // The service takes parentId, childId, stragyId in that order. childId here equals the
        // caller's id, and the two optional ids may still be null.
        return userDocumentaryService.delDocumentary(parentId,childId,stragyId);
    }


    @ApiOperation("获取跟单综合信息")
    @PostMapping("/getDocumentaryDetail")
    public CommonResult<?> getDocumentaryDetail(Long userId){
        // userId is bound from the request parameter rather than from LoginUser, so the caller
        // chooses whose summary is returned.
        return userDocumentaryService.getDocumentaryDetail(userId);
    }

    @ApiOperation("搜索跟单者")
    @PostMapping("/findDocumentor")
    public CommonResult<?> findDocumentor(@ApiParam("昵称:nickname") @RequestParam(value = "nickname" ,required = false) String nickname){
        // nickname is optional, so null reaches the service when it is omitted.
        return userDocumentaryService.findDocumentor(nickname);
    }

    @ApiOperation("跟单管理-跟随列表")
    @PostMapping("/followList")
    public CommonResult<DocumentaryFollowResponse> followList(PageQuery query, @LoginUser Long userId){
        // The service returns a DocumentaryFollowResponse directly, and it is always wrapped as a
        // success result here.
        return CommonResult.success(documentaryService.followList(query,userId));
    }
}

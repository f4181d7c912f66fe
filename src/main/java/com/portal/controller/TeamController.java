/*
 * Serves the community (team) views of the logged-in user, covering direct referral counts, group
 * counts, referred users, team members and agent-level setup. Most handlers forward the @LoginUser
 * id to TeamService, UserLevelService, UserService or ProxLevelService. updateProxLevel checks
 * that the target user was referred by the caller before saving a level under the caller as
 * parent. It also converts the submitted rate into a fraction before storing it.
 */
package com.portal.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.result.CommonResult;
import com.core.pojo.ProxLevel;
import com.core.pojo.User;
import com.core.response.ReferrerResponse;
import com.core.response.TeamResponse;
import com.portal.annotation.LoginUser;
import com.portal.query.PageQuery;
import com.portal.service.ProxLevelService;
import com.portal.service.TeamService;
import com.portal.service.UserLevelService;
import com.portal.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "社区")
@RestController
@RequestMapping("/api/community")
public class TeamController {
    @Autowired
    private TeamService teamService;

    @Autowired
    private UserLevelService userLevelService;

    @Autowired
    private UserService userService;

    @Autowired
    private ProxLevelService proxLevelService;

    @ApiOperation(value = "获取直推人数", response = TeamResponse.class)
    @PostMapping("/getReferrer")
    public CommonResult getReferrer(@LoginUser Long userId) {
        // TeamService builds the whole CommonResult, so this endpoint returns it unchanged.
        return teamService.getReferrer(userId);
    }

    @ApiOperation(value = "获取社区人数", response = TeamResponse.class)
    @PostMapping("/getGroup")
    public CommonResult getGroup(@LoginUser Long userId) {
        return teamService.getGroup(userId);
    }

    @ApiOperation(value = "获取直推用户", response = ReferrerResponse.class)
    @PostMapping("/getUserList")
    public CommonResult getUserList(@LoginUser Long userId, PageQuery query) {
        // The paging parameters are bound from the request and passed with the user id, and the
        // service does the paging.
        return teamService.getUserList(userId, query);
    }

    @ApiOperation(value = "获取团队", response = User.class)
    @PostMapping("/getTeamUsers")
    public CommonResult getTeamUsers(@LoginUser Long userId, PageQuery query) {
        // The full User entity is loaded first because getGroupUser takes a User rather than an
        // id.
        return CommonResult.success(userLevelService.getGroupUser(userService.getById(userId), query));
    }

    @ApiOperation(value = "添加/修改代理等级")
    @PostMapping("/updateProxLevel")
    public CommonResult updateProxLevel(@LoginUser Long parentId,
                                        @ApiParam(value = "用户id",required = true)@RequestParam("userId") String userId,
                                        @ApiParam(value = "代理名称")@RequestParam(value = "levelName",required = true) String levelName,
                                        @ApiParam(value = "比例")@RequestParam(value = "leveRote",required = true) BigDecimal leveRote){
        // Only the logged-in user's direct referrals get a level, under the logged-in user as parent.
        User user = userService.getById(Long.parseLong(userId));
        // The check fails both when no user has that id and when the user's referrer differs from
        // the caller. Both cases give the same "unauthorized" error, so nothing is written.
        if (user == null || !parentId.equals(user.getReferrer())) return CommonResult.error("未授权");
        // The rate is divided by 100 and cut to two decimals with ROUND_DOWN. For example, 12.345
        // becomes 0.12345 and is stored as 0.12, and 5 becomes 0.05. The ids are passed on as
        // strings, and the caller's id goes in as the parent.
        return CommonResult.success(proxLevelService.updateProxLevel(userId, levelName, leveRote.divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_DOWN), parentId.toString()));
    }

    @ApiOperation(value = "获取代理等级", response = ProxLevel.class)
    @PostMapping("/getProxLevel")
    public CommonResult getProxLevel(){
        LambdaQueryWrapper<ProxLevel> lambda = new LambdaQueryWrapper<>();
        // The filter is fixed at userId equal to 1 and ignores the logged-in user, so every caller
        // gets the same list of ProxLevel rows.
        lambda.eq(ProxLevel::getUserId, 1L);
        List<ProxLevel> list = proxLevelService.list(lambda);
        return CommonResult.success(list);
    }

}

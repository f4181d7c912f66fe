/*
 * Reports a user's referral network: direct referrals, the whole downline, and a paged list of
 * direct referrals with per-person figures. Direct referrals are users whose referrer field equals
 * the user's id. getGroupList walks further levels one at a time, one database query per user,
 * collecting ids into the list passed in. getActive counts active and inactive users in a list,
 * and daily and total profit come from recordsMapper.getReferrerProfit over a set of user ids.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.common.result.CommonResult;
import com.core.mapper.UserAssetFlowMapper;
import com.core.mapper.UserTransactionRecordsMapper;
import com.core.page.CommonPage;
import com.core.pojo.ProxLevel;
import com.core.pojo.User;
import com.core.query.QueryLambda;
import com.core.response.ReferrerResponse;
import com.core.response.TeamResponse;
import com.portal.query.PageQuery;
import com.portal.service.ProxLevelService;
import com.portal.service.TeamService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class TeamServiceImpl implements TeamService {

    @Autowired
    private UserService userService;


    @Autowired
    private UserAssetFlowMapper flowMapper;

    @Autowired
    private UserTransactionRecordsMapper recordsMapper;

    @Autowired
    private ProxLevelService proxLevelService;


    /**
     * 我的推荐人
     *
     * @param userId
     * @return
     */
    @Override
    public CommonResult getReferrer(Long userId) {
        TeamResponse response = new TeamResponse();
        //推荐人
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(User::getReferrer, userId);
        List<User> list = userService.list(wrapper);

        //激活与未激活人数
        Map<String, Long> map = getActive(list);
        // Both counts cover direct referrals only, not deeper levels.
        response.setActive(map.get("active"));
        response.setNotActive(map.get("notActive"));

        //获取日收益与总收益
        wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(User::getReferrer, userId);
        List<Long> ids = list.stream().map(User::getId).collect(Collectors.toList());
        // Profit is queried only for a non-empty id list; with no referrals both figures are zero.
        if (!CollectionUtils.isEmpty(ids)) {
            //日收益
            BigDecimal dayProfit = recordsMapper.getReferrerProfit(ids, true);
            response.setDayProfit(dayProfit);
            //总收益
            BigDecimal sumProfit = recordsMapper.getReferrerProfit(ids, null);
            response.setSumProfit(sumProfit);
        }else{
            response.setDayProfit(BigDecimal.ZERO);
            response.setSumProfit(BigDecimal.ZERO);
        }

        return CommonResult.success(response);
    }

    /**
     * 我的团队
     *
     * @param userId
     * @return
     */
    @Override
    public CommonResult getGroup(Long userId) {

        TeamResponse response = new TeamResponse();
        //获取当前登录用户 的推荐人
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(User::getReferrer, userId);
        List<User> userList = userService.list(wrapper);
        List<Long> ids = userList.stream().map(User::getId).collect(Collectors.toList());

        // Expands the direct referrals to the whole downline at every level, with no activity
        // filter.
        ids = getGroupList(ids, userList, false);

        // The user is counted with their own team, so the activity counts and profits include
        // them.
        ids.add(userId);

        //激活人数
        if (ids != null && ids.size() > 0) {
            wrapper = new QueryWrapper<>();
            // The users are reloaded by id so their activity flags can be counted.
            wrapper.lambda().in(User::getId, ids);
            List<User> list = userService.list(wrapper);
            Map<String, Long> map = getActive(list);
            response.setActive(map.get("active"));
            response.setNotActive(map.get("notActive"));

            //日收益
            BigDecimal dayProfit = recordsMapper.getReferrerProfit(ids, true);
            response.setDayProfit(dayProfit);
            //总收益
            BigDecimal sumProfit = recordsMapper.getReferrerProfit(ids, null);
            response.setSumProfit(sumProfit);
        }else{
            response.setActive(0L);
            response.setNotActive(0L);
            response.setDayProfit(BigDecimal.ZERO);
            response.setSumProfit(BigDecimal.ZERO);
        }

        return CommonResult.success(response);
    }

    /**
     * 获取我的推荐人列表 及佣金
     *
     * @param userId
     * @param query
     * @return
     */
    @Override
    public CommonResult getUserList(Long userId, PageQuery query) {
        // Pages only the user's direct referrals; each row on the page then costs further queries
        // for its level, its team and its referral count.
        Page page = new Page<>(query.getPageNum(), query.getPageSize());

        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(User::getReferrer, userId);

        List<ReferrerResponse> responseList = new ArrayList<>();
        Page<User> userPage = userService.page(page, wrapper);
        if (userPage.getRecords() != null && userPage.getRecords().size() > 0) {
            for (User user : userPage.getRecords()) {
                List<Long> ids = new ArrayList<>();
                ReferrerResponse response = new ReferrerResponse();
                // Users without a level keep a null level name and ratio; the ratio is stored as a
                // fraction and shown as a percentage, e.g. 0.05 × 100 = 5.00.
                if (!ObjectUtils.isEmpty(user.getProxLevelId())) {
                    ProxLevel proxLevel = proxLevelService.getById(user.getProxLevelId());
                    response.setProxLevelName(proxLevel.getProxName());
                    response.setBackRatio(proxLevel.getBackRatio().multiply(BigDecimal.valueOf(100L)));
                }
                response.setUsername(user.getUsername());
                response.setCreateTime(user.getCreateTime());
                response.setUserId(user.getId().toString());

                //团队人数
                wrapper = new QueryWrapper<>();
                // Team size counts only active users: this row's active direct referrals, then at
                // each deeper level only active referrals of those already collected, so an
                // inactive user's own downline is not counted.
                wrapper.lambda().eq(User::getReferrer, user.getId()).eq(User::getIsActive, 1);
                List<User> list = userService.list(wrapper);

                // The list starts empty, so the row's user is not part of their own team size.
                ids = getGroupList(ids, list, true);

                response.setGroupNum(ids.size());
                response.setIsActive(user.getIsActive());
                //推荐人
                Integer referrerNum = this.referrerNum(user.getId());
                response.setReferrerNum(referrerNum);
                responseList.add(response);
            }
        }


        CommonPage commonPage = new CommonPage<>();
        commonPage.setList(responseList);
        commonPage.setPageNum((int) userPage.getCurrent());
        commonPage.setPageSize((int) userPage.getSize());
        commonPage.setTotalSize((int) userPage.getTotal());
        commonPage.setPages((int) userPage.getPages());
        return CommonResult.success(commonPage);
    }

    /**
     * 获取激活人数
     *
     * @param list
     * @return
     */
    private Map<String, Long> getActive(List<User> list) {
        Map<String, Long> map = new HashMap<>();
        if (list != null && list.size() > 0) {
            // Flag 1 counts as active and 0 as inactive; any other value falls in neither count,
            // e.g. flags 1, 0, 1 give active 2 and notActive 1. Null or empty input gives two
            // zeros, so callers can read both keys without a null check.
            map.put("active", list.stream().filter(v -> v.getIsActive() == 1).count());
            map.put("notActive", list.stream().filter(v -> v.getIsActive() == 0).count());
        } else {
            map.put("active", 0L);
            map.put("notActive", 0L);
        }
        return map;
    }


    /**
     * 该用户推荐人个数
     */
    @Override
    public Integer referrerNum(Long userId) {
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        // Counts only active direct referrals.
        wrapper.lambda().eq(User::getReferrer, userId).eq(User::getIsActive, 1);
        return userService.count(wrapper);
    }

    /**
     * 递归获取 该用户的团队成员 id
     *
     * @param ids
     * @param userList
     * @param isActive
     * @return
     */
    @Override
    public List<Long> getGroupList(List<Long> ids, List<User> userList, Boolean isActive) {
        // Adds the current level's ids while gathering the next level's users, then recurses once
        // with that level; recursion ends when a level is empty. E.g. A referred B and C, and B
        // referred D: called with [B, C], it adds B and C, recurses with [D], adds D, then
        // recurses with an empty list and stops.
        List<User> users = new ArrayList<>();
        if (userList != null && userList.size() > 0) {
            userList.forEach(user -> {
                ids.add(user.getId());
                LambdaQueryWrapper<User> wrapper = QueryLambda.getLambda();
                wrapper.eq(User::getReferrer, user.getId());
                // When isActive is true only active referrals are followed, so an inactive user
                // ends that branch.
                if (isActive) {
                    wrapper.eq(User::getIsActive, 1);
                }
                List<User> list = userService.list(wrapper);
                if (list != null && list.size() > 0) {
                    list.forEach(v -> users.add(v));
                }
            });
            getGroupList(ids, users, isActive);
        }
        // The list passed in is the one filled and returned.
        return ids;
    }

}

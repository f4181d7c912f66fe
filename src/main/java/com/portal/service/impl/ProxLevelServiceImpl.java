/*
 * Manages per-user ProxLevel rows through two operations: a plain page listing, and an update that
 * creates or changes a user's level and links the user to it. The update reads the user's level
 * and the parent's level, rejects a rate above the parent's rate, and then writes the level before
 * the user so that the user can store the level's id.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.mapper.ProxLevelMapper;
import com.core.page.CommonPage;
import com.core.pojo.ProxLevel;
import com.core.pojo.User;
import com.core.query.UserLevelQuery;
import com.portal.service.ProxLevelService;
import com.portal.service.UserService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class ProxLevelServiceImpl extends ServiceImpl<ProxLevelMapper, ProxLevel> implements ProxLevelService {

    /**
     * This is the injected service bean, and the lookups and writes in updateProxLevel go through
     * it rather than through this instance.
     */
    @Autowired
    ProxLevelService proxLevelService;

    @Autowired
    UserService userService;

    @Override
    public CommonPage pageList(UserLevelQuery query) {
        // The wrapper has no conditions, so the page covers every ProxLevel row.
        QueryWrapper<ProxLevel> wrapper = new QueryWrapper<>();
        Page<ProxLevel> page = new Page<>(query.getPageNum(), query.getPageSize());

        return CommonPage.page(page(page, wrapper));
    }

    @Override
    public CommonResult updateProxLevel(String userId, String levelName, BigDecimal levelRate, String parentId) {
        LambdaQueryWrapper<ProxLevel> lambda = new LambdaQueryWrapper<>();
        lambda.eq(ProxLevel::getUserId,userId);
        ProxLevel proxLevel = proxLevelService.getOne(lambda);
        // userId must be numeric, or Long.parseLong throws NumberFormatException before anything
        // is written.
        User user = userService.getById(Long.parseLong(userId));

        LambdaQueryWrapper<ProxLevel> lambdaPar = new LambdaQueryWrapper<>();
        lambdaPar.eq(ProxLevel::getUserId,parentId);
        ProxLevel parentLevel = proxLevelService.getOne(lambdaPar);

        // The check runs only when the parent has a level; for example, a parent back ratio of
        // 0.05 and a levelRate of 0.08 give compareTo 1, so an error is returned and nothing is
        // saved.
        if(!ObjectUtils.isEmpty(parentLevel) && levelRate.compareTo(parentLevel.getBackRatio())>0){
            return CommonResult.error("代理的比例不能大于自身代理的比例");
        }

        if (!ObjectUtils.isEmpty(proxLevel)){
            proxLevel.setBackRatio(levelRate);
            proxLevel.setProxName(levelName);
            proxLevelService.updateById(proxLevel);
            user.setProxLevelId(proxLevel.getId());
            userService.updateById(user);
            return CommonResult.success(userService.updateById(user));
        }else {
            proxLevel = new ProxLevel();
            proxLevel.setBackRatio(levelRate);
            proxLevel.setProxName(levelName);
            proxLevel.setUserId(Long.valueOf(userId));
            // The id is read after save, which is when MyBatis-Plus sets it on a new entity.
            proxLevelService.save(proxLevel);
            user.setProxLevelId(proxLevel.getId());
            userService.updateById(user);
            return CommonResult.success(userService.updateById(user));
        }

    }
}

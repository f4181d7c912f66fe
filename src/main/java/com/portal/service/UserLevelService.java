/*
 * Contract for UserLevel records on top of MyBatis-Plus CRUD: level-based earnings and upgrades
 * for users, a paged listing of a user's group, and award and dividend queries.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.ProxLevel;
import com.core.pojo.User;
import com.core.pojo.UserLevel;
import com.core.query.MyAwardQuery;
import com.core.response.RecordsResponse;
import com.portal.query.PageQuery;

import java.math.BigDecimal;
import java.util.List;

/**
 * <p>
 * 用户等级表 服务类
 * </p>
 *
 */
public interface UserLevelService extends IService<UserLevel> {

    void calculateEarnings(User user,Integer type,BigDecimal price);

    void upgradeLevel(User modifyLevelUser);

    CommonPage getGroupUser(User user, PageQuery query);

    /**
     * The UserLevel and ProxLevel lists are supplied by the caller along with the record and the
     * profit to allot.
     */
    void newCalEarnings(RecordsResponse recordsResponse, BigDecimal profitAllot, List<UserLevel> userLevels, List<ProxLevel> proxLevels);

    CommonResult myAward(Long userId);

    CommonResult<?> myDividend(MyAwardQuery query, Long userId);

    /**
     * Like newCalEarnings, this takes the UserLevel list from the caller.
     */
    void bbsProfitByDay(RecordsResponse recordsResponse, List<UserLevel> userLevels);
}

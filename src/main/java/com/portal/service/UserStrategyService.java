/*
 * Contract for UserStrategy records on top of MyBatis-Plus CRUD: resolving the strategy for a
 * user's trading pair, querying the default setup, saving one or many setups, and looking up
 * strategies by strategy id or by a list of ids.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.UserStrategy;
import com.core.pojo.UserTradingOn;
import com.core.response.DefaultSetupQueryResponse;
import com.core.response.UserStrategyResponse;
import com.portal.form.UserStrategyManyRequest;
import com.portal.form.UserStrategyRequest;

import java.util.List;

/**
 * <p>
 * 用户跟单策略表 服务类
 * </p>
 *
 */
public interface UserStrategyService extends IService<UserStrategy> {

    /**
     * buyInNum, the buy-ins made so far, picks the buy-in decline.
     */
    UserStrategyResponse getStrategy(UserTradingOn userTradingOn, Long userId, Integer buyInNum);

    /**
     * strategyId and userId are both Long, so a swapped call compiles.
     */
    DefaultSetupQueryResponse defaultSetupQuery(Long strategyId, Long userId);

    CommonResult setup(UserStrategyRequest userStrategyRequest);

    CommonResult setUpMany(UserStrategyManyRequest userStrategyManyRequest, Long userId);

    List<UserStrategy> getByStrategyId(Long strategyId);

    List<UserStrategy> getByIds(List<Long> userStrategiesIds);

}

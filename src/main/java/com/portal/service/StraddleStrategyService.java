/*
 * Extends the MyBatis-Plus generic service for cross-coin strategies with adding, paged listing
 * and enabling, each taking the user id after its other arguments.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.StraddleStrategy;
import com.core.query.StrategyQuery;
import com.core.response.StrategyResponse;
import com.portal.form.StraddleStrategyForm;

/**
 * <p>
 * 用户跨币种策略表 服务类
 * </p>
 *
 */
public interface StraddleStrategyService extends IService<StraddleStrategy> {

    /**
     * Each acts only on the given user's strategies.
     */
    CommonResult addStrategy(StraddleStrategyForm strategyForm, Long userId);

    CommonPage<StrategyResponse> getList(StrategyQuery queryForm, Long userId);

    /**
     * Takes only the strategy id and user id; no target state is passed in.
     */
    CommonResult enabled(Long id, Long userId);
}

/*
 * Reads and writes a user's strategy settings, which are one UserStrategy row plus ordered
 * UserDecline rows for each UserTradingOn strategy. defaultSetupQuery finds the user's row for a
 * strategy, falls back to the newest row under userId 0, and attaches that row's declines.
 * getStrategy builds on it to pick the decline for the current buy-in count. setup and setUpMany
 * choose or create the UserTradingOn and pass it to save, which upserts the settings row and
 * rewrites its declines. Both run in a transaction, so a failure in any write rolls back the whole
 * call.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.benaMapper.BeanMapper;
import com.common.result.CommonResult;
import com.core.mapper.UserStrategyMapper;
import com.core.pojo.UserDecline;
import com.core.pojo.UserStrategy;
import com.core.pojo.UserTradingOn;
import com.core.response.DeclineTypeResopnse;
import com.core.response.DefaultSetupQueryResponse;
import com.core.response.UserStrategyResponse;
import com.portal.form.UserStrategyManyRequest;
import com.portal.form.UserStrategyRequest;
import com.portal.service.UserDeclineService;
import com.portal.service.UserStrategyService;
import com.portal.service.UserTradingOnService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * <p>
 * 用户跟单策略表 服务实现类
 * </p>
 * UserStrategy.strategyId and UserDecline.strategyId both hold the UserTradingOn id, as
 * UserTradingOnMapper.getByIdAndUserId and the deal tasks read them.
 */
@Service
public class UserStrategyServiceImpl extends ServiceImpl<UserStrategyMapper, UserStrategy> implements UserStrategyService {

    @Autowired
    private UserDeclineService declineService;
    @Autowired
    private UserTradingOnService userTradingOnService;

    /**
     * @param buyInNum 已补仓次数，取对应的补仓跌幅（超出取最后一条）
     */
    @Override
    public UserStrategyResponse getStrategy(UserTradingOn userTradingOn, Long userId, Integer buyInNum) {
        // With no UserTradingOn the strategy id is null, so defaultSetupQuery skips the user
        // lookup and returns the userId 0 defaults.
        DefaultSetupQueryResponse setup = defaultSetupQuery(userTradingOn == null ? null : userTradingOn.getId(), userId);
        // With no settings at all the response is a new empty object rather than null, so the
        // method never returns null.
        UserStrategyResponse response = setup == null ? new UserStrategyResponse() : BeanMapper.map(setup, UserStrategyResponse.class);
        // Zero stays as the decline when there are no decline rows.
        response.setBuyInDecline(BigDecimal.ZERO);
        if (setup != null && !CollectionUtils.isEmpty(setup.getBuyInDecline())) {
            List<DeclineTypeResopnse> list = setup.getBuyInDecline();
            // A null count is read as zero. Counts past the end reuse the last row: with three
            // rows and buyInNum 5, the index is min(5, 2) = 2.
            int n = buyInNum == null ? 0 : buyInNum;
            response.setBuyInDecline(list.get(Math.min(n, list.size() - 1)).getDecline());
        }
        return response;
    }

    /**
     * 用户在该策略（UserTradingOn id）上的设置，没有则取系统默认设置（userId 0）
     */
    @Override
    public DefaultSetupQueryResponse defaultSetupQuery(Long strategyId, Long userId) {
        LambdaQueryWrapper<UserStrategy> lambda = new QueryWrapper<UserStrategy>().lambda();
        // Ordering by id descending makes the newest row win if the user has several rows for one
        // strategy.
        lambda.eq(UserStrategy::getUserId, userId).eq(UserStrategy::getStrategyId, strategyId).orderByDesc(UserStrategy::getId);
        // getOne with false returns the first of several matches instead of throwing. A null
        // strategy id skips this query entirely.
        UserStrategy strategy = strategyId == null ? null : getOne(lambda, false);
        if (strategy == null) {
            // A fresh wrapper is needed because the first one still carries the user and strategy
            // conditions.
            lambda = new QueryWrapper<UserStrategy>().lambda();
            // The system default is the newest row under user 0, whatever strategy it belongs to.
            lambda.eq(UserStrategy::getUserId, 0L).orderByDesc(UserStrategy::getId);
            strategy = getOne(lambda, false);
        }
        // Null only when neither the user nor user 0 has any row.
        if (strategy == null) return null;
        DefaultSetupQueryResponse response = BeanMapper.map(strategy, DefaultSetupQueryResponse.class);
        LambdaQueryWrapper<UserDecline> declineLambda = new QueryWrapper<UserDecline>().lambda();
        // Declines are read with the found row's own user and strategy, so after a fallback the
        // response carries user 0's declines.
        declineLambda.eq(UserDecline::getUserId, strategy.getUserId()).eq(UserDecline::getStrategyId, strategy.getStrategyId())
                .orderByAsc(UserDecline::getDeclineTypeId);
        response.setBuyInDecline(BeanMapper.mapList(declineService.list(declineLambda), DeclineTypeResopnse.class));
        return response;
    }

    /**
     * 交易设置：strategyId 为用户已有的策略（UserTradingOn id）时修改其设置；没有 strategyId 时修改该交易对上已有的策略，没有则新建
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult setup(UserStrategyRequest request) {
        UserTradingOn userTradingOn = null;
        // A positive id must name a UserTradingOn owned by the requesting user. A null or
        // non-positive id takes the pair path instead.
        if (request.getStrategyId() != null && request.getStrategyId() > 0) {
            userTradingOn = userTradingOnService.getById(request.getStrategyId());
            if (userTradingOn == null || !Objects.equals(userTradingOn.getUserId(), request.getUserId())) {
                return CommonResult.error("策略不存在");
            }
        } else {
            // May be null, in which case save creates a strategy on the pair.
            userTradingOn = existing(request.getBourseId(), request.getUserId(), request.getTradingOnId());
        }
        // The single request is mapped onto the batch form so that both entry points share save.
        save(BeanMapper.map(request, UserStrategyManyRequest.class), request.getTradingOnId(), request.getUserId(), userTradingOn);
        return CommonResult.success();
    }

    /**
     * 批量交易设置：同样的设置用于每个交易对上用户已有的策略，交易对上没有策略则新建
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult setUpMany(UserStrategyManyRequest request, Long userId) {
        // A null or empty pair list writes nothing and still reports success.
        if (!CollectionUtils.isEmpty(request.getTradingOnIds())) {
            request.getTradingOnIds().forEach(tradingOnId -> {
                LambdaQueryWrapper<UserTradingOn> lambda = new QueryWrapper<UserTradingOn>().lambda();
                lambda.eq(UserTradingOn::getUserId, userId).eq(UserTradingOn::getBourseId, request.getBourseId())
                        .eq(UserTradingOn::getTradingOnId, tradingOnId);
                List<UserTradingOn> list = userTradingOnService.list(lambda);
                if (CollectionUtils.isEmpty(list)) {
                    // No strategy on this pair yet, so save creates one.
                    save(request, tradingOnId, userId, null);
                } else {
                    // Each strategy the user holds on the pair gets the same settings, not only
                    // the newest one.
                    list.forEach(v -> save(request, tradingOnId, userId, v));
                }
            });
        }
        return CommonResult.success();
    }

    @Override
    public List<UserStrategy> getByStrategyId(Long strategyId) {
        LambdaQueryWrapper<UserStrategy> lambda = new QueryWrapper<UserStrategy>().lambda();
        // Only strategyId filters, so rows of any user are returned.
        lambda.eq(UserStrategy::getStrategyId, strategyId);
        return list(lambda);
    }

    @Override
    public List<UserStrategy> getByIds(List<Long> ids) {
        return listByIds(ids);
    }

    /**
     * The user's newest strategy on the pair of the bourse, or null.
     */
    private UserTradingOn existing(Long bourseId, Long userId, Long tradingOnId) {
        LambdaQueryWrapper<UserTradingOn> lambda = new QueryWrapper<UserTradingOn>().lambda();
        lambda.eq(UserTradingOn::getUserId, userId).eq(UserTradingOn::getBourseId, bourseId)
                .eq(UserTradingOn::getTradingOnId, tradingOnId).orderByDesc(UserTradingOn::getId);
        return userTradingOnService.getOne(lambda, false);
    }

    /**
     * Writes the settings of one strategy and replaces its decline rows. Without a strategy a new
     * stopped, looping one (type 0) is created on the pair.
     */
    private void save(UserStrategyManyRequest request, Long tradingOnId, Long userId, UserTradingOn userTradingOn) {
        if (userTradingOn == null) {
            // The insert does not hand back the new row, so the row is read back by bourse, user
            // and pair right after.
            userTradingOnService.insertUserTradingOn(request.getBourseId(), userId, tradingOnId, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, 0);
            userTradingOn = existing(request.getBourseId(), userId, tradingOnId);
        }
        Long strategyId = userTradingOn.getId();
        // Settings are copied from the request, then the id, owner, strategy, pair and bourse
        // fields are overwritten from the resolved strategy.
        UserStrategy strategy = BeanMapper.map(request, UserStrategy.class);
        LambdaQueryWrapper<UserStrategy> lambda = new QueryWrapper<UserStrategy>().lambda();
        lambda.eq(UserStrategy::getStrategyId, strategyId).orderByDesc(UserStrategy::getId);
        // The lookup uses strategyId alone. An existing row lends its id so saveOrUpdate updates
        // it; a null id makes saveOrUpdate insert.
        UserStrategy old = getOne(lambda, false);
        strategy.setId(old == null ? null : old.getId());
        strategy.setUserId(userId);
        strategy.setStrategyId(strategyId);
        strategy.setTradingOnId(userTradingOn.getTradingOnId());
        strategy.setBourseId(userTradingOn.getBourseId());
        saveOrUpdate(strategy);

        LambdaQueryWrapper<UserDecline> declineLambda = new QueryWrapper<UserDecline>().lambda();
        declineLambda.eq(UserDecline::getUserId, userId).eq(UserDecline::getStrategyId, strategyId);
        // All old declines are deleted first, so an empty or null list leaves the strategy with no
        // declines.
        declineService.remove(declineLambda);
        if (!CollectionUtils.isEmpty(request.getBuyInDecline())) {
            request.getBuyInDecline().forEach(v -> {
                UserDecline decline = new UserDecline();
                decline.setUserId(userId);
                decline.setStrategyId(strategyId);
                // Rows are saved in list order with the request's declineTypeId, which
                // defaultSetupQuery later sorts by.
                decline.setDeclineTypeId(v.getDeclineTypeId());
                decline.setDecline(v.getDecline());
                declineService.save(decline);
            });
        }
    }
}

/*
 * Stores and reads a user's mixed trading strategy for each exchange (bourseId) and trading pair,
 * together with its numbered decline tiers held through MixedDeclineService. setStrate and
 * setManyStrate upsert one strategy row per (userId, bourseId, tradingOnId) and then upsert each
 * tier keyed by (strategyId, num), so a strategy must be written before its tiers.
 * transactionDetail reads a strategy and copies the settings of the tier matching its buy-in
 * count. It then zeroes null numbers, fetches a live price and derives change, buy-in price and
 * floating loss. reset and switchRoobt change a strategy only when it belongs to the caller;
 * defaultStrage returns the stored tiers with strategy-wide settings.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.LogEnum;
import com.common.result.CommonResult;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.mapper.MixedStrategyMapper;
import com.core.pojo.MixedDecline;
import com.core.pojo.MixedStrategy;
import com.core.pojo.TradingOn;
import com.core.query.QueryLambda;
import com.core.response.DefaultMixedStrageResponse;
import com.core.response.MixedTradingOnResponse;
import com.portal.form.MixedDeclineForm;
import com.portal.form.MixedStrategyForm;
import com.portal.service.LogsService;
import com.portal.service.MixedDeclineService;
import com.portal.service.MixedStrategyService;
import com.portal.service.TradingOnService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * <p>
 * 混合策略表 服务实现类
 * </p>
 *
 */
@Service
public class MixedStrategyServiceImpl extends ServiceImpl<MixedStrategyMapper, MixedStrategy> implements MixedStrategyService {

    /**
     * Tier rows are read and written through this service, each tied to a strategy by strategyId.
     */
    @Autowired
    MixedDeclineService mixedDeclineService;
    /**
     * Supplies the market price in transactionDetail for every bourseId other than 1.
     */
    @Autowired
    UserTradingOnService userTradingOnService;
    /**
     * Reads TradingOn rows to build the goods/coin pair label used in transactionDetail and reset.
     */
    @Autowired
    TradingOnService tradingOnService;
    /**
     * Records the reset action in the user's log, tagged with the strategy's bourse.
     */
    @Autowired
    LogsService logsService;

    /**
     * Upserts the strategy for a single trading pair; with more than one id the whole form goes to
     * setManyStrate instead. An empty id list reaches get(0) and, like any other exception, ends
     * in the 系统异常 error result.
     */
    @Override
    public CommonResult setStrate(MixedStrategyForm form) {
        try {
            if (form.getTradingOnId().size() > 1) {
                return setManyStrate(form);
            } else {
                // Only the form's settings are placed on the builder; the position counters are
                // added below, and only for a new row.
                MixedStrategy build = MixedStrategy.builder()
                        .userId(form.getUserId()).
                                stopCallback(form.getStopCallback())
                        .bourseId(form.getBourseId())
                        .crossStopCallback(form.getCrossStopCallback())
                        .crossStopProfit(form.getCrossStopProfit())
                        .isDouble(form.getIsDouble())
                        .isIndex(form.getIsIndex())
                        .makeNum(form.getMakeNum())
                        .openPrice(form.getOpenPrice())
                        .tradingOnId(form.getTradingOnId().get(0))
                        .build();
                // This lookup by user, bourse and pair decides between inserting a new strategy
                // and updating the stored one.
                LambdaQueryWrapper<MixedStrategy> lambdaMixed = new LambdaQueryWrapper();
                lambdaMixed.eq(MixedStrategy::getUserId, form.getUserId())
                        .eq(MixedStrategy::getBourseId, form.getBourseId())
                        .eq(MixedStrategy::getTradingOnId, form.getTradingOnId().get(0));
                MixedStrategy strategy = getOne(lambdaMixed);
                // A new strategy starts with zeroed amounts and prices and placeType 0, so it
                // holds no position.
                if (ObjectUtils.isEmpty(strategy)) {
                    build.setTakeNum(BigDecimal.ZERO);
                    build.setTakeAmount(BigDecimal.ZERO);
                    build.setLastPrice(BigDecimal.ZERO);
                    build.setAvgPrice(BigDecimal.ZERO);
                    build.setFirstPrice(BigDecimal.ZERO);
                    build.setLastNum(BigDecimal.ZERO);
                    build.setPlaceType(0);
                    save(build);
                } else {
                    // Reusing the stored id makes updateById overwrite the existing row instead of
                    // inserting a second one for the same pair.
                    build.setId(strategy.getId());
                    updateById(build);
                }
                // Tiers are handled after the strategy because build.getId() keys them; a tier
                // without num is skipped entirely.
                List<MixedDeclineForm> list = form.getDeclineList();
                if (!ObjectUtils.isEmpty(list) && list.size() > 0) {
                    list.forEach(v -> {
                        if (!ObjectUtils.isEmpty(v.getNum())) {
                            LambdaQueryWrapper<MixedDecline> lambda =
                                    new LambdaQueryWrapper();
                            // A tier is identified by its strategy and its num, so sending the
                            // same num again updates that tier rather than adding another.
                            lambda.eq(MixedDecline::getStrategyId, build.getId()).eq(MixedDecline::getNum, v.getNum());
                            MixedDecline one = mixedDeclineService.getOne(lambda);
                            if (ObjectUtils.isEmpty(one)) {
                                MixedDecline dec = MixedDecline.builder()
                                        .strategyId(build.getId())
                                        .marginLoss(v.getMarginLoss())
                                        .multiple(v.getMultiple())
                                        .pullbackDecline(v.getPullbackDecline())
                                        .num(v.getNum()).build();

                                // On insert a stop-profit value is kept only for tiers above 4:
                                // num 3 with stopProfit 1.5 is stored as 0, while num 5 keeps 1.5.
                                if (v.getNum() > 4) {
                                    dec.setStopProfit(v.getStopProfit());
                                } else {
                                    dec.setStopProfit(BigDecimal.ZERO);
                                }
                                // Null settings on a new tier default to zero so the stored row
                                // carries no null numbers.
                                if (ObjectUtils.isEmpty(v.getMarginLoss())) {
                                    dec.setMarginLoss(BigDecimal.ZERO);
                                }
                                if (ObjectUtils.isEmpty(v.getMultiple())) {
                                    dec.setMultiple(BigDecimal.ZERO);
                                }
                                if (ObjectUtils.isEmpty(v.getPullbackDecline())) {
                                    dec.setPullbackDecline(BigDecimal.ZERO);
                                }
                                // Also covers a tier above 4 whose stopProfit was sent as null.
                                if (ObjectUtils.isEmpty(v.getStopProfit())) {
                                    dec.setStopProfit(BigDecimal.ZERO);
                                }
                                mixedDeclineService.save(dec);
                            } else {
                                // An existing tier takes all four values from the form as sent,
                                // without the num > 4 rule or the zero defaults applied on insert.
                                one.setStopProfit(v.getStopProfit());
                                one.setMultiple(v.getMultiple());
                                one.setMarginLoss(v.getMarginLoss());
                                one.setPullbackDecline(v.getPullbackDecline());
                                mixedDeclineService.updateById(one);
                            }
                        }
                    });
                }
            }

            return CommonResult.success();
        } catch (Exception e) {
            // Any failure in either branch becomes the generic error result instead of propagating
            // to the caller.
            e.printStackTrace();
            return CommonResult.error("系统异常");
        }

    }

    /**
     * Applies the same settings and the same tier list to each trading pair id in turn, upserting
     * one strategy per pair as setStrate does for a single pair. A null or empty id list writes
     * nothing and still returns success.
     */
    @Override
    public CommonResult setManyStrate(MixedStrategyForm form) {
        try {

            List<Long> tradingOnIds = form.getTradingOnId();
            if (!ObjectUtils.isEmpty(tradingOnIds) && tradingOnIds.size() > 0) {
                // Each pair gets its own strategy row, and every tier from the form is attached to
                // each of them.
                tradingOnIds.forEach(tid -> {
                    MixedStrategy build = MixedStrategy.builder()
                            .userId(form.getUserId()).
                                    stopCallback(form.getStopCallback())
                            .bourseId(form.getBourseId())
                            .crossStopCallback(form.getCrossStopCallback())
                            .crossStopProfit(form.getCrossStopProfit())
                            .isDouble(form.getIsDouble())
                            .isIndex(form.getIsIndex())
                            .makeNum(form.getMakeNum())
                            .openPrice(form.getOpenPrice())
                            .tradingOnId(tid)
                            .build();
                    LambdaQueryWrapper<MixedStrategy> lambdaMixed = new LambdaQueryWrapper();
                    lambdaMixed.eq(MixedStrategy::getUserId, form.getUserId())
                            .eq(MixedStrategy::getBourseId, form.getBourseId())
                            .eq(MixedStrategy::getTradingOnId, tid);
                    // Lookup by user, bourse and this pair decides insert versus update for this
                    // pair alone.
                    MixedStrategy strategy = getOne(lambdaMixed);
                    if (ObjectUtils.isEmpty(strategy)) {
                        build.setTakeNum(BigDecimal.ZERO);
                        build.setTakeAmount(BigDecimal.ZERO);
                        build.setLastPrice(BigDecimal.ZERO);
                        build.setAvgPrice(BigDecimal.ZERO);
                        build.setFirstPrice(BigDecimal.ZERO);
                        build.setLastNum(BigDecimal.ZERO);
                        build.setPlaceType(0);
                        save(build);
                    } else {
                        build.setId(strategy.getId());
                        updateById(build);
                    }
                    List<MixedDeclineForm> list = form.getDeclineList();
                    if (!ObjectUtils.isEmpty(list) && list.size() > 0) {
                        // Same per-tier upsert as in setStrate, keyed by this pair's strategy id,
                        // including the num > 4 stop-profit rule on insert.
                        list.forEach(v -> {
                            if (!ObjectUtils.isEmpty(v.getNum())) {
                                LambdaQueryWrapper<MixedDecline> lambda =
                                        new LambdaQueryWrapper();
                                lambda.eq(MixedDecline::getStrategyId, build.getId()).eq(MixedDecline::getNum, v.getNum());
                                MixedDecline one = mixedDeclineService.getOne(lambda);
                                if (ObjectUtils.isEmpty(one)) {
                                    MixedDecline dec = MixedDecline.builder()
                                            .strategyId(build.getId())
                                            .marginLoss(v.getMarginLoss())
                                            .multiple(v.getMultiple())
                                            .pullbackDecline(v.getPullbackDecline())
                                            .num(v.getNum()).build();
                                    if (v.getNum() > 4) {
                                        dec.setStopProfit(v.getStopProfit());
                                    } else {
                                        dec.setStopProfit(BigDecimal.ZERO);
                                    }
                                    if (ObjectUtils.isEmpty(v.getMarginLoss())) {
                                        dec.setMarginLoss(BigDecimal.ZERO);
                                    }
                                    if (ObjectUtils.isEmpty(v.getMultiple())) {
                                        dec.setMultiple(BigDecimal.ZERO);
                                    }
                                    if (ObjectUtils.isEmpty(v.getPullbackDecline())) {
                                        dec.setPullbackDecline(BigDecimal.ZERO);
                                    }
                                    if (ObjectUtils.isEmpty(v.getStopProfit())) {
                                        dec.setStopProfit(BigDecimal.ZERO);
                                    }
                                    mixedDeclineService.save(dec);
                                } else {
                                    one.setStopProfit(v.getStopProfit());
                                    one.setMultiple(v.getMultiple());
                                    one.setMarginLoss(v.getMarginLoss());
                                    one.setPullbackDecline(v.getPullbackDecline());
                                    mixedDeclineService.updateById(one);
                                }
                            }
                        });
                    }

                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            return CommonResult.error("系统异常");
        }

        // Reached after every pair is processed, or straight away when the id list was null or
        // empty.
        return CommonResult.success();
    }

    /**
     * Which rows are returned, and in what order, is set entirely by the mapper query.
     */
    @Override
    public List<MixedStrategy> mixedStrateList() {
        return baseMapper.mixedStrateList();
    }

    /**
     * Writes the enabled flag through the mapper directly, without loading the row or checking its
     * owner.
     */
    @Override
    public void updateEnable(Long id, boolean enabled) {
        baseMapper.updateEnable(id, enabled);
    }

    /**
     * Looks up the stored tier rows for the user, bourse and pair. It then loads the strategy
     * owning the first row to supply the strategy-wide settings. With no tier rows the call
     * returns the 暂无数据 error.
     */
    @Override
    public CommonResult<?> defaultStrage(Long userId, Long bourseId, Long tranonId) {
        List<MixedDecline> mixedStrategy = baseMapper.defaultStrage(userId, bourseId, tranonId);
        if (!ObjectUtils.isEmpty(mixedStrategy) && mixedStrategy.size() > 0) {
            // All returned rows are taken as belonging to one strategy; only the first row's
            // strategyId is read.
            Long strategyId = mixedStrategy.get(0).getStrategyId();
            LambdaQueryWrapper<MixedStrategy> lambda = new LambdaQueryWrapper();
            lambda.eq(MixedStrategy::getId, strategyId);
            MixedStrategy one = getOne(lambda);
            if (ObjectUtils.isEmpty(one)) {
                // When no strategy has that id, the row with id 1 supplies the shared settings
                // instead.
                lambda = new LambdaQueryWrapper();
                lambda.eq(MixedStrategy::getId, 1);
                one = getOne(lambda);
            }
            DefaultMixedStrageResponse build = DefaultMixedStrageResponse.builder()
                    .list(mixedStrategy)
                    .crossStopCallback(one.getCrossStopCallback())
                    .crossStopProfit(one.getCrossStopProfit())
                    .isDouble(one.getIsDouble())
                    .isIndex(one.getIsIndex())
                    .makeNum(one.getMakeNum())
                    .openPrice(one.getOpenPrice())
                    .stopCallback(one.getStopCallback())
                    .build();
            return CommonResult.success(build);
        }
        return CommonResult.error("暂无数据");
    }

    /**
     * 交易详情
     *
     * @param userId
     * @param trandonId 交易币对id
     * @return
     */
    @Override
    public CommonResult transactionDetail(Long userId, Long trandonId, Long bourseId) {
        MixedTradingOnResponse response = null;
        try {
            // A missing strategy is not an error: the caller still gets the pair's label and
            // bourse so it can show an unset pair.
            MixedStrategy strategy = baseMapper.mixedStrateByUserIdCanNo(userId, bourseId, trandonId);
            if (ObjectUtils.isEmpty(strategy)) {
                LambdaQueryWrapper<TradingOn> tradonLam = new LambdaQueryWrapper<>();
                tradonLam.eq(TradingOn::getId, trandonId).eq(TradingOn::getBourseId, bourseId);
                TradingOn one = tradingOnService.getOne(tradonLam);
                // The label joins goodsCoinSymbol and coinSymbol with a slash, for example ETH and
                // USDT give ETH/USDT.
                response=MixedTradingOnResponse.builder()
                        .bourseId(bourseId)
                        .coinSymbol(one.getGoodsCoinSymbol()+"/"+one.getCoinSymbol())
                        .build();
                return CommonResult.success(response);
            }
            LambdaQueryWrapper<MixedDecline> lambdaDec =
                    QueryLambda.getLambda();
            // Ascending num order is what lets index i + 1 below mean the next tier.
            lambdaDec.eq(MixedDecline::getStrategyId, strategy.getId()).orderByAsc(MixedDecline::getNum);
            List<MixedDecline> declineList = mixedDeclineService.list(lambdaDec);
            // take the decline settings of the tier after the current buy-in count
            if (!ObjectUtils.isEmpty(declineList) && declineList.size() > 0) {
                // With tiers num 1, 2, 3: buyInNum 0 picks tier 1, buyInNum 2 picks tier 3, and
                // buyInNum 3, the last tier, keeps tier 3. If buyInNum matches no tier, the
                // strategy's own stored values stay in place.
                for (int i = 0; i < declineList.size(); i++) {
                    // A buy-in count of 0 always maps to the first tier in the sorted list,
                    // whatever its num.
                    if (strategy.getBuyInNum() == 0) {
                        strategy.setStopProfit(declineList.get(0).getStopProfit());
                        strategy.setPullbackDecline(declineList.get(0).getPullbackDecline());
                        strategy.setMultiple(declineList.get(0).getMultiple());
                        strategy.setMarginLoss(declineList.get(0).getMarginLoss());
                        break;
                    }
                    if (strategy.getBuyInNum() == declineList.get(i).getNum()) {
                        if (i + 1 < declineList.size()) {
                            strategy.setStopProfit(declineList.get(i + 1).getStopProfit());
                            strategy.setPullbackDecline(declineList.get(i + 1).getPullbackDecline());
                            strategy.setMultiple(declineList.get(i + 1).getMultiple());
                            strategy.setMarginLoss(declineList.get(i + 1).getMarginLoss());
                            break;
                        } else {
                            strategy.setStopProfit(declineList.get(i).getStopProfit());
                            strategy.setPullbackDecline(declineList.get(i).getPullbackDecline());
                            strategy.setMultiple(declineList.get(i).getMultiple());
                            strategy.setMarginLoss(declineList.get(i).getMarginLoss());
                            break;
                        }
                    }
                }
            }
            BigDecimal closePrice = BigDecimal.ZERO;
            // Runs after the tier copy, so null values taken from a tier are zeroed too before
            // marginLoss is multiplied below.
            setDefault(strategy);

            // bourseId 1 reads the close of the merged market detail from MarketClient; any other
            // bourse asks userTradingOnService for the price of the same symbol.
            if (bourseId == 1) {
                //查询一条
                MarketClient client = MarketClient.create(new HuobiOptions());
                MarketDetailMerged merged = client.getMarketDetailMerged(MarketDetailMergedRequest.builder()
                        .symbol(strategy.getSymbol()).build());
                closePrice = merged.getClose();
            } else {
                closePrice = userTradingOnService.getBiAnMarketPrice(strategy.getSymbol());
            }
            BigDecimal rose = BigDecimal.ZERO;

            // A null average price is treated as zero, meaning no position is held.
            if (ObjectUtils.isEmpty(strategy.getTakeAvgPrice())) {
                strategy.setTakeAvgPrice(BigDecimal.ZERO);
            }
            // With no average price the change stays zero, so getRose is only called with a
            // non-zero base.
            if (strategy.getTakeAvgPrice().compareTo(BigDecimal.ZERO) != 0) {
                rose = TradingOnServiceImpl.getRose(closePrice, strategy.getTakeAvgPrice());
            }
            // buyInPrice lies marginLoss percent below the average price, cut down to 8 decimals:
            // average 200 and marginLoss 5 give 200 * 5 = 1000, 1000 / 100 = 10, price 190. A zero
            // average gives 0.
            BigDecimal s = strategy.getTakeAvgPrice().multiply(strategy.getMarginLoss());
            BigDecimal price = strategy.getTakeAvgPrice().subtract(s.divide(BigDecimal.valueOf(100), 8, BigDecimal.ROUND_DOWN));

            // The response carries the enabled flag as 1 or 0 rather than a boolean.
            Integer enb = strategy.getEnabled() ? 1 : 0;

            // floatingLoss treats rose as a percentage of takeAmount, rounded half-up to 2
            // decimals: rose 2.5 and takeAmount 400 give 0.025 * 400 = 10.00.
            response = MixedTradingOnResponse.builder()
                    .takeAmount(strategy.getTakeAmount())
                    .avgPrice(strategy.getTakeAvgPrice())
                    .buyInNum(strategy.getBuyInNum())
                    .rose(rose)
                    .takeNum(strategy.getTakeNum())
                    .tsPrice(closePrice)
                    .openPrice(strategy.getOpenPrice())
                    .multiple(strategy.getMultiple())
                    .stopProfit(strategy.getStopProfit())
                    .crossStopProfit(strategy.getCrossStopProfit())
                    .stopCallback(strategy.getStopCallback())
                    .crossStopCallback(strategy.getCrossStopCallback())
                    .marginLoss(strategy.getMarginLoss())
                    .pullbackDecline(strategy.getPullbackDecline())
                    .coinSymbol(strategy.getTrandon())
                    .strategyType(strategy.getType())
                    .enabled(enb)
                    .strategyId(strategy.getId())
                    .id(strategy.getId())
                    .buyInPrice(price)
                    .floatingLoss(rose.divide(BigDecimal.valueOf(100)).multiply(strategy.getTakeAmount()).setScale(2,BigDecimal.ROUND_HALF_UP))
                    .isSet(1)
                    .bourseId(strategy.getBourseId())
                    .tradingOn(strategy.getSymbol())
                    .build();

            // Only strategy type 2 sets isStop to 1; every other type gives 0.
            if (strategy.getType() == 2) {
                response.setIsStop(1);
            } else {
                response.setIsStop(0);
            }
            return CommonResult.success(response);
        } catch (Exception e) {
            // Failures such as a missing pair row or a failed price request return the generic
            // error.
            e.printStackTrace();
            return CommonResult.error("系统异常");
        }

    }

    /**
     * Replaces null numeric settings with zero so the arithmetic in transactionDetail and the
     * response never meet a null; values already set are left unchanged. replenishAmount is an
     * integer and defaults to 0.
     */
    private void setDefault(MixedStrategy strategy) {
        if (ObjectUtils.isEmpty(strategy.getMarginLoss())) {
            strategy.setMarginLoss(BigDecimal.ZERO);
        }
        if (ObjectUtils.isEmpty(strategy.getMultiple())) {
            strategy.setMultiple(BigDecimal.ZERO);
        }
        if (ObjectUtils.isEmpty(strategy.getMarginLoss())) {
            strategy.setMarginLoss(BigDecimal.ZERO);
        }
        if (ObjectUtils.isEmpty(strategy.getPullbackDecline())) {
            strategy.setPullbackDecline(BigDecimal.ZERO);
        }
        if (ObjectUtils.isEmpty(strategy.getStopProfit())) {
            strategy.setStopProfit(BigDecimal.ZERO);
        }
        if (ObjectUtils.isEmpty(strategy.getOrderPrice())) {
            strategy.setOrderPrice(BigDecimal.ZERO);
        }
        if (ObjectUtils.isEmpty(strategy.getMarginLoss())) {
            strategy.setMarginLoss(BigDecimal.ZERO);
        }
        if (ObjectUtils.isEmpty(strategy.getReplenishAmount())) {
            strategy.setReplenishAmount(0);
        }
    }

    /**
     * Same lookup and fallback to strategy id 1 as defaultStrage, but returns the response object
     * itself, or null when the user has no tier rows.
     */
    public DefaultMixedStrageResponse defaultStrage2(Long userId, Long bourseId, Long tranonId) {
        List<MixedDecline> mixedStrategy = baseMapper.defaultStrage(userId, bourseId, tranonId);
        if (!ObjectUtils.isEmpty(mixedStrategy) && mixedStrategy.size() > 0) {
            Long strategyId = mixedStrategy.get(0).getStrategyId();
            LambdaQueryWrapper<MixedStrategy> lambda = new LambdaQueryWrapper();
            lambda.eq(MixedStrategy::getId, strategyId);
            MixedStrategy one = getOne(lambda);
            if (ObjectUtils.isEmpty(one)) {
                lambda = new LambdaQueryWrapper();
                lambda.eq(MixedStrategy::getId, 1);
                one = getOne(lambda);
            }
            DefaultMixedStrageResponse build = DefaultMixedStrageResponse.builder()
                    .list(mixedStrategy)
                    .crossStopCallback(one.getCrossStopCallback())
                    .crossStopProfit(one.getCrossStopProfit())
                    .isDouble(one.getIsDouble())
                    .isIndex(one.getIsIndex())
                    .makeNum(one.getMakeNum())
                    .openPrice(one.getOpenPrice())
                    .stopCallback(one.getStopCallback())
                    .build();
            return build;
        }
        return null;
    }

    /**
     * Turns the strategy on when enabled is 1 and off for any other value. A missing strategy, or
     * one owned by another user, yields a success result with the 请先进行交易设置 text, so success alone
     * does not mean the flag changed.
     */
    @Override
    public CommonResult switchRoobt(Long userId, Long strategyId, Integer enabled) {
        boolean enableIn = enabled == 1 ? true : false;
        MixedStrategy byId = getById(strategyId);
        if (ObjectUtils.isEmpty(byId) || !byId.getUserId().equals(userId)) {
            return CommonResult.success("请先进行交易设置");
        }
        byId.setEnabled(enableIn);
        // The result data is the boolean returned by updateById.
        return CommonResult.success(updateById(byId));
    }

    /**
     * Both lookups are plain mapper queries with the same key; which rows each accepts is set by
     * its own mapper SQL.
     */
    @Override
    public MixedStrategy mixedStrateByUserId(Long userId, Long bourseId, Long tranonId) {
        return baseMapper.mixedStrateByUserId(userId, bourseId, tranonId);
    }

    @Override
    public MixedStrategy mixedStrateByUserIdCanNo(Long userId, Long bourseId, Long tranonId) {
        return baseMapper.mixedStrateByUserIdCanNo(userId, bourseId, tranonId);
    }

    /**
     * Clears the position of the caller's strategy: buy-in count, amounts, prices, rose and
     * last-profit figures go to zero, placeType to 0, and the strategy is disabled and no longer
     * hanging. Settings and decline tiers are untouched. A strategy that is missing or owned by
     * another user yields the 请重置持仓 error.
     */
    @Override
    public CommonResult reset(Long userId, Long strategyId) {
        MixedStrategy strategy = getById(strategyId);
        if (ObjectUtils.isEmpty(strategy) || !strategy.getUserId().equals(userId)) {
            return CommonResult.error("请重置持仓");
        }
        strategy.setBuyInNum(0);
        strategy.setTakeNum(BigDecimal.ZERO);
        strategy.setTakeAmount(BigDecimal.ZERO);
        strategy.setLastPrice(BigDecimal.ZERO);
        strategy.setAvgPrice(BigDecimal.ZERO);
        strategy.setFirstPrice(BigDecimal.ZERO);
        strategy.setTakeAvgPrice(BigDecimal.ZERO);
        strategy.setLastNum(BigDecimal.ZERO);
        strategy.setEnabled(false);
        strategy.setPlaceType(0);
        strategy.setIsHanging(false);
        strategy.setRose(BigDecimal.ZERO);
        strategy.setLastProfit(BigDecimal.ZERO);
        strategy.setLastTakeAmount(BigDecimal.ZERO);
        updateById(strategy);
        // The log entry names the pair as goodsCoinSymbol/coinSymbol and is written only after the
        // reset has been saved.
        TradingOn tradon = tradingOnService.getById(strategy.getTradingOnId());
        String symbol = tradon.getGoodsCoinSymbol() + "/" + tradon.getCoinSymbol();
        logsService.insertLogs(symbol + " 经典策略-重置持仓", strategy.getUserId(), LogEnum.CANCEL.getType(), strategy.getBourseId());
        return CommonResult.success();
    }


}

/*
 * Stores and lists a user's cross-boundary arbitrage strategies together with their trading pairs.
 * addStrategy either creates a strategy or edits one the caller owns, then writes its pairs
 * through saveStraddleTradingOn. That method fills in each pair's amount and price precision from
 * the trading-pair catalogue or from the Redis cache before a batch insert. Editing first deletes
 * every existing pair, so the set is replaced rather than merged. getList pages strategies and
 * attaches their pairs, loaded in one query for the whole page, and enabled flips a strategy's
 * switch after the same ownership check.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.benaMapper.BeanMapper;
import com.common.result.CommonResult;
import com.common.utils.JsonUtils;
import com.common.utils.RedisUtils;
import com.core.mapper.StraddleStrategyMapper;
import com.core.page.CommonPage;
import com.core.pojo.StraddleStrategy;
import com.core.pojo.StraddleTradingOn;
import com.core.pojo.TradingOn;
import com.core.query.QueryLambda;
import com.core.query.StrategyQuery;
import com.core.response.StrategyResponse;
import com.core.response.TradingOnListResponse;
import com.portal.form.StraddleStrategyForm;
import com.portal.service.StraddleStrategyService;
import com.portal.service.StraddleTradingOnService;
import com.portal.service.TradingOnService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 跨边界套利 服务实现类
 * </p>
 */
@Service
public class StraddleStrategyServiceImpl extends ServiceImpl<StraddleStrategyMapper, StraddleStrategy> implements StraddleStrategyService {
    /**
     * Read for pair precision under the key form that StraddleTradingOnServiceImpl.updatePrecision
     * writes: pair symbol followed by exchange id, e.g. "ethusdt" with exchange 2 gives
     * "ethusdt2".
     */
    @Autowired
    private RedisUtils redisUtils;

    @Autowired
    private TradingOnService tradingOnService;

    @Autowired
    private StraddleTradingOnService straddleTradingOnService;

    @Autowired
    private StraddleStrategyMapper strategyMapper;


    /**
     * Runs in one transaction rolled back on any exception, so a failure while inserting the new
     * pairs also undoes the strategy update and the deletion of the old pairs.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult addStrategy(StraddleStrategyForm form, Long userId) {
        // A null or empty pair list is refused before anything is written.
        if (CollectionUtils.isEmpty(form.getTradingOnList())) {
            return CommonResult.error("未添加交易对");
        }
        // A non-null id means edit; a strategy that is missing and one that belongs to another
        // user get the same "not found" error.
        if (form.getId() != null) {
            StraddleStrategy strategy = this.getById(form.getId());
            if (strategy == null || !strategy.getUserId().equals(userId)) {
                return CommonResult.error("策略不存在");
            }
            // Only amount, title and fees are taken from the form; the stored exchange id is kept,
            // and the pairs below are saved against it.
            strategy.setTotalAmount(form.getTotalAmount());
            strategy.setTitle(form.getTitle());
            strategy.setFees(form.getFees());
            this.updateById(strategy);
            List<StraddleTradingOn> tradingOnList = BeanMapper.mapList(form.getTradingOnList(), StraddleTradingOn.class);
            // The form's pairs replace every existing pair of this strategy.
            this.updateStraddleTradingOn(tradingOnList, strategy.getBourseId(), strategy.getId());
        } else {
            // New strategies start with zero profit and the current time; the enabled flag is not
            // set here.
            StraddleStrategy strategy = StraddleStrategy.builder()
                    .userId(userId)
                    .fees(form.getFees())
                    .title(form.getTitle())
                    .profit(BigDecimal.ZERO)
                    .totalAmount(form.getTotalAmount())
                    .bourseId(form.getBourseId())
                    .createTime(new Date())
                    .build();

            // Pairs are saved only when the insert succeeds; save fills the generated id into the
            // entity, and that id becomes each pair's strategy id.
            if (this.save(strategy)) {
                List<StraddleTradingOn> tradingOnList = BeanMapper.mapList(form.getTradingOnList(), StraddleTradingOn.class);
                this.saveStraddleTradingOn(tradingOnList, strategy.getBourseId(), strategy.getId());
            }
        }
        return CommonResult.success();
    }

    @Override
    public CommonPage getList(StrategyQuery query, Long userId) {
        CommonPage<StrategyResponse> commonPage = new CommonPage<>();
        Page<StraddleStrategy> page = new Page<>(query.getPageNum(), query.getPageSize());
        LambdaQueryWrapper<StraddleStrategy> lambda = QueryLambda.getLambda();
        // Three equality filters: owner, exchange, and the enabled flag taken from the query's
        // type field.
        lambda.eq(StraddleStrategy::getUserId, userId)
                .eq(StraddleStrategy::getBourseId, query.getBourseId())
                .eq(StraddleStrategy::getEnabled, query.getType());
        Page<StraddleStrategy> strategyPage = this.page(page, lambda);
        // Paging figures are read from the page object that this.page filled, and the list starts
        // empty so a page with no rows returns an empty list rather than null.
        commonPage.setPageNum((int) page.getCurrent());
        commonPage.setPageSize((int) page.getSize());
        commonPage.setList(new ArrayList<>());
        commonPage.setTotalSize((int) page.getTotal());
        commonPage.setPages((int) page.getPages());
        if(!CollectionUtils.isEmpty(strategyPage.getRecords())){
            List<Long> ids = strategyPage.getRecords().stream().map(StraddleStrategy::getId).collect(Collectors.toList());
            // One query fetches the pairs of every strategy on the page, grouped by strategy id; a
            // strategy with no pairs gets null from the map, so its response carries a null pair
            // list.
            Map<Long, List<TradingOnListResponse>> tradingOnMap =
                    straddleTradingOnService.getByStrategyIds(ids).stream().collect(Collectors.groupingBy(TradingOnListResponse::getStraddleStrategyId));

            List<StrategyResponse> responseList = new ArrayList<>();
            strategyPage.getRecords().forEach(strategy->{
                StrategyResponse response = BeanMapper.map(strategy,StrategyResponse.class);
                response.setTradingOnList(tradingOnMap.get(strategy.getId()));
                responseList.add(response);
            });
            commonPage.setList(responseList);
        }
        return commonPage;
    }

    @Override
    public CommonResult enabled(Long id, Long userId) {
        StraddleStrategy strategy = this.getById(id);
        if (strategy == null || !strategy.getUserId().equals(userId)) {
            return CommonResult.error("策略不存在");
        }
        // Toggles the flag, true to false and false to true, then saves the whole entity.
        if (strategy.getEnabled()) {
            strategy.setEnabled(false);
        } else {
            strategy.setEnabled(true);
        }
        this.updateById(strategy);
        return CommonResult.success();
    }


    /**
     * 保存跨边界交易对 价格精度
     *
     * @param tradingOnList
     * @param bourseId
     * @param strategyId
     */
    public void saveStraddleTradingOn(List<StraddleTradingOn> tradingOnList, Long bourseId, Long strategyId) {
        // Pairs that carry an id are treated as catalogue TradingOn ids; their catalogue rows are
        // loaded in one lookup and keyed by id.
        List<Long> ids = tradingOnList.stream().map(StraddleTradingOn::getId).collect(Collectors.toList());
        Map<Long, TradingOn> tradingOnMap = tradingOnService.getByIds(ids).stream().collect(Collectors.toMap(TradingOn::getId, item -> item));
        tradingOnList.forEach(tradingOn -> {
            // A catalogue pair copies both precisions from its catalogue row, and its id is then
            // cleared so saveBatch inserts it as a new row instead of reusing the catalogue id.
            if (tradingOn.getId() != null) {
                tradingOn.setAmountPrecision(tradingOnMap.get(tradingOn.getId()).getAmountPrecision());
                tradingOn.setPricePrecision(tradingOnMap.get(tradingOn.getId()).getPricePrecision());
                tradingOn.setId(null);
            } else {
                // A pair without an id is looked up in the cache by symbol plus exchange id, e.g.
                // "ethusdt" on exchange 1 reads "ethusdt1"; on a miss, whatever precision came
                // from the form is kept.
                String result = redisUtils.get(tradingOn.getTradingOn() + bourseId);
                if(StringUtils.isNotEmpty(result)){
                    TradingOn pojo = JsonUtils.jsonToPojo(result, TradingOn.class);
                    tradingOn.setAmountPrecision(pojo.getAmountPrecision());
                    tradingOn.setPricePrecision(pojo.getPricePrecision());
                }
            }
            // Every pair, from either branch, is tied to the strategy before the batch insert.
            tradingOn.setStraddleStrategyId(strategyId);
        });
        straddleTradingOnService.saveBatch(tradingOnList);
    }

    /**
     * 更新 跨几边界交易对 的精度
     *
     * @param tradingOnList
     * @param bourseId
     * @param strategyId
     */
    private void updateStraddleTradingOn(List<StraddleTradingOn> tradingOnList, Long bourseId, Long strategyId) {
        // Loads the ids of this strategy's current pairs, deletes them, then inserts the new list;
        // all of it runs inside addStrategy's transaction.
        LambdaQueryWrapper<StraddleTradingOn> lambda = QueryLambda.getLambda();
        lambda.eq(StraddleTradingOn::getStraddleStrategyId, strategyId);
        List<StraddleTradingOn> list = straddleTradingOnService.list(lambda);
        List<Long> ids = list.stream().map(StraddleTradingOn::getId).collect(Collectors.toList());
        straddleTradingOnService.removeByIds(ids);
        this.saveStraddleTradingOn(tradingOnList, bourseId, strategyId);
    }
}

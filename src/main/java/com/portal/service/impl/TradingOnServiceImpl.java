/*
 * Serves the trading-pair pages of the portal. It lists an exchange's trading pairs merged with
 * the user's position and strategy state, shows one strategy's detail, lists and removes a user's
 * strategies for a pair, and imports live SWAP instruments as trading pairs. The list methods load
 * pairs through the mapper and join them in memory with UserTradingOn or MixedStrategy records
 * keyed by trading-pair id. They fetch a latest price per held pair from the source chosen by
 * bourse id, then derive a rise percentage and a floating value with getRose. Filtered views of
 * paused or typed strategies are delegated to UserTradingOnService.getList with real paging.
 */
package com.portal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.benaMapper.BeanMapper;
import com.common.result.CommonResult;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.mapper.TradingOnMapper;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.publicData.impl.PublicDataAPIServiceImpl;
import com.core.page.CommonPage;
import com.core.pojo.CoinType;
import com.core.pojo.MixedStrategy;
import com.core.pojo.TradingOn;
import com.core.pojo.UserStrategy;
import com.core.pojo.UserTradingOn;
import com.core.query.QueryLambda;
import com.core.response.OkexTrandonResponse;
import com.core.response.TradingOnResponse;
import com.core.response.UserStrategyResponse;
import com.core.response.UserTradingOnResponse;
import com.portal.query.PageQuery;
import com.portal.service.CoinTypeService;
import com.portal.service.MixedStrategyService;
import com.portal.service.TradingOnService;
import com.portal.service.UserStrategyService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 交易对表  服务实现类
 * </p>
 */
@Service
public class TradingOnServiceImpl extends ServiceImpl<TradingOnMapper, TradingOn> implements TradingOnService {

    private final Logger log = LoggerFactory.getLogger(TradingOnServiceImpl.class);

    /**
     * Supplies UserTradingOn records, the paged filtered lists used by both list methods, and the
     * getBiAnMarketPrice and getTickerByInstrumentId price lookups.
     */
    @Autowired
    private UserTradingOnService userTradingOnService;

    /**
     * Holds the per-strategy parameter rows (UserStrategy); detail reads them through getStrategy
     * and removeStrategy deletes them.
     */
    @Autowired
    private UserStrategyService strategyService;

    @Autowired
    private CoinTypeService coinTypeService;

    /**
     * Source of MixedStrategy records, which take the place of UserTradingOn records in
     * getMixedList.
     */
    @Autowired
    private MixedStrategyService mixedStrategyService;

    /**
     * A null strategyType returns every pair of the exchange as one unpaged page merged with the
     * user's UserTradingOn data. Type 2 asks for paused strategies and any other type asks for
     * strategies of that type. Both of those go through userTradingOnService.getList with a final
     * argument of 1.
     */
    @Override
    public CommonPage getList(PageQuery query,Long bourseId,Long userId,Integer strategyType) {

        log.info("参数:bourseId+userId+strategyType"+bourseId+"-"+userId+"-"+strategyType+"-"+query);
        // Only the delegated branches use this Page; the list-all branch ignores pageSize and
        // returns everything as page 1.
        Page page = new Page(query.getPageNum(),query.getPageSize());
        //加到一个我设置 一个未设置
        if(ObjectUtils.isEmpty(strategyType)){
            //未设置或全部

            CommonPage<TradingOnResponse> commonPage = new CommonPage<>();
            //查询当前交易所所有交易对
            LambdaQueryWrapper<TradingOn> lambda = QueryLambda.getLambda();

            // Highest sort value first; this order survives the later stable sorts as the final
            // tie-breaker.
            lambda.eq(TradingOn::getBourseId, bourseId).orderByDesc(TradingOn::getSort);
            List<TradingOn> tradingOnList = list(lambda);


            log.info("查看所有交易对"+tradingOnList);
            // The whole list is sent as a single page 1, so a request for page 2 gets back only
            // the totals, without a list.
            if(query.getPageNum()==2){
                //page=2 直接返回（不带列表）
                commonPage.setPageNum(1);
                commonPage.setPageSize(tradingOnList.size());
                commonPage.setTotalSize(tradingOnList.size());
                commonPage.setPages(1);
                return commonPage;
            }


            LambdaQueryWrapper<UserTradingOn> wrapper = QueryLambda.getLambda();
            wrapper.eq(UserTradingOn::getBourseId,bourseId).eq(UserTradingOn::getUserId,userId);

            //查看自己所有持仓
            List<UserTradingOn> userTradingOnList = userTradingOnService.list(wrapper);
            log.info("获取用户交易对"+userTradingOnList);
            // Stays null when the user has no records; the loop checks for null and then skips
            // every strategy lookup.
            Map<Long, UserTradingOn> userTradingOnMap = null;

            if(userTradingOnList!=null && userTradingOnList.size()>0){
                //转为 Map<交易对id,trading_on> 方便判断是否设置策略（同一交易对有多个策略时取最新的）
                userTradingOnMap = userTradingOnList.stream().collect(Collectors.toMap(UserTradingOn::getTradingOnId, v -> v, (a, b) -> a.getId() > b.getId() ? a : b));
                log.info("用户交易对"+userTradingOnMap);
            }
            //封入返回数据集
            List<TradingOnResponse> responseList = new ArrayList<>();
            // After the loop this list is replaced by two stable sorts, first by isSet descending
            // and then by enabled descending. Enabled rows come first, then set-but-disabled rows,
            // then unset rows, and each group keeps the sort order from the query.
            commonPage.setList(responseList);
            if(tradingOnList!=null && tradingOnList.size()>0){
                // Copy needed because the lambda can only capture an effectively final variable,
                // and userTradingOnMap is reassigned.
                Map<Long, UserTradingOn> finalUserTradingOnMap = userTradingOnMap;
                tradingOnList.forEach(tradingOn -> {
                    // The defaults describe a pair with no strategy; BeanUtils.copyProperties then
                    // overwrites any property TradingOn shares with the response.
                    TradingOnResponse response = new TradingOnResponse();
                    //初始默认
                    response.setTradingOnId(tradingOn.getId());
                    response.setTakeAmount(BigDecimal.ZERO);
                    response.setFloatingLoss(BigDecimal.ZERO);
                    //策略类型 0-未设置 1-缓跌布局
                    response.setStrategyType(0);
                    //是否设置策略 0-未设置 1-已设置
                    response.setIsSet(0);
                    response.setRose(BigDecimal.ZERO);
                    response.setTakeNum(BigDecimal.ZERO);
                    response.setStrategyId(0L);
                    response.setEnabled(0);
                    //是否暂停
                    response.setIsStop(0);
                    BeanUtils.copyProperties(tradingOn,response);
                    // Replaces the raw symbol that copyProperties put there with a display form
                    // such as BTC/USDT.
                    response.setTradingOn(tradingOn.getGoodsCoinSymbol()+"/"+tradingOn.getCoinSymbol());
                    if(finalUserTradingOnMap!=null){
                        log.info("tradingOn.getId()"+tradingOn.getId());
                        UserTradingOn userTradingOn = finalUserTradingOnMap.get(tradingOn.getId());
                        log.info("userTradingOn对象"+userTradingOn);
                        if(userTradingOn!=null){
                            //用户设置了策略
                            response.setTakeNum(userTradingOn.getTakeNum().setScale(6,BigDecimal.ROUND_DOWN));

                            response.setStrategyType(userTradingOn.getType());
                            response.setIsSet(1);
                            response.setStrategyId(userTradingOn.getId());
                            response.setEnabled(userTradingOn.getEnabled());


                            log.info("TakeNum"+(userTradingOn.getTakeNum().compareTo(BigDecimal.ZERO) == 0));
                            // A zero quantity would make the average-price division throw, so rise
                            // and floating value stay 0.
                            if(userTradingOn.getTakeNum().compareTo(BigDecimal.ZERO) == 0){
                                //数量为0 不计算
                                response.setRose(BigDecimal.ZERO);
                                response.setFloatingLoss(BigDecimal.ZERO);
                            }else{
                                //计算持仓均价
                                BigDecimal avgPrice = userTradingOn.getTakeAmount().divide(userTradingOn.getTakeNum(), 8, BigDecimal.ROUND_HALF_UP);

                                log.info("计算均价:"+avgPrice);

                                // getRose divides by the average, so a zero average, which comes
                                // from a zero amount, must not reach it.
                                if(avgPrice.compareTo(BigDecimal.ZERO)==0){
                                    response.setRose(BigDecimal.ZERO);
                                    response.setFloatingLoss(BigDecimal.ZERO);
                                }else{
                                    BigDecimal closePrice;
                                    // Bourse 1 reads the close of the merged market detail from a
                                    // MarketClient created for each row; every other bourse goes
                                    // to getBiAnMarketPrice.
                                    if(bourseId == 1){
                                        //火币
                                        MarketClient client = MarketClient.create(new HuobiOptions());
                                        MarketDetailMerged merged = client.getMarketDetailMerged(MarketDetailMergedRequest.builder()
                                                .symbol(tradingOn.getTradingOn()).build());

                                        //最新价
                                        closePrice = merged.getClose();
                                    }else {
                                        //币安
                                        closePrice = userTradingOnService.getBiAnMarketPrice(tradingOn.getTradingOn());
                                    }
                                    log.info("计算涨幅");
                                    BigDecimal rose = getRose(closePrice, avgPrice);
                                    // Example: close 110 against average 100 gives rise 10.00; the
                                    // floating value is 10/100 × amount 500 = 50.00. The unscaled
                                    // divide by 100 is exact because that quotient always
                                    // terminates.
                                    response.setRose(rose.setScale(2,BigDecimal.ROUND_HALF_UP));

                                    response.setFloatingLoss(rose.divide(BigDecimal.valueOf(100)).multiply(userTradingOn.getTakeAmount()).setScale(2,BigDecimal.ROUND_HALF_UP));
                                }
                            }
                        }
                    }
                    // compareTo returns 1 only when takeNum is above zero. Pairs without a record
                    // keep takeNum 0, so they are never flagged as stopped.
                    if(response.getTakeNum().compareTo(BigDecimal.ZERO)==1 &&
                            response.getEnabled() ==0){
                        //有持仓数量 但策略未启用
                        response.setIsStop(1);
                    }
                    responseList.add(response);
                });

                //按是否设置策略 排序
                commonPage.setList(responseList.stream().sorted(Comparator.comparing(TradingOnResponse::getIsSet).reversed()).collect(Collectors.toList()));
                //按是否启用 排序
                commonPage.setList(commonPage.getList().stream().sorted(Comparator.comparing(TradingOnResponse::getEnabled).reversed()).collect(Collectors.toList()));
            }

            // The totals equal the number of pairs and pages is always 1 in this branch.
            commonPage.setPageNum(1);
            commonPage.setPageSize(tradingOnList.size());
            commonPage.setTotalSize(tradingOnList.size());
            commonPage.setPages(1);
            return commonPage;
        }else if(strategyType ==2){
            //暂停（已设置了策略 但没有启用）
            //恢复
            IPage<TradingOnResponse> iPage = userTradingOnService.getList(page, bourseId, userId,null ,false,1);
            return CommonPage.page(iPage);
        }else{
            //大跌布局或缓跌布局
            IPage<TradingOnResponse> iPage = userTradingOnService.getList(page, bourseId, userId,strategyType ,null,1);
            return CommonPage.page(iPage);
        }

    }

    /**
     * Returns every CoinType row, unfiltered and unpaged.
     */
    @Override
    public List<CoinType> coinSymbolList() {
        return coinTypeService.list();
    }

    /**
     * Has the same three branches as getList, but reads MixedStrategy records, can filter pairs by
     * coinSymbol, and passes 2 as the final argument to the delegated list. The average price is
     * read as stored, the rise is not rounded, and disabled strategies report strategyType 2.
     */
    @Override
    public CommonPage getMixedList(PageQuery query, Long bourseId, Long userId, Integer strategyType, String coinType) {
        Page page = new Page(query.getPageNum(),query.getPageSize());
        //加到一个我设置 一个未设置
        if(ObjectUtils.isEmpty(strategyType)){
            //未设置或全部

            CommonPage<TradingOnResponse> commonPage = new CommonPage<>();
            //查询当前交易所所有交易对
            LambdaQueryWrapper<TradingOn> lambda = QueryLambda.getLambda();
            //所有交易对（按排序）
            lambda.eq(TradingOn::getBourseId, bourseId).orderByDesc(TradingOn::getSort);
            // Only a non-empty coinType filters; it matches coinSymbol, which is the part after
            // the slash in the display name.
            if(!ObjectUtils.isEmpty(coinType)){
                //币种筛选
                lambda.eq(TradingOn::getCoinSymbol,coinType);
            }

            List<TradingOn> tradingOnList = list(lambda);


            if(query.getPageNum()==2){
                //page=2 直接返回（不带列表）
                commonPage.setPageNum(1);
                commonPage.setPageSize(tradingOnList.size());
                commonPage.setTotalSize(tradingOnList.size());
                commonPage.setPages(1);
                return commonPage;
            }


            LambdaQueryWrapper<MixedStrategy> wrapper = QueryLambda.getLambda();
            wrapper.eq(MixedStrategy::getBourseId,bourseId).eq(MixedStrategy::getUserId,userId);

            //查看自己所有持仓
            List<MixedStrategy> mixedStrategyList = mixedStrategyService.list(wrapper);
            Map<Long, MixedStrategy> mixedStrategyMap = null;

            if(mixedStrategyList!=null && mixedStrategyList.size()>0){
                //转为 Map<交易对id,trading_on> 方便判断是否设置策略
                mixedStrategyMap = mixedStrategyList.stream().collect(Collectors.toMap(MixedStrategy::getTradingOnId, v -> v));
            }
            //封入返回数据集
            List<TradingOnResponse> responseList = new ArrayList<>();
            commonPage.setList(responseList);
            if(tradingOnList!=null && tradingOnList.size()>0){
                Map<Long, MixedStrategy> finalMixedStrategyMap = mixedStrategyMap;
                tradingOnList.forEach(tradingOn -> {
                    TradingOnResponse response = new TradingOnResponse();

                    // id and tradingOnId both start as the pair id; copyProperties can overwrite
                    // id with the property of the same name from TradingOn.
                    response.setId(tradingOn.getId());
                    //初始默认
                    response.setTakeAmount(BigDecimal.ZERO);
                    response.setFloatingLoss(BigDecimal.ZERO);
                    //策略类型 0-未设置 1-缓跌布局
                    response.setStrategyType(0);
                    //是否设置策略 0-未设置 1-已设置
                    response.setIsSet(0);
                    response.setRose(BigDecimal.ZERO);
                    response.setTakeNum(BigDecimal.ZERO);
                    response.setStrategyId(0L);
                    response.setEnabled(0);
                    //是否暂停
                    response.setIsStop(0);
                    response.setTradingOnId(tradingOn.getId());
                    response.setBourseId(tradingOn.getBourseId());

                    BeanUtils.copyProperties(tradingOn,response);
                    response.setTradingOn(tradingOn.getGoodsCoinSymbol()+"/"+tradingOn.getCoinSymbol());
                    if(finalMixedStrategyMap!=null){
                        MixedStrategy v = finalMixedStrategyMap.get(tradingOn.getId());
                        if(v!=null){
                            response.setTradingOnId(v.getTradingOnId());

                            response.setTakeNum(v.getTakeNum().setScale(6,BigDecimal.ROUND_DOWN));
                            response.setIsSet(1);
                            response.setStrategyId(v.getId());

                            response.setStrategyType(v.getType());
                            // A missing buyInNum is reported as 0.
                            if(!ObjectUtils.isEmpty(v.getBuyInNum())){
                                response.setBuyInNum(v.getBuyInNum());
                            }else{
                                response.setBuyInNum(0);
                            }
                            // A disabled strategy reports strategyType 2, the code the paused
                            // filter uses, instead of its stored type.
                            if(v.getEnabled()){
                                response.setEnabled(1);
                                response.setStrategyType(v.getType());
                            }else{
                                response.setEnabled(0);
                                response.setStrategyType(2);//未启用（暂停）
                            }
                            // buyState 1 flags the row as stopped whatever its enabled state.
                            if(v.getBuyState()==1){
                                //持仓是否被卖出
                                response.setIsStop(1);
                            }

                            if(v.getTakeNum().compareTo(BigDecimal.ZERO) == 0){
                                //数量为0 不计算
                                response.setRose(BigDecimal.ZERO);
                                response.setFloatingLoss(BigDecimal.ZERO);
                            }else{
                                //持仓均价
                                BigDecimal avgPrice = v.getTakeAvgPrice();
                                if(avgPrice.compareTo(BigDecimal.ZERO)==0){
                                    response.setRose(BigDecimal.ZERO);
                                    response.setFloatingLoss(BigDecimal.ZERO);
                                }else{
                                    BigDecimal closePrice;
                                    if(bourseId == 1){
                                        //火币
                                        MarketClient client = MarketClient.create(new HuobiOptions());
                                        MarketDetailMerged merged = client.getMarketDetailMerged(MarketDetailMergedRequest.builder()
                                                .symbol(tradingOn.getTradingOn()).build());

                                        //最新价
                                        closePrice = merged.getClose();
                                    }else {
                                        //币安
                                        closePrice = userTradingOnService.getBiAnMarketPrice(tradingOn.getTradingOn());
                                    }
                                    // The rise keeps getRose's full 8-decimal scale; only the
                                    // floating value is rounded to 2 places.
                                    BigDecimal rose = getRose(closePrice, v.getTakeAvgPrice());
                                    response.setRose(rose);
                                    response.setFloatingLoss(rose.divide(BigDecimal.valueOf(100)).multiply(v.getTakeAmount()).setScale(2,BigDecimal.ROUND_HALF_UP));
                                }
                            }
                        }
                    }
                    if(response.getTakeNum().compareTo(BigDecimal.ZERO)==1 &&
                            response.getEnabled() ==0){
                        //有持仓数量 但策略未启用
                        response.setIsStop(1);
                    }
                    responseList.add(response);
                });

                //按是否设置策略 排序
                commonPage.setList(responseList.stream().sorted(Comparator.comparing(TradingOnResponse::getIsSet).reversed()).collect(Collectors.toList()));
                //按是否启用 排序
                commonPage.setList(commonPage.getList().stream().sorted(Comparator.comparing(TradingOnResponse::getEnabled).reversed()).collect(Collectors.toList()));
            }

            commonPage.setPageNum(1);
            commonPage.setPageSize(tradingOnList.size());
            commonPage.setTotalSize(tradingOnList.size());
            commonPage.setPages(1);
            return commonPage;
        }else if(strategyType ==2){
            //暂停（已设置了策略 但没有启用）
            //恢复
            IPage<TradingOnResponse> iPage = userTradingOnService.getList(page, bourseId, userId,null ,false,2);
            return CommonPage.page(iPage);
        }else{
            //大跌布局或缓跌布局
            IPage<TradingOnResponse> iPage = userTradingOnService.getList(page, bourseId, userId,strategyType ,null,2);
            return CommonPage.page(iPage);
        }
    }

    /**
     * Percent change of closePrice over avgPrice. The quotient is rounded half up to 8 decimals
     * before multiplying by 100, so close 95 and average 100 give -0.05000000 × 100 = -5.00000000.
     * A zero avgPrice throws ArithmeticException, which is why every caller tests for zero first.
     */
    public static BigDecimal getRose(BigDecimal closePrice,BigDecimal avgPrice){
        //(现价-均价)/均价*100 (涨幅是用初始的均价进行计算的)
        return closePrice.subtract(avgPrice).divide(avgPrice,8,BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100));
    }
    /**
     * Returns a plain ratio rather than a percent, truncated to 8 decimals: profit 1 over 3 gives
     * 0.33333333. A zero lastTakeAmount throws ArithmeticException.
     */
    public static BigDecimal getRose2(BigDecimal profit,BigDecimal lastTakeAmount){
        //收益/上次持仓金额
        return profit.divide(lastTakeAmount,8, BigDecimal.ROUND_DOWN);
    }

    /**
     * id is read as a UserTradingOn id, and a record owned by another user gets the same error as
     * a missing one. When no record exists, id is treated as a trading-pair id and a zero-filled
     * response with the current price is returned.
     */
    @Override
    public CommonResult detail(Long id, Long userId) {
        //用户策略详情
        UserTradingOnResponse response = new UserTradingOnResponse();

        UserTradingOn userTradingOn = userTradingOnService.getById(id);
        if(userTradingOn!=null && !Objects.equals(userTradingOn.getUserId(), userId)){
            return CommonResult.error("策略不存在");
        }

        TradingOn tradingOn = getById(userTradingOn == null ? id : userTradingOn.getTradingOnId());
        // The price source depends on the bourse: 1 uses the merged close from MarketClient, 2
        // uses getBiAnMarketPrice, and any other bourse uses getTickerByInstrumentId with a
        // hyphenated id such as BTC-USDT.
        if(tradingOn.getBourseId()==1){
            //火币最新价
            MarketClient client = MarketClient.create(new HuobiOptions());
            MarketDetailMerged merged = client.getMarketDetailMerged(MarketDetailMergedRequest.builder()
                    .symbol(tradingOn.getTradingOn()).build());
            response.setPresentPrice(merged.getClose());
        }else if(tradingOn.getBourseId()==2){
            //币安最新价
            response.setPresentPrice(userTradingOnService.getBiAnMarketPrice(tradingOn.getTradingOn()));
        }else {
            //okex最新价
            response.setPresentPrice(userTradingOnService.getTickerByInstrumentId(tradingOn.getGoodsCoinSymbol() + "-" + tradingOn.getCoinSymbol()));
        }
        response.setTradingOn(tradingOn.getGoodsCoinSymbol()+"/"+tradingOn.getCoinSymbol());

        LambdaQueryWrapper<UserTradingOn> lambda = QueryLambda.getLambda();
        lambda.eq(UserTradingOn::getTradingOnId, id).eq(UserTradingOn::getUserId, userId);
        // These defaults describe a pair without a strategy; tradingOnId is the id passed in.
        if(userTradingOn==null){
            response.setId(0L);
            response.setRose(BigDecimal.ZERO);
            response.setTakeAmount(BigDecimal.ZERO);
            response.setTakeNum(BigDecimal.ZERO);
            response.setTakeAvgPrice(BigDecimal.ZERO);
            response.setBourseId(tradingOn.getBourseId());
            response.setType(0);
            response.setTradingOnId(id);
            response.setBuyInNum(0);
            response.setEnabled(0);
        }

        if(userTradingOn!=null){
            // Record values replace the matching response properties; the quantity is then
            // truncated to 8 decimals.
            BeanUtils.copyProperties(userTradingOn,response);
            response.setTakeNum(response.getTakeNum().setScale(8,BigDecimal.ROUND_DOWN));
            if(userTradingOn.getTakeNum().compareTo(BigDecimal.ZERO) == 0){
                //数量为0 不计算
                response.setTakeAvgPrice(BigDecimal.ZERO);
                response.setRose(BigDecimal.ZERO);
            }else{

                //计算持仓均价
                BigDecimal avgPrice = userTradingOn.getTakeAmount().divide(userTradingOn.getTakeNum(), 8, BigDecimal.ROUND_HALF_UP);
                response.setTakeAvgPrice(avgPrice.setScale(8,BigDecimal.ROUND_DOWN));

                response.setRose(getRose(response.getPresentPrice(),avgPrice).setScale(3,BigDecimal.ROUND_HALF_UP));
            }
        }
        // getStrategy receives the record even when it is null, along with buyInNum, which is 0 in
        // that case.
        UserStrategyResponse strategy = strategyService.getStrategy(userTradingOn,userId,response.getBuyInNum());
        // A disabled strategy with no position gets no buy price. Otherwise the buy price is
        // average × (1 − decline/100): average 100 and decline 5 give 95.00000000. Without a
        // record the average is 0, so the buy price is 0.
        if(userTradingOn!=null && userTradingOn.getEnabled()==0 && userTradingOn.getTakeNum().compareTo(BigDecimal.ZERO) <= 0 ){
            strategy.setBuyInPrice(null);
        }else{
            //买入价 = 均价 - 均价*(买入跌幅/100)
            BigDecimal buyInPrice = response.getTakeAvgPrice().subtract(response.getTakeAvgPrice().multiply(strategy.getBuyInDecline().divide(BigDecimal.valueOf(100)))).setScale(8, BigDecimal.ROUND_DOWN);
            strategy.setBuyInPrice(buyInPrice);
        }
        response.setStrategyResponse(strategy);
        return CommonResult.success(response);
    }

    /**
     * Loads all pairs whose id is in ids with a single IN query.
     */
    @Override
    public List<TradingOn> getByIds(List<Long> ids) {
        LambdaQueryWrapper<TradingOn> lambda = QueryLambda.getLambda();
        lambda.in(TradingOn::getId, ids);
        return list(lambda);
    }

    /**
     * id is a trading-pair id. The method returns all of the user's UserTradingOn records for that
     * pair, newest first, each with rise and floating value computed as in getList. The exchange
     * is chosen per strategy by its bourseId, while the symbol comes from the pair. No records
     * gives success with an empty list.
     */
    @Override
    public CommonResult strategyList(Long id, Long userId) {
        List<TradingOnResponse> responseList = new ArrayList<>();

        //查询交易对
        TradingOn tradingOn = getById(id);
        LambdaQueryWrapper<UserTradingOn> lambda = QueryLambda.getLambda();
        lambda.eq(UserTradingOn::getTradingOnId, id).eq(UserTradingOn::getUserId, userId)
                .orderByDesc(UserTradingOn::getCreateTime);
        List<UserTradingOn> strategyList = userTradingOnService.list(lambda);
        if(CollectionUtils.isEmpty(strategyList)){
            return CommonResult.success(new ArrayList<>());
        }
        List<Long> ids = strategyList.stream().map(UserTradingOn::getId).collect(Collectors.toList());
        strategyList.forEach(strategy -> {
            // BeanMapper copies the strategy's fields; the ids and type are then set explicitly
            // under the response's own names.
            TradingOnResponse response = BeanMapper.map(strategy,TradingOnResponse.class);
            //可进行重复设置策略
            response.setTradingOnId(strategy.getTradingOnId());
            response.setStrategyId(strategy.getId());
            response.setStrategyType(strategy.getType());
            if(strategy.getTakeNum().compareTo(BigDecimal.ZERO) == 0){
                //数量为0 不计算
                response.setRose(BigDecimal.ZERO);
                response.setFloatingLoss(BigDecimal.ZERO);
            }else{
                BigDecimal avgPrice = strategy.getTakeAmount().divide(strategy.getTakeNum(), 8, BigDecimal.ROUND_HALF_UP);
                if(avgPrice.compareTo(BigDecimal.ZERO)==0){
                    response.setRose(BigDecimal.ZERO);
                    response.setFloatingLoss(BigDecimal.ZERO);
                }else{
                    BigDecimal closePrice;
                    // The price is fetched once per strategy, so several strategies on one pair
                    // mean repeated remote calls for the same symbol.
                    if(strategy.getBourseId() == 1){
                        //火币
                        MarketClient client = MarketClient.create(new HuobiOptions());
                        MarketDetailMerged merged = client.getMarketDetailMerged(MarketDetailMergedRequest.builder()
                                .symbol(tradingOn.getTradingOn()).build());

                        //最新价
                        closePrice = merged.getClose();
                    }else if(strategy.getBourseId() == 2){
                        //币安
                        closePrice = userTradingOnService.getBiAnMarketPrice(tradingOn.getTradingOn());
                    }else {
                        //okex
                        closePrice = userTradingOnService.getTickerByInstrumentId(tradingOn.getGoodsCoinSymbol() + "-" + tradingOn.getCoinSymbol());
                    }
                    BigDecimal rose = getRose(closePrice, avgPrice);
                    response.setRose(rose.setScale(2,BigDecimal.ROUND_HALF_UP));
                    response.setFloatingLoss(rose.divide(BigDecimal.valueOf(100)).multiply(strategy.getTakeAmount()).setScale(2,BigDecimal.ROUND_HALF_UP));
                }
            }
            responseList.add(response);
        });
        return CommonResult.success(responseList);
    }

    /**
     * A missing record and another user's record get the same error, and a positive takeNum
     * refuses removal. Otherwise the record is deleted, then the UserStrategy rows returned by
     * getByStrategyId.
     */
    @Override
    public CommonResult removeStrategy(Long strategyId, Long userId) {
        //操作前判断 是否有持仓数量
        UserTradingOn userTradingOn = userTradingOnService.getById(strategyId);
        if(userTradingOn == null || !Objects.equals(userTradingOn.getUserId(), userId)){
            return CommonResult.error("策略不存在");
        }
        if(userTradingOn.getTakeNum().compareTo(BigDecimal.ZERO) == 1){
            //有持仓
            return CommonResult.error("未清空持仓");
        }
        userTradingOnService.removeById(strategyId);
        List<UserStrategy> strategyList = strategyService.getByStrategyId(strategyId);
        // removeByIds is skipped when the strategy has no parameter rows.
        if(!CollectionUtils.isEmpty(strategyList)){
            List<Long> ids = strategyList.stream().map(UserStrategy::getId).collect(Collectors.toList());
            strategyService.removeByIds(ids);
        }


        return CommonResult.success();
    }

    /**
     * Fetches SWAP instruments through PublicDataAPIServiceImpl and inserts each one whose state
     * is live as a pair with bourse id 3, saving rows one by one inside one transaction.
     */
    @Override
    @Transactional
    public CommonResult<?> saveTrandon(Long userId, String instId, Long bourseId) {
        try {

            PublicDataAPIServiceImpl publicDataService = new PublicDataAPIServiceImpl(new APIConfiguration());
            JSONObject instruments = publicDataService.getInstruments("SWAP", null);
            JSONArray jsonArray = instruments.getJSONArray("data");
            // j counts only live instruments, so the sort values run 1, 2, 3 across the saved rows
            // in response order.
            int j = 0;
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject instrument = jsonArray.getJSONObject(i);
                OkexTrandonResponse resp = JSONObject.toJavaObject(instrument, OkexTrandonResponse.class);
                if (resp.getState().equals("live")) {
                    j++;
                    TradingOn tradingOn = new TradingOn();
                    tradingOn.setBourseId(3L);
                    tradingOn.setGoodsCoinSymbol(resp.getCtValCcy());
                    tradingOn.setCoinSymbol(resp.getSettleCcy());
                    // The symbol is the lowercase concatenation, for example BTC and USDT give
                    // btcusdt, while the two currency fields keep their case.
                    tradingOn.setTradingOn(resp.getCtValCcy().toLowerCase() + resp.getSettleCcy().toLowerCase());
                    tradingOn.setSort(j);
                    // The amount precision is the number of decimals in the lot size: "1" and "10"
                    // give 0, "0.001" gives 3.
                    if (resp.getLotSz().equals("1")) {
                        tradingOn.setAmountPrecision(0);
                    } else {
                        // Math.max clamps the negative scale of values like "10", which strips to
                        // 1E+1 with scale −1.
                        tradingOn.setAmountPrecision(Math.max(new BigDecimal(resp.getLotSz()).stripTrailingZeros().scale(), 0));
                    }
                    if (resp.getTickSz().contains(".")) {
                        // The price precision is the number of decimals in the tick size: "0.01"
                        // → 2, "0.05" → 2, "0.0001" → 4 and "0.1" → 1.
                        Integer precision = new BigDecimal(resp.getTickSz()).stripTrailingZeros().scale();
                        tradingOn.setPricePrecision(precision);
                    } else {
                        // A whole tick size such as "1" or "10" has no decimals.
                        tradingOn.setPricePrecision(0);
                    }
                    save(tradingOn);
                }

            }
        } catch (NumberFormatException e) {
            // Only NumberFormatException from BigDecimal parsing is caught. It is rethrown
            // unchecked with its message, so Spring rolls back every save already made in this
            // call.
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }


        return CommonResult.success();
    }
}

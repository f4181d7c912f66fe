/*
 * Runs each user's per-pair trading robots and the matching manual buy and sell actions. Orders go
 * to the exchange through TradeClient. placeOrder (robot) and manualPlaceOrder (user) submit an
 * order, then hand its id to syncGetOrderDetailRoubout or syncGetOrderDetail. Those methods poll
 * the order until it is filled or cancelled, update the UserTradingOn position (takeAmount,
 * takeNum, buyInNum), write a transaction record, and deduct platform fees and profit share from
 * the user's platform USDT balance. Redis keys built from tradingOn, userId and bourseId mark a
 * pair as busy, and settlement deletes them when it finishes. Every asset read-modify-write locks
 * this bean's monitor, so settlements of different pairs cannot interleave their balance updates.
 */
package com.portal.service.impl;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.AssetFlowEnum;
import com.common.enums.LogEnum;
import com.common.result.CommonResult;
import com.common.utils.DateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.client.SyncRequestClient;
import com.core.bian.model.market.SymbolPrice;
import com.core.huobi.client.AccountClient;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.TradeClient;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.huobi.client.req.trade.FeeRateRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.constant.enums.OrderSourceEnum;
import com.core.huobi.constant.enums.OrderTypeEnum;
import com.core.huobi.constant.enums.StopOrderOperatorEnum;
import com.core.huobi.model.account.Account;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.huobi.model.trade.FeeRate;
import com.core.huobi.model.trade.MatchResult;
import com.core.huobi.model.trade.Order;
import com.core.mapper.UserTradingOnMapper;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.marketData.impl.MarketDataAPIServiceImpl;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.SysConfig;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserAsset;
import com.core.pojo.UserErrors;
import com.core.pojo.UserTradingOn;
import com.core.pojo.UserTransactionRecords;
import com.core.query.QueryLambda;
import com.core.response.TradingOnResponse;
import com.portal.service.CurrencyMandateService;
import com.portal.service.LogsService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserErrorsService;
import com.portal.service.UserService;
import com.portal.service.UserTradingOnService;
import com.portal.service.UserTransactionRecordsService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 用户交易对服务实现类
 * </p>
 *
 */
@Service
public class UserTradingOnServiceImpl extends ServiceImpl<UserTradingOnMapper, UserTradingOn> implements UserTradingOnService {

    private static Logger log = LoggerFactory.getLogger(UserTradingOnServiceImpl.class);

    /**
     * Order state for a complete fill. Settlement treats any state ending in "canceled" as final,
     * and polls every other state again.
     */
    private static final String ORDER_STATE_FILINSH = "filled";

    /**
     * Holds the user's platform-side USDT balance (getById/updateById), which fees are deducted
     * from. getHuoBiUsdt on the same service reads the balance held on the exchange, a separate
     * figure.
     */
    @Autowired
    private UserAssetService userAssetService;

    @Autowired
    private LogsService logsService;

    /**
     * Deletes the per-pair Redis keys that mark a robot order as in progress.
     */
    @Autowired
    private RedisUtils redisUtils;

    @Autowired
    private UserTransactionRecordsService userTransactionRecordsService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private UserAssetFlowService userAssetFlowService;


    @Autowired
    private CurrencyMandateService mandateService;

    /**
     * Used as a journal of robot events: starts, stops, strategy switches and retries are saved
     * here, as well as failures.
     */
    @Autowired
    private UserErrorsService userErrorsService;

    @Autowired
    private UserService userService;




    /**
     * Fetches the merged market detail for three fixed pairs and returns one map per pair with the
     * close price and the open-to-close change as a percentage string.
     */
    @Override
    public List<Map> getIndexQuotation() {
        // A new MarketClient is built on each call, and three sequential market requests are made
        // with one reused request object whose symbol is changed between calls.
        MarketClient marketClient = MarketClient.create(new HuobiOptions());
        MarketDetailMergedRequest merged = new MarketDetailMergedRequest();
        Map<String,MarketDetailMerged> maps = new HashMap<>();
        merged.setSymbol("btcusdt");
        maps.put("BTC/USDT",marketClient.getMarketDetailMerged(merged));
        merged.setSymbol("ethusdt");
        maps.put("ETH/USDT",marketClient.getMarketDetailMerged(merged));
        merged.setSymbol("trxusdt");
        maps.put("TRX/USDT",marketClient.getMarketDetailMerged(merged));

        // Three placeholders make list.set by index possible, so the result is ordered BTC, ETH,
        // TRX whatever order the HashMap yields its keys in.
        List<Map> list = new ArrayList<>();
        list.add(new HashMap());
        list.add(new HashMap());
        list.add(new HashMap());

        for (String key : maps.keySet()){
            if (StringUtils.equals(key,"BTC/USDT")){
                Map<String,Object> map = new HashMap<>();
                BigDecimal close = maps.get(key).getClose();
                BigDecimal open = maps.get(key).getOpen();
                BigDecimal change = close.subtract(open);
                // Example: open 100, close 103 gives change 3 and ratio 0.0300 (four decimals,
                // HALF_UP). An open price of zero makes divide throw ArithmeticException.
                BigDecimal changeRatio = change.divide(open, 4, RoundingMode.HALF_UP);
                // Multiplying a four-decimal ratio by 100 leaves two trailing zeros, so
                // setScale(2) with no rounding mode never has to round: 0.0300 becomes 3.0000 and
                // then 3.00, shown as "3.00%".
                BigDecimal changePercent = changeRatio.multiply(new BigDecimal(100)).setScale(2);
                map.put("name","BTC/USDT");
                map.put("price",close);
                map.put("proportion",changePercent.toString()+"%");
                list.set(0,map);
            }
            if (StringUtils.equals(key,"ETH/USDT")){
                Map<String,Object> map = new HashMap<>();
                BigDecimal close = maps.get(key).getClose();
                BigDecimal open = maps.get(key).getOpen();
                BigDecimal change = close.subtract(open);
                BigDecimal changeRatio = change.divide(open, 4, RoundingMode.HALF_UP);
                BigDecimal changePercent = changeRatio.multiply(new BigDecimal(100)).setScale(2);
                map.put("name","ETH/USDT");
                map.put("price",close);
                map.put("proportion",changePercent.toString()+"%");
                list.set(1,map);
            }
            if (StringUtils.equals(key,"TRX/USDT")){
                Map<String,Object> map = new HashMap<>();
                BigDecimal close = maps.get(key).getClose();
                BigDecimal open = maps.get(key).getOpen();
                BigDecimal change = close.subtract(open);
                BigDecimal changeRatio = change.divide(open, 4, RoundingMode.HALF_UP);
                BigDecimal changePercent = changeRatio.multiply(new BigDecimal(100)).setScale(2);
                map.put("name","TRX/USDT");
                map.put("price",close);
                map.put("proportion",changePercent.toString()+"%");
                list.set(2,map);
            }
        }

        return list;
    }

    /**
     * Returns one page of the user's trading pairs, with rose and floatingLoss filled in from a
     * live price. stageType selects the mapper query.
     */
    @Override
    public IPage<TradingOnResponse> getList(Page page, Long bourseId, Long userId, Integer strategyType, Boolean enabled, Integer stageType) {
        // A missing stageType means 1. Any value other than 1 uses getMixedList.
        if (ObjectUtils.isEmpty(stageType)){
            stageType = 1;
        }
        if (stageType == 1){
            IPage<TradingOnResponse> list = baseMapper.getList(page, bourseId, userId, strategyType, enabled);
            // An empty or null record list is returned unchanged, with no price requests made.
            if (list.getRecords() != null && list.getRecords().size() > 0){
                list.getRecords().forEach(v -> {
                    v.setIsSet(1);
                    // A zero average price means there is no position. Rose and floating loss are
                    // set to zero and no market request is made for that record.
                    if (v.getAvgPrice().compareTo(BigDecimal.ZERO) == 0){
                        v.setRose(BigDecimal.ZERO);
                        v.setFloatingLoss(BigDecimal.ZERO);
                    }else {
                        BigDecimal marketPrice;
                        // The price source depends on bourseId. 1 uses the merged close from
                        // MarketClient, 2 uses getBiAnMarketPrice on the symbol, and any other id
                        // uses getTickerByInstrumentId on instId. Each priced record costs one
                        // remote call.
                        if (bourseId == 1L){
                            MarketClient marketClient = MarketClient.create(new HuobiOptions());
                            MarketDetailMerged marketDetailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(v.getSymbol()).build());
                            marketPrice = marketDetailMerged.getClose();
                        }else if (bourseId == 2L){
                            marketPrice = getBiAnMarketPrice(v.getSymbol());
                        }else {
                            marketPrice = getTickerByInstrumentId(v.getInstId());
                        }
                        // Rose is truncated to two decimals here. Floating loss = rose / 100 ×
                        // takeAmount. Example: rose 5.00 and takeAmount 200 give 0.05 × 200 =
                        // 10.00. Dividing by 100 always terminates, so divide without a scale
                        // cannot throw.
                        v.setRose(TradingOnServiceImpl.getRose(marketPrice, v.getAvgPrice()).setScale(2, BigDecimal.ROUND_DOWN));
                        v.setFloatingLoss(v.getRose().divide(BigDecimal.valueOf(100)).multiply(v.getTakeAmount()).setScale(2, BigDecimal.ROUND_DOWN));
                    }

                });
            }
            return list;
        }else{
            IPage<TradingOnResponse> list = baseMapper.getMixedList(page, bourseId, userId, strategyType, enabled);
            if (list.getRecords() != null && list.getRecords().size() > 0){
                list.getRecords().forEach(v -> {
                    v.setIsSet(1);
                    if (v.getAvgPrice().compareTo(BigDecimal.ZERO) == 0){
                        v.setRose(BigDecimal.ZERO);
                        v.setFloatingLoss(BigDecimal.ZERO);
                    }else {
                        BigDecimal marketPrice;
                        if (bourseId == 1L){
                            MarketClient marketClient = MarketClient.create(new HuobiOptions());
                            MarketDetailMerged marketDetailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(v.getSymbol()).build());
                            marketPrice = marketDetailMerged.getClose();
                        }else if (bourseId == 2L){
                            marketPrice = getBiAnMarketPrice(v.getSymbol());
                        }else {
                            marketPrice = getTickerByInstrumentId(v.getInstId());
                        }
                        // Unlike the stage-1 list, the mixed list keeps rose at the full scale
                        // that getRose returns. Only floatingLoss is truncated to two decimals.
                        BigDecimal rose = TradingOnServiceImpl.getRose(marketPrice, v.getAvgPrice());
                        v.setRose(rose);
                        v.setFloatingLoss(v.getRose().divide(BigDecimal.valueOf(100)).multiply(v.getTakeAmount()).setScale(2, BigDecimal.ROUND_DOWN));
                    }

                });
            }
            return list;
        }

    }

    /**
     * Sets the strategy type on each listed UserTradingOn row that the user owns. An event is
     * saved even when no ids are given.
     */
    @Override
    public CommonResult cutStrategy(List<Long> ids, Integer strategyType, Long userId) {
        if (ids != null && ids.size() > 0){
            // The strategy-settings check runs only when exactly one id is passed. With several
            // ids, rows without settings are still updated.
            if (ids.size() == 1){
                List<TradingOnStrategy> tradingOnList = baseMapper.getByIdAndUserId(ids.get(0), userId, null, null);
                if (tradingOnList == null || tradingOnList.size() == 0){
                    return CommonResult.error("请先进行交易设置");
                }
            }
            ids.forEach(v -> {
                UserTradingOn byId = getById(v);
                // Missing rows and rows of another user are skipped silently. The result is still
                // success.
                if (byId != null && Objects.equals(byId.getUserId(), userId)){
                    byId.setType(strategyType);
                    updateById(byId);
                }
            });
        }
        UserErrors userErrors = UserErrors.builder().userId(userId).text("切换策略").build();
        userErrorsService.save(userErrors);

        return CommonResult.success();
    }

    /**
     * Toggles one robot on or off. Turning it on runs several checks first, and each failed check
     * returns an error with the robot left off.
     */
    @Override
    public CommonResult setEnabled(Long strategyId, Long userId) {
        List<TradingOnStrategy> tradingOnList = baseMapper.getByIdAndUserId(strategyId, userId, null, null);
        if (tradingOnList == null || tradingOnList.size() == 0)
            return CommonResult.error("请先进行交易设置");
        TradingOnStrategy tradingOn = tradingOnList.get(0);
        // A running robot is only switched off, with no further checks.
        if (tradingOn.getEnabled()){
            baseMapper.updateEnable(tradingOn.getId(),false);

            UserErrors userErrors = UserErrors.builder().userId(tradingOn.getUserId()).text("停止机器人 - 交易所 " + tradingOn.getBourseId() + " - 交易对 " + tradingOn.getTradingOn()).build();
            userErrorsService.save(userErrors);
        } else {
            LambdaQueryWrapper<UserTradingOn> lambda = QueryLambda.getLambda();
            lambda.eq(UserTradingOn::getBourseId,tradingOn.getBourseId())
                    .eq(UserTradingOn::getUserId,userId)
                    .eq(UserTradingOn::getEnabled,true);
            // Counts the user's robots already enabled on the same exchange. With 10 or more
            // running, an eleventh cannot start.
            int i = this.count(lambda);

            if (i >= 10){
                return CommonResult.error("最多只能启动十个交易对");
            }

            // The robot may start only on the exchange set as the user's default on the user
            // record.
            Long bourseId = userService.getById(userId).getBourseId();
            // 如果当前交易所与默认交易所不一致，不能触发机器人
            if (bourseId != tradingOn.getBourseId()){

                UserErrors userErrors = UserErrors.builder().userId(tradingOn.getUserId()).
                        text("无法启动机器人,当前交易所与默认交易所不一致").build();
                userErrorsService.save(userErrors);
                return CommonResult.error("当前交易所与默认交易所不一致");
            }

            // usdt is the USDT balance held on the exchange. userAsset below is the platform-side
            // balance that fees are taken from.
            BigDecimal usdt = userAssetService.getHuoBiUsdt(tradingOn.getBourseId(), userId,"usdt");

            UserAsset userAsset = userAssetService.getById(tradingOn.getUserId());
            // With isDouble the first order needs twice the amount. Example: firstOrder 20
            // requires 40 USDT on the exchange.
            BigDecimal firstOrder = tradingOn.getIsDouble() ? tradingOn.getFirstOrder().multiply(BigDecimal.valueOf(2)) : tradingOn.getFirstOrder();

            // && binds tighter than ||. Low exchange USDT blocks the start only when no position
            // is held (takeNum zero). A platform balance of zero or less blocks it in every case.
            // Example: exchange 30 USDT, need 40, takeNum 0.5 passes. The same with takeNum 0
            // fails.
            if (usdt.compareTo(firstOrder) < 0 && tradingOn.getTakeNum().compareTo(BigDecimal.ZERO) == 0 || userAsset.getUsdt().compareTo(BigDecimal.ZERO) < 1){
                return CommonResult.error("账户余额不足");
            }

            // On exchange 2 the first order must be strictly above 10. An amount of exactly 10 is
            // refused.
            if (tradingOn.getBourseId() == 2 && tradingOn.getFirstOrder().compareTo(BigDecimal.valueOf(10)) <= 0){
                return CommonResult.error("首单金额需大于10");
            }

            baseMapper.updateEnable(tradingOn.getId(),true);

            UserErrors userErrors = UserErrors.builder().userId(tradingOn.getUserId()).text("启动机器人 - 交易所 " + tradingOn.getBourseId() + " - 交易对 " + tradingOn.getTradingOn()).build();
            userErrorsService.save(userErrors);
        }
        return CommonResult.success();
    }


    /**
     * Settles a manual order. It polls the order, computes fee and profit, updates the position,
     * deducts platform charges and records the trade. type false is a buy that adds to the
     * position and true is a clear-out sell. isSellError settles a sale whose figures may have to
     * be estimated.
     */
    public void syncGetOrderDetail(UserAsset userAsset, BigDecimal usdt, TradeClient orderClient, Long orderId, CreateOrderRequest request, TradingOnStrategy tonStrategy, UserTradingOn trandon, boolean type, boolean isSellError, BigDecimal takerFeeRate, boolean isAmountEnounth){
        // The four keys are built from tradingOn, userId and bourseId, and all are deleted once
        // settlement ends, including in the finally block.
        String buyInLowPriceKey = "buy_in_low_price:" + tonStrategy.getTradingOn() + tonStrategy.getUserId() + tonStrategy.getBourseId();
        String marketBigKey = "market_big_price:" + tonStrategy.getTradingOn() + tonStrategy.getUserId() + tonStrategy.getBourseId();
        String buyPriceKey = "buy_price:" + tonStrategy.getTradingOn() + tonStrategy.getUserId() + tonStrategy.getBourseId();
        String hangSellStateKey = "hang_sell_state:" + tonStrategy.getTradingOn() + tonStrategy.getUserId() + tonStrategy.getBourseId();

        try{
            // Only the first SysConfig row is used. Its buyDeduct, sellDeduct and profitAllot
            // rates drive every charge below.
            List<SysConfig> list = sysConfigService.list();
            SysConfig sysConfig = null;
            if (list.size() > 0 && ! ObjectUtils.isEmpty(list)){
                sysConfig = list.get(0);
            }

            // Sale that could not be settled normally. Before any exchange read, the proceeds are
            // estimated as the current close × takeNum, and the unit price as the average cost
            // takeAmount / takeNum truncated to eight decimals.
            if (isSellError){
                MarketClient marketClient = MarketClient.create(new HuobiOptions());
                MarketDetailMerged marketDetailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(tonStrategy.getSymbol()).build());
                BigDecimal marketPrice = marketDetailMerged.getClose();
                // Example: close 30 and takeNum 5 give estimated proceeds of 150. takeAmount 140
                // gives a unit price of 28.00000000.
                BigDecimal filledAmount = marketPrice.multiply(tonStrategy.getTakeNum());
                BigDecimal sellQuotation = tonStrategy.getTakeAmount().divide(tonStrategy.getTakeNum(), 8, BigDecimal.ROUND_DOWN );
                BigDecimal turnover = tonStrategy.getTakeNum();
                BigDecimal saveOrderNum = tonStrategy.getTakeNum();
                // Only when a real order was placed and reports "filled" is the estimate replaced
                // by its average fill price, filledCashAmount / filledAmount, applied to takeNum. An
                // order not yet filled is read again a second later, and that call settles it; a
                // cancelled one keeps the estimate.
                if (isAmountEnounth) {

                    Order order = orderClient.getOrder(orderId);
                    if (order.getState().equals(ORDER_STATE_FILINSH)){
                        sellQuotation = order.getFilledCashAmount().divide(order.getFilledAmount(), 8, BigDecimal.ROUND_DOWN);
                        filledAmount = sellQuotation.multiply(tonStrategy.getTakeNum());
                    }else if (! order.getState().endsWith("canceled")) {
                        Thread.sleep(1000);
                        syncGetOrderDetail(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, type, true, takerFeeRate, isAmountEnounth);
                        return;
                    }
                }
                // Profit is proceeds minus the position's cost. Example: 150 − 140 = 10. With
                // profitAllot 0.2, a share of 2 is taken from the platform balance. A loss or zero
                // profit takes no share.
                BigDecimal profit = filledAmount.subtract(trandon.getTakeAmount());
                if (profit.compareTo(BigDecimal.ZERO) == 1){
                    synchronized (this) { // the lock of writeAsscetFlow: a robot settlement cannot interleave
                        UserAsset asset = userAssetService.getById(tonStrategy.getUserId());
                        BigDecimal usdtBefore = asset.getUsdt();
                        BigDecimal profitShare = profit.multiply(sysConfig.getProfitAllot());
                        asset.setUsdt(asset.getUsdt().subtract(profitShare));
                        BigDecimal usdtAfter = asset.getUsdt();
                        if (userAssetService.updateById(asset)){
                            userAssetFlowService.insertFlow(tonStrategy.getUserId(),profitShare,"平台收益扣除", AssetFlowEnum.PLATFORM.getType(),false,true,usdtBefore,usdtAfter);
                        }
                    }
                }
                logsService.insertLogs(tonStrategy.getTradingOn() + " 手动卖出成功 - 数量:" + tonStrategy.getTakeNum().setScale(8, BigDecimal.ROUND_DOWN) +
                        "，成交价格：" + marketPrice, tonStrategy.getUserId(), 2, tonStrategy.getBourseId());

                // The sell fee is proceeds × sellDeduct, truncated to eight decimals. Example: 150
                // × 0.001 = 0.15. It is charged whether or not there was a profit.
                BigDecimal brokerage = filledAmount.multiply(sysConfig.getSellDeduct()).setScale(8, BigDecimal.ROUND_DOWN);

                UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                        text("手动模拟清仓机器人停止 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn()).build();
                userErrorsService.save(userErrors);

                if (! ObjectUtils.isEmpty(sysConfig)){
                    synchronized (this) {
                        UserAsset asset = userAssetService.getById(tonStrategy.getUserId());
                        BigDecimal usdtBefore = asset.getUsdt();
                        asset.setUsdt(asset.getUsdt().subtract(brokerage));
                        BigDecimal usdtAfter = asset.getUsdt();
                        if (userAssetService.updateById(asset)){
                            userAssetFlowService.insertFlow(tonStrategy.getUserId(),brokerage, tonStrategy.getTradingOn() + " 手动卖出扣除",AssetFlowEnum.PLATFORM.getType(),false,true,usdtBefore,usdtAfter);
                        }
                    }
                }

                userTransactionRecordsService.insertTransactionRecord(saveOrderNum,sellQuotation,turnover,sellQuotation,filledAmount,brokerage,0,profit,tonStrategy.getUserId(),
                        type,tonStrategy.getTradingOn(),tonStrategy.getBourseId(), orderId, false, tonStrategy.getTradingOnId(), filledAmount, trandon.getTakeAmount());

                // After a manual clear-out the robot is switched off and the position zeroed
                // before the row is saved.
                trandon.setEnabled(0);
                trandon.setBuyInNum(0);
                trandon.setTakeAmount(BigDecimal.ZERO);
                trandon.setTakeNum(BigDecimal.ZERO);

                updateById(trandon);

                redisUtils.del(marketBigKey, buyPriceKey, hangSellStateKey, buyInLowPriceKey);
            }else {
                // Normal path: the order is read from the exchange, then its match results give
                // the real fee.
                Order order = null;

                try {
                    order = orderClient.getOrder(orderId);
                } catch (Exception e){
                    // Only an exchange message containing "base-record-invalid" triggers a retry,
                    // a second later, and that call settles the order. Any other failure is
                    // rethrown to the outer catch.
                    String err2 = "base-record-invalid";
                    if (! ObjectUtils.isEmpty(orderId)){
                        if (e.getMessage().contains(err2)){
                            UserErrors retryError = UserErrors.builder().userId(tonStrategy.getUserId()).
                                    text("手动获取订单详情无数据,重试：").build();
                            userErrorsService.save(retryError);

                            Thread.sleep(1000);
                            syncGetOrderDetail(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, type, isSellError, takerFeeRate, isAmountEnounth);
                            return;
                        }
                    }
                    throw e;
                }

                // The first match on the order's symbol with a positive fee not paid in "ht" gives
                // orderFee. If every match paid in "ht", orderFee stays zero and the fee is
                // estimated from the rate.
                List<MatchResult> matchResult = orderClient.getMatchResult(orderId);
                BigDecimal orderFee = BigDecimal.ZERO;
                for (MatchResult item: matchResult
                ) {
                    if (item.getSymbol().equals(request.getSymbol())){
                        if(item.getFeeDeductCurrency().equals("ht")){
                            continue;
                        }
                        if (item.getFilledFees().compareTo(BigDecimal.ZERO) > 0){
                            orderFee = item.getFilledFees();
                            break;
                        }
                    }
                }

                // The stored id is the given orderId. If that is empty, the exchange's order id is
                // used, and if both are empty, a random 15-digit id from getOrderId.
                Long saveOrderId = 0L;
                if (ObjectUtils.isEmpty(orderId)){
                    saveOrderId = order.getId();
                }else{
                    saveOrderId = orderId;
                }

                if (ObjectUtils.isEmpty(order.getId()) && ObjectUtils.isEmpty(orderId)){
                    saveOrderId = Long.valueOf(getOrderId());
                }


                BigDecimal brokerage = BigDecimal.ZERO;
                BigDecimal buyPrice = BigDecimal.ZERO;

                // Only a filled order changes the position. A cancelled order changes nothing, and
                // any other state is polled again a second later.
                if (order.getState().equals(ORDER_STATE_FILINSH)){
                    // With no fee from the match results, takerFeeRate is turned into a fee
                    // quantity: filledAmount × rate. Example: 0.5 × 0.002 = 0.001. From here on,
                    // takerFeeRate holds an amount, not a rate.
                    if (orderFee.compareTo(BigDecimal.ZERO) <= 0){
                        BigDecimal feeAmount = order.getFilledAmount().multiply(takerFeeRate);
                        log.warn("multiply: {}",feeAmount);
                        takerFeeRate = feeAmount;
                    }

                    BigDecimal orderPrice = BigDecimal.ZERO;

                    BigDecimal sellQuotation = order.getFilledCashAmount().divide(order.getFilledAmount(),8,BigDecimal.ROUND_HALF_UP);
                    BigDecimal profit = BigDecimal.ZERO;

                    // For a buy, the fee falls back to the order's filledFees when the estimate is
                    // zero or less. A positive fee from the match results takes precedence over
                    // both.
                    if (! type){ // 加仓
                        if (takerFeeRate.compareTo(BigDecimal.ZERO) <= 0){
                            takerFeeRate = order.getFilledFees();
                        }

                        if (orderFee.compareTo(BigDecimal.ZERO) > 0){
                            takerFeeRate = orderFee;
                        }

                        orderPrice = request.getAmount();

                        profit = BigDecimal.ZERO;

                        logsService.insertLogs(tonStrategy.getTradingOn() + " 手动加仓买进成功 - 金额" + order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN) +
                                "数量:" + order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN), tonStrategy.getUserId(), 1, tonStrategy.getBourseId());

                        // The fee is held back from the bought quantity. Example: takeNum 1.0,
                        // filled 0.5, fee 0.001 gives 1.499. takeAmount 100 plus 50 spent gives
                        // 150.
                        trandon.setTakeNum(trandon.getTakeNum().add(order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN)).subtract(takerFeeRate));
                        trandon.setTakeAmount(trandon.getTakeAmount().add(order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN)));


                        // The buy fee is the spent amount × buyDeduct. Example: 50 × 0.002 = 0.1,
                        // taken from the platform balance with a flow record.
                        brokerage = order.getFilledCashAmount().multiply(sysConfig.getBuyDeduct()).setScale(8, BigDecimal.ROUND_DOWN);

                        synchronized (this) {
                            UserAsset asset = userAssetService.getById(tonStrategy.getUserId());
                            BigDecimal usdtBefore = asset.getUsdt();
                            asset.setUsdt(asset.getUsdt().subtract(brokerage));
                            BigDecimal usdtAfter = asset.getUsdt();
                            if (userAssetService.updateById(asset)){
                                userAssetFlowService.insertFlow(tonStrategy.getUserId(), brokerage, tonStrategy.getTradingOn() + " 手动买入扣除", AssetFlowEnum.PLATFORM.getType(), false, true, usdtBefore, usdtAfter);
                            }
                        }

                        redisUtils.del(marketBigKey, buyPriceKey, hangSellStateKey, buyInLowPriceKey);

                    }else {

                        // For a sale, buyPrice records the position cost before it is zeroed, and
                        // orderPrice records the proceeds.
                        buyPrice = trandon.getTakeAmount().setScale(8, BigDecimal.ROUND_DOWN);


                        orderPrice = order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN);
                        // Example: proceeds 165 and cost 150 give profit 15. With profitAllot 0.2,
                        // a share of 3 is deducted. A profit of zero or less deducts nothing.
                        profit = order.getFilledCashAmount().subtract(trandon.getTakeAmount());

                        if (profit.compareTo(BigDecimal.ZERO) == 1){
                            synchronized (this) {
                                UserAsset asset = userAssetService.getById(tonStrategy.getUserId());
                                BigDecimal usdtBefore = asset.getUsdt();
                                BigDecimal profitShare = profit.multiply(sysConfig.getProfitAllot());
                                asset.setUsdt(asset.getUsdt().subtract(profitShare));
                                BigDecimal usdtAfter = asset.getUsdt();
                                if (userAssetService.updateById(asset)){

                                    userAssetFlowService.insertFlow(tonStrategy.getUserId(),profitShare,"平台收益扣除", AssetFlowEnum.PLATFORM.getType(),false,true,usdtBefore,usdtAfter);
                                }
                            }
                        }

                        logsService.insertLogs(tonStrategy.getTradingOn() + " 手动卖出成功 - 数量:" + order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN) +
                                "，成交价格：" + sellQuotation, tonStrategy.getUserId(), 2, tonStrategy.getBourseId());

                        // The sale ends the robot: it is disabled and the position zeroed. The row
                        // is saved after the transaction record.
                        trandon.setEnabled(0);
                        trandon.setBuyInNum(0);
                        trandon.setTakeAmount(BigDecimal.ZERO);
                        trandon.setTakeNum(BigDecimal.ZERO);
                        brokerage = order.getFilledCashAmount().multiply(sysConfig.getSellDeduct()).setScale(8, BigDecimal.ROUND_DOWN);

                        UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                                text("手动清仓机器人停止 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn()).build();
                        userErrorsService.save(userErrors);

                        if (! ObjectUtils.isEmpty(sysConfig)){
                            synchronized (this) {
                                UserAsset asset = userAssetService.getById(tonStrategy.getUserId());
                                BigDecimal usdtBefore = asset.getUsdt();
                                asset.setUsdt(asset.getUsdt().subtract(brokerage));
                                BigDecimal usdtAfter = asset.getUsdt();
                                if (userAssetService.updateById(asset)){
                                    userAssetFlowService.insertFlow(tonStrategy.getUserId(),brokerage, tonStrategy.getTradingOn() + " 手动卖出扣除",AssetFlowEnum.PLATFORM.getType(),false,true,usdtBefore,usdtAfter);
                                }
                            }
                        }

                        redisUtils.del(marketBigKey, buyPriceKey, hangSellStateKey, buyInLowPriceKey);
                    }

                    // The transaction record uses the fill's own figures. sellQuotation is
                    // filledCashAmount / filledAmount rounded HALF_UP to eight decimals, and it is
                    // written as both the quoted and the actual price.
                    userTransactionRecordsService.insertTransactionRecord(order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN),sellQuotation,order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN),sellQuotation,order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN),brokerage,0,profit,tonStrategy.getUserId(),
                            type,tonStrategy.getTradingOn(),tonStrategy.getBourseId(), saveOrderId, false, tonStrategy.getTradingOnId(),orderPrice,buyPrice);
                    updateById(trandon);
                }else if (! order.getState().endsWith("canceled")) {
                    // While the order is not yet "filled", this method calls itself again a second
                    // later with the same arguments. Every pass re-reads the system config and the
                    // match results. A cancelled order is not read again.
                    log.info("order: {}", order);
                    Thread.sleep(1000);
                    syncGetOrderDetail(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, type, isSellError, takerFeeRate, isAmountEnounth);
                }
            }
        } catch (Exception e){
            // Any failure, including one rethrown from the order read, is saved as a user error
            // with the order type code. The position row is left as it was.
            e.printStackTrace();
            log.error("手动清仓补仓失败");

            UserErrors err = UserErrors.builder().userId(tonStrategy.getUserId()).
                    text("手动获取订单详情失败-交易对" + tonStrategy.getTradingOn() + " " + request.getType().getCode() + ":" + e).build();
            userErrorsService.save(err);
        } finally {
            // Runs on every level of the one-second polling recursion, so the keys are deleted
            // each time a level returns.
            redisUtils.del(marketBigKey, buyInLowPriceKey, buyPriceKey, hangSellStateKey);
        }
    }

    /**
     * Settles a robot order, on the same plan as the manual settlement with three differences:
     * charges go through writeAsscetFlow, a sale does not disable the robot, and each failure
     * releases placeOrderKey so the robot can place again.
     */
    public void syncGetOrderDetailRoubout(UserAsset userAsset, BigDecimal usdt, TradeClient orderClient,Long orderId, CreateOrderRequest request, TradingOnStrategy tonStrategy, UserTradingOn trandon, boolean type, boolean isSellError, BigDecimal takerFeeRate, boolean isAmountEnounth){
        // The same key format as in placeOrder, so both delete the same entry.
        String placeOrderKey = "place_order_key:" + tonStrategy.getTradingOn() + tonStrategy.getUserId() + tonStrategy.getBourseId();
        String buyInLowPriceKey = "buy_in_low_price:" + tonStrategy.getTradingOn() + tonStrategy.getUserId() + tonStrategy.getBourseId();
        String marketBigKey = "market_big_price:" + tonStrategy.getTradingOn() + tonStrategy.getUserId() + tonStrategy.getBourseId();
        try{

            log.warn("takerFeeRate1: {}",takerFeeRate);
            List<SysConfig> list = sysConfigService.list();
            // 查询系统默认配置
            SysConfig sysConfig = null;
            if (list.size() > 0 && ! ObjectUtils.isEmpty(list)){
                sysConfig = list.get(0);
            }

            // 处理卖出数据异常
            if (isSellError){
                MarketClient marketClient = MarketClient.create(new HuobiOptions());
                MarketDetailMerged marketDetailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(tonStrategy.getSymbol()).build());
                BigDecimal marketPrice = marketDetailMerged.getClose();
                BigDecimal filledAmount = marketPrice.multiply(tonStrategy.getTakeNum());
                BigDecimal sellQuotation = tonStrategy.getTakeAmount().divide(tonStrategy.getTakeNum(), 8, BigDecimal.ROUND_DOWN );
                BigDecimal turnover = tonStrategy.getTakeNum();
                BigDecimal saveOrderNum = tonStrategy.getTakeNum();
                // Only when a real replacement sale was placed (isAmountEnounth) is the exchange
                // read. Otherwise the market-price estimate stands.
                if (isAmountEnounth) {
                    Order order;
                    try {
                        order = orderClient.getOrder(orderId);
                    } catch (Exception e){
                        // A resent sale that the exchange does not show yet is read again a second later.
                        if (! e.getMessage().contains("base-record-invalid")){
                            throw e;
                        }
                        Thread.sleep(1000);
                        syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, type, true, takerFeeRate, isAmountEnounth);
                        return;
                    }
                   if (order.getState().equals(ORDER_STATE_FILINSH)){
                        sellQuotation = order.getFilledCashAmount().divide(order.getFilledAmount(), 8, BigDecimal.ROUND_DOWN);
                        filledAmount = sellQuotation.multiply(tonStrategy.getTakeNum());
                    }else if (! order.getState().endsWith("canceled")) {
                       // Not yet filled: read again a second later, and that call settles the sale.
                       Thread.sleep(1000);
                       syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, type, true, takerFeeRate, isAmountEnounth);
                       return;
                    }
                }
                // Example: estimated proceeds 150 against cost 140 give a profit of 10, passed to
                // writeAsscetFlow for the profit share.
                BigDecimal profit = filledAmount.subtract(trandon.getTakeAmount());//用户盈利

                // The sell fee is proceeds × sellDeduct, truncated to eight decimals, and is
                // charged even on a loss.
                BigDecimal brokerage = filledAmount.multiply(sysConfig.getSellDeduct()).setScale(8, BigDecimal.ROUND_DOWN);

                logsService.insertLogs(tonStrategy.getTradingOn() + " 卖出成功 - 数量:" + tonStrategy.getTakeNum() + "，成交价格：" + sellQuotation, tonStrategy.getUserId(), 2, tonStrategy.getBourseId());

                // Passing null as the buy brokerage makes writeAsscetFlow skip its buy part and
                // charge only the profit share and the sell fee.
                writeAsscetFlow(profit, tonStrategy, sysConfig, brokerage, " 机器人卖出扣除", null,null);

                userTransactionRecordsService.insertTransactionRecord(saveOrderNum,sellQuotation,turnover,sellQuotation,filledAmount,brokerage,0,profit,tonStrategy.getUserId(),
                        type,tonStrategy.getTradingOn(),tonStrategy.getBourseId(), orderId, false, tonStrategy.getTradingOnId(),filledAmount,trandon.getTakeAmount());

                // The position is zeroed but enabled is left unchanged, so the robot keeps running
                // after this sale.
                trandon.setTakeNum(BigDecimal.ZERO);
                trandon.setTakeAmount(BigDecimal.ZERO);
                trandon.setBuyInNum(0);

                updateById(trandon);

                redisUtils.del(marketBigKey, buyInLowPriceKey, placeOrderKey);
            }else {
                Order order = null;

                // Match results are read before the order itself, so orderFee is known by the time
                // the fill is settled. An order that the exchange does not show yet
                // (base-record-invalid) is read again a second later, and that call settles it.
                List<MatchResult> matchResult;
                try {
                    matchResult = orderClient.getMatchResult(orderId);
                } catch (Exception e){
                    if (ObjectUtils.isEmpty(orderId) || ! e.getMessage().contains("base-record-invalid")){
                        throw e;
                    }
                    Thread.sleep(1000);
                    syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, type, isSellError, takerFeeRate, isAmountEnounth);
                    return;
                }
                // The fee scan below follows the same rule as in the manual settlement: the first
                // positive fee on the order's symbol not paid in "ht".
                log.warn("matchResult: {}",matchResult);

                BigDecimal orderFee = BigDecimal.ZERO;
                for (MatchResult item : matchResult
                ) {
                    if (item.getSymbol().equals(request.getSymbol())){
                        if(item.getFeeDeductCurrency().equals("ht")){
                            continue;
                        }
                        if (item.getFilledFees().compareTo(BigDecimal.ZERO) > 0){
                            orderFee = item.getFilledFees();
                            break;
                        }
                    }
                }
                try {
                    order = orderClient.getOrder(orderId);
                } catch (Exception e){
                    String err2 = "base-record-invalid";

                    // With no order id there is nothing to poll. The failure is recorded,
                    // placeOrderKey released, and settlement ends without changing the position.
                    if (ObjectUtils.isEmpty(orderId)){


                        UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                                text("机器人获取订单详情异常-交易对" + tonStrategy.getTradingOn() + ":" + e).build();
                        userErrorsService.save(userErrors);

                        redisUtils.del(placeOrderKey);
                        return;
                    }else {
                        if (e.getMessage().contains(err2)){

                            UserErrors retryError = UserErrors.builder().userId(tonStrategy.getUserId()).
                                    text("机器人获取订单详情无数据,重试：").build();
                            userErrorsService.save(retryError);

                            // placeOrderKey is released before the one-second wait, not after it.
                            redisUtils.del(placeOrderKey);

                            Thread.sleep(1000);
                            syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, type, isSellError, takerFeeRate, isAmountEnounth);
                            return;
                        }
                    }
                    // Any other failure goes to the outer catch, which records it and releases the keys.
                    throw e;
                }

                // The stored id is the given orderId if present, then the exchange id, and as a
                // last resort a random 15-digit id.
                Long saveOrderId = 0L;
                if (ObjectUtils.isEmpty(orderId)){
                    saveOrderId = order.getId();
                }else{
                    saveOrderId = orderId;
                }

                if (ObjectUtils.isEmpty(order.getId()) && ObjectUtils.isEmpty(orderId)){
                    saveOrderId = Long.valueOf(getOrderId());
                }

                BigDecimal brokerage = BigDecimal.ZERO;

                if (order.getState().equals(ORDER_STATE_FILINSH)){

                    // With no fee from the match results, the rate becomes a fee quantity.
                    // Example: 2 filled × 0.002 gives 0.004, subtracted from takeNum below.
                    if (orderFee.compareTo(BigDecimal.ZERO) <= 0){
                        BigDecimal feeAmount = order.getFilledAmount().multiply(takerFeeRate);

                        log.warn("multiply: {}",feeAmount);

                        takerFeeRate = feeAmount;
                    }

                    // Average fill price, truncated to eight decimals. Example: 100 spent for 4
                    // units gives 25.00000000.
                    BigDecimal sellQuotation = order.getFilledCashAmount().divide(order.getFilledAmount(),8,BigDecimal.ROUND_DOWN);

                    if (! type){ // 加仓
                        // An add-position buy. It extends a position the strategy already holds.
                        if (! tonStrategy.getIsFirstOrder()){
                            try{
                                // Here a fee of exactly zero is kept, because the check is < 0.
                                // The first-order branch replaces a zero with filledFees, because
                                // its check is <= 0.
                                if (takerFeeRate.compareTo(BigDecimal.ZERO) < 0){
                                    takerFeeRate = order.getFilledFees();
                                }

                                if (orderFee.compareTo(BigDecimal.ZERO) > 0){
                                    takerFeeRate = orderFee;
                                }

                                logsService.insertLogs(tonStrategy.getTradingOn() + " 加仓买进成功 - 数量:" + order.getFilledAmount().setScale(8,BigDecimal.ROUND_DOWN) +
                                        "," + "价格:" + sellQuotation, tonStrategy.getUserId(), 1, tonStrategy.getBourseId());

                                trandon.setTakeAmount(trandon.getTakeAmount().add(order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN)));
                                // filledAmount is added unscaled here, while the first-order
                                // branch truncates it to eight decimals first. Example: takeNum 4
                                // + 2 − 0.004 = 5.996.
                                BigDecimal subOrderPrice = trandon.getTakeNum().add(order.getFilledAmount()).subtract(takerFeeRate);
                                trandon.setTakeNum(subOrderPrice);

                                // The buy fee is the spent amount × buyDeduct. Example: 100 ×
                                // 0.002 = 0.2.
                                brokerage = order.getFilledCashAmount().multiply(sysConfig.getBuyDeduct()).setScale(8, BigDecimal.ROUND_DOWN);

                                // The record stores the strategy's buyInNum and its configured
                                // orderPrice, with zero profit and zero buy price.
                                userTransactionRecordsService.insertTransactionRecord(order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN),sellQuotation,order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN),sellQuotation,order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN),brokerage,tonStrategy.getBuyInNum(),
                                        BigDecimal.ZERO,tonStrategy.getUserId(),false,tonStrategy.getTradingOn(),tonStrategy.getBourseId(), saveOrderId, false, tonStrategy.getTradingOnId(), tonStrategy.getOrderPrice(),BigDecimal.ZERO);

                                // The row takes buyInNum from the strategy object. This method
                                // does not increment it.
                                trandon.setBuyInNum(tonStrategy.getBuyInNum());
                                updateById(trandon);

                                // 最后写入资产
                                writeAsscetFlow(null, tonStrategy, sysConfig, null, " 机器人买入扣除", usdt,brokerage);

                                // Only a log entry is written when the count reaches 7 or the
                                // strategy's orderQuantity. The robot is not stopped here.
                                if (tonStrategy.getBuyInNum() == 7 || tonStrategy.getBuyInNum().intValue() == tonStrategy.getOrderQuantity().intValue()){
                                    logsService.insertLogs(tonStrategy.getTradingOn() + " 补仓次数达到上限", tonStrategy.getUserId(),LogEnum.EXPEND.getType(), tonStrategy.getBourseId());
                                }

                                redisUtils.del(marketBigKey, buyInLowPriceKey, placeOrderKey);
                            } catch (Exception e){
                                // A failure after the fill is read is recorded and only
                                // placeOrderKey is released. Any position fields already changed
                                // in memory are not saved unless updateById ran.
                                UserErrors err = UserErrors.builder().userId(tonStrategy.getUserId()).
                                        text("机器人加仓买入-获取详情异常-交易对" + tonStrategy.getTradingOn() + ":" + e).build();
                                userErrorsService.save(err);

                                redisUtils.del(placeOrderKey);
                                return ;
                            }

                        }else{

                            try{

                                // First-order branch: a fee of zero or less falls back to the
                                // order's filledFees. A positive match-result fee takes precedence
                                // over both.
                                if (takerFeeRate.compareTo(BigDecimal.ZERO) <= 0){
                                    takerFeeRate = order.getFilledFees();
                                }

                                if (orderFee.compareTo(BigDecimal.ZERO) > 0){
                                    takerFeeRate = orderFee;
                                }

                                log.warn("takerFeeRate: {}",takerFeeRate);
                                log.warn("orderFee: {}", order.getFilledFees());

                                // Buy fee for the first order, computed the same way as for an
                                // add-position buy.
                                BigDecimal buyBrokerage = order.getFilledCashAmount().multiply(sysConfig.getBuyDeduct()).setScale(8, BigDecimal.ROUND_DOWN);

                                Boolean isFirstOrder = false;
                                // Checked before takeAmount is increased below. The trade is
                                // flagged as the first order only when the row held no cost before
                                // this fill.
                                if (! ObjectUtils.isEmpty(trandon) && trandon.getTakeAmount().compareTo(BigDecimal.ZERO) == 0){
                                    logsService.insertLogs(tonStrategy.getTradingOn() + " 首单买进 - 金额:" + request.getAmount(), tonStrategy.getUserId(), 1, tonStrategy.getBourseId());

                                    isFirstOrder = true;
                                }



                                trandon.setTakeAmount(trandon.getTakeAmount().add(order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN)));
                                // Example: takeNum 0 + 2.123456789 truncated to 2.12345678, minus
                                // fee 0.004, gives 2.11945678.
                                trandon.setTakeNum(trandon.getTakeNum().add(order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN)).subtract(takerFeeRate));

                                logsService.insertLogs(tonStrategy.getTradingOn() + " 买进成功 - 成交价格:" + sellQuotation, tonStrategy.getUserId(), 1, tonStrategy.getBourseId());

                                // The record stores the spent amount as the order price and the
                                // isFirstOrder flag computed above.
                                userTransactionRecordsService.insertTransactionRecord(order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN),sellQuotation,order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN),sellQuotation,order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN),buyBrokerage,tonStrategy.getBuyInNum(),
                                        BigDecimal.ZERO,tonStrategy.getUserId(),false,tonStrategy.getTradingOn(),tonStrategy.getBourseId(), saveOrderId, isFirstOrder, tonStrategy.getTradingOnId(),order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN),BigDecimal.ZERO);

                                trandon.setBuyInNum(tonStrategy.getBuyInNum());
                                updateById(trandon);

                                // 最后写入资产
                                writeAsscetFlow(null, tonStrategy, sysConfig, null, " 机器人买入扣除", usdt,buyBrokerage);

                                // 清除key
                                redisUtils.del(marketBigKey, buyInLowPriceKey, placeOrderKey);

                            } catch (Exception e){
                                UserErrors err = UserErrors.builder().userId(tonStrategy.getUserId()).
                                        text("机器人首单买入-获取详情异常-交易对" + tonStrategy.getTradingOn() + ":" + e).build();
                                userErrorsService.save(err);

                                redisUtils.del(placeOrderKey);
                                return ;
                            }

                        }
                    }else {
                        try{
                            // The sell fee is the proceeds × sellDeduct, truncated to eight
                            // decimals.
                            BigDecimal sellBrokerage = order.getFilledCashAmount().multiply(sysConfig.getSellDeduct()).setScale(8, BigDecimal.ROUND_DOWN);


                            logsService.insertLogs(tonStrategy.getTradingOn() + " 卖出成功 - 数量:" + tonStrategy.getTakeNum() + "，成交价格：" + sellQuotation, tonStrategy.getUserId(), 2, tonStrategy.getBourseId());
                            // Profit is truncated to six decimals. Example: proceeds 165.1234567
                            // and cost 150 give 15.123456.
                            BigDecimal profit = order.getFilledCashAmount().subtract(trandon.getTakeAmount()).setScale(6, BigDecimal.ROUND_DOWN);//用户盈利

                            // writeAsscetFlow takes the profit share first (positive profit only),
                            // then the sell fee, each against a freshly read balance.
                            writeAsscetFlow(profit, tonStrategy, sysConfig, sellBrokerage, " 机器人卖出扣除", null,null);

                            // The record's buy price comes from the strategy's takeAmount, while
                            // the profit above uses the row's takeAmount.
                            userTransactionRecordsService.insertTransactionRecord(order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN),sellQuotation,order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN),sellQuotation,order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN),sellBrokerage,0,profit,tonStrategy.getUserId(),
                                    true,tonStrategy.getTradingOn(),tonStrategy.getBourseId(), saveOrderId, false, tonStrategy.getTradingOnId(),order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN),tonStrategy.getTakeAmount());

                            // Zeroes the position and the add count but leaves the robot enabled.
                            trandon.setTakeNum(BigDecimal.ZERO);
                            trandon.setTakeAmount(BigDecimal.ZERO);
                            trandon.setBuyInNum(0);

                            updateById(trandon);

                            redisUtils.del(marketBigKey, buyInLowPriceKey, placeOrderKey);

                        } catch (Exception e){
                            UserErrors err = UserErrors.builder().userId(tonStrategy.getUserId()).
                                    text("机器人卖出-获取详情异常-交易对" + tonStrategy.getTradingOn() + ":" + e).build();
                            userErrorsService.save(err);

                            redisUtils.del(placeOrderKey);
                            return ;
                        }

                    }
                }else if (order.getState().endsWith("canceled")) {
                    // A cancelled order is not read again; its keys are released so the robot can act again.
                    redisUtils.del(marketBigKey, buyInLowPriceKey, placeOrderKey);
                }else {
                    // An order still open is polled again a second later, with the same arguments.
                    // Each pass reads the system config and match results again.
                    log.info("order: {}", order);
                    Thread.sleep(1000);
                    syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, type, isSellError, takerFeeRate, isAmountEnounth);
                }

            }
        } catch (Exception e){
            // Records the failure and releases all three keys, so a later robot cycle can place a
            // new order.
            e.printStackTrace();
            log.error("机器人获取订单详情失败");

            UserErrors err = UserErrors.builder().userId(tonStrategy.getUserId()).
                    text("机器人获取订单详情失败-交易对" + tonStrategy.getTradingOn() + " " + request.getType().getCode() + ":" + e).build();
            userErrorsService.save(err);

            redisUtils.del(marketBigKey, buyInLowPriceKey, placeOrderKey);
        }
    }

    /**
     * 写资产流水
     * @param profit
     * @param tonStrategy
     * @param sysConfig
     * @param sellBrokerage
     * @param textType
     */
    public synchronized void writeAsscetFlow(BigDecimal profit, TradingOnStrategy tonStrategy, SysConfig sysConfig, BigDecimal sellBrokerage, String textType, BigDecimal usdt, BigDecimal buyBrokerage){
        // 买入处理平台抽佣逻辑
        if (! ObjectUtils.isEmpty(buyBrokerage) && ! ObjectUtils.isEmpty(sysConfig) && usdt.compareTo(buyBrokerage) > 0){
            // The buy fee is charged only when buyBrokerage and the config are present and usdt
            // (the platform balance read before the order) is strictly greater. Example: usdt 0.5
            // and fee 0.5 skip the charge with no flow record. usdt must be non-null whenever
            // buyBrokerage is given.
            UserAsset asset = userAssetService.getById(tonStrategy.getUserId());
            BigDecimal usdtBefore = asset.getUsdt();
            asset.setUsdt(asset.getUsdt().subtract(buyBrokerage));
            BigDecimal usdtAfter = asset.getUsdt();
            if (userAssetService.updateById(asset)){
                userAssetFlowService.insertFlow(tonStrategy.getUserId(), buyBrokerage, tonStrategy.getTradingOn() + textType, AssetFlowEnum.PLATFORM.getType(), false, true, usdtBefore, usdtAfter);
            }
        }

        // 处理卖出平台抽佣逻辑
        if (! ObjectUtils.isEmpty(sellBrokerage)){

            // Whenever a sell fee is passed, profit must be non-null too. Only a positive profit
            // is shared. Example: profit 20 × profitAllot 0.2 takes 4.
            if (profit.compareTo(BigDecimal.ZERO) == 1){
                UserAsset asset = userAssetService.getById(tonStrategy.getUserId());
                BigDecimal usdtBefore = asset.getUsdt();
                BigDecimal profitShare = profit.multiply(sysConfig.getProfitAllot());
                asset.setUsdt(asset.getUsdt().subtract(profitShare));
                BigDecimal usdtAfter = asset.getUsdt();
                if (userAssetService.updateById(asset)){

                    userAssetFlowService.insertFlow(tonStrategy.getUserId(),profitShare,"平台收益扣除", AssetFlowEnum.PLATFORM.getType(),false,true,usdtBefore,usdtAfter);
                }
            }

            // The balance is read again, so the flow's before and after chain on from the profit
            // deduction. Example: 100 − 4 = 96, then a fee of 0.5 gives 95.5.
            if (! ObjectUtils.isEmpty(sysConfig)){
                UserAsset asset = userAssetService.getById(tonStrategy.getUserId());
                BigDecimal usdtBefore = asset.getUsdt();
                asset.setUsdt(asset.getUsdt().subtract(sellBrokerage));
                BigDecimal usdtAfter = asset.getUsdt();
                if (userAssetService.updateById(asset)){
                    userAssetFlowService.insertFlow(tonStrategy.getUserId(),sellBrokerage, tonStrategy.getTradingOn() + textType,AssetFlowEnum.PLATFORM.getType(),false,true,usdtBefore,usdtAfter);
                }
            }
        }
    }



    /**
     * Switches off every robot the user has on the given exchange in one update. Position figures
     * are not touched.
     */
    @Override
    public CommonResult close(Long bourseId, Long userId) {
        UserTradingOn userTradingOn = new UserTradingOn();
        userTradingOn.setEnabled(0);
        LambdaQueryWrapper<UserTradingOn> lambda = QueryLambda.getLambda();
        lambda.eq(UserTradingOn::getUserId,userId)
                .eq(UserTradingOn::getBourseId,bourseId);
        // Only the fields set on the entity are written, here enabled = 0, for every row the
        // wrapper matches.
        this.update(userTradingOn,lambda);

        return CommonResult.success();
    }

    public String getOrderId(){
        String str = "";
        for (int i = 0; i < 15; i++) {
            Random random = new Random();
            // nextInt(9) yields digits 0 to 8. The largest result, 888888888888888, fits a Long. A
            // leading zero is dropped by Long.valueOf, so "012..." becomes a 14-digit number.
            int digit = random.nextInt(9);
            str += digit;
        }

        return str;
    }

    /**
     * Robot entry point. It checks cooldown and balances, places the order, and passes settlement
     * to syncGetOrderDetailRoubout. placeOrderKey is deleted on every early exit.
     */
    @Override
    public void placeOrder(CreateOrderRequest request, TradingOnStrategy tonStrategy) {
        // The position row is loaded by the strategy's id. Its enabled, takeAmount and takeNum are
        // what settlement updates.
        UserTradingOn trandon = this.getById(tonStrategy.getId());

        String placeOrderKey = "place_order_key:" + tonStrategy.getTradingOn() + tonStrategy.getUserId() + tonStrategy.getBourseId();

        try {
            Long userId = tonStrategy.getUserId();
            UserAsset userAsset = userAssetService.getById(userId);
            // The source and operator are set on the caller's request object, so the change is
            // visible to the caller.
            request.setSource(OrderSourceEnum.SPOT_API.getCode());
            request.setOrderSource(OrderSourceEnum.SPOT_API);
            request.setOperator(StopOrderOperatorEnum.GTE);

            BigDecimal usdt = userAsset.getUsdt();

            CurrencyMandate currencyMandate = this.getMandate(tonStrategy.getUserId(), tonStrategy.getBourseId());

            TradeClient orderClient = TradeClient.create(HuobiOptions.builder().apiKey(currencyMandate.getApikey()).secretKey(currencyMandate.getSecretkey()).build());

            // USDT held on the exchange, compared with the order size. usdt above is the platform
            // balance, checked separately.
            BigDecimal exchangeUsdt = this.getUsdt(tonStrategy.getBourseId(),tonStrategy.getUserId());
            List<FeeRate> feeRate = orderClient.getFeeRate(FeeRateRequest.builder().symbols(request.getSymbol()).build());

            // takerFeeRate is makerFeeRate / actualMakerRate (eight decimals, HALF_UP). When that
            // ratio is positive, the actual takerFeeRate replaces it. A zero or negative ratio is
            // kept as is. A zero actualMakerRate makes divide throw, and the outer catch records
            // it.
            BigDecimal takerFeeRate = feeRate.get(0).getMakerFeeRate().divide(feeRate.get(0).getActualMakerRate(),8,BigDecimal.ROUND_HALF_UP);

            if (takerFeeRate.compareTo(BigDecimal.ZERO) > 0){
                takerFeeRate = feeRate.get(0).getTakerFeeRate();
            }

            List<SysConfig> list = sysConfigService.list();
            SysConfig sysConfig = null;
            if (list.size() > 0 && ! ObjectUtils.isEmpty(list)){
                sysConfig = list.get(0);
            }



            if (request.getType().equals(OrderTypeEnum.BUY_LIMIT) || request.getType().equals(OrderTypeEnum.BUY_MARKET) || request.getType().equals(OrderTypeEnum.BUY_STOP_LIMIT)
                    || request.getType().equals(OrderTypeEnum.BUY_IOC) || request.getType().equals(OrderTypeEnum.BUY_LIMIT_MAKER)){

                // 判断时间间隔
                LambdaQueryWrapper<UserTransactionRecords> lambda = QueryLambda.getLambda();
                // Cooldown: the latest type-0 transaction record for this user, pair and exchange
                // is looked up, newest first.
                lambda.eq(UserTransactionRecords::getType,0)
                        .eq(UserTransactionRecords::getUserId, tonStrategy.getUserId())
                        .eq(UserTransactionRecords::getTradingOnId, tonStrategy.getTradingOnId())
                        .eq(UserTransactionRecords::getBourseId, tonStrategy.getBourseId())
                        .orderByDesc(UserTransactionRecords::getCreateTime)
                        .last("limit 1");
                UserTransactionRecords one = userTransactionRecordsService.getOne(lambda);

                if (one != null){
                    // When DateUtils.getSecond on that record's creation time is 10 or less, this
                    // cycle places nothing and only releases the key.
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(one.getCreateTime()));
                    if (second <= 10){
                        redisUtils.del(placeOrderKey);
                        return ;
                    }
                }

                // Both a first order and an add-position buy stop the robot when exchange USDT is
                // below orderPrice or the platform balance is zero or less. Only the log texts
                // differ.
                if (tonStrategy.getIsFirstOrder()){
                    BigDecimal firstOrder = tonStrategy.getOrderPrice();
                    if (exchangeUsdt.compareTo(firstOrder) < 0 || usdt.compareTo(new BigDecimal(0)) <= 0){
                        // 停止机器人
                        trandon.setEnabled(0);
                        updateById(trandon);

                        logsService.insertLogs(tonStrategy.getTradingOn() + " 首单买进失败 - 余额不足", tonStrategy.getUserId(), LogEnum.ERROR.getType(), tonStrategy.getBourseId());

                        redisUtils.del(placeOrderKey);

                        UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                                text("首单余额不足机器人停止 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn()).build();
                        userErrorsService.save(userErrors);

                        return ;
                    }
                }else {
                    if (exchangeUsdt.compareTo(tonStrategy.getOrderPrice()) < 0 || usdt.compareTo(new BigDecimal(0)) <= 0){
                        // 停止机器人
                        trandon.setEnabled(0);
                        updateById(trandon);
                        logsService.insertLogs(tonStrategy.getTradingOn() + " 加仓买进失败 - 余额不足", tonStrategy.getUserId(), LogEnum.ERROR.getType(), tonStrategy.getBourseId());

                        redisUtils.del(placeOrderKey);

                        UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                                text("补仓余额不足机器人停止 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn()).build();
                        userErrorsService.save(userErrors);

                        return;
                    }
                }

                Long orderId = null;

                if (tonStrategy.getIsFirstOrder()){
                    // 首单交易
                    try {
                        // After a successful submit the key is not deleted here.
                        // syncGetOrderDetailRoubout owns it and deletes it when the order settles.
                        orderId = orderClient.createOrder(request);

                        syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, false, false, takerFeeRate, false);
                        return ;
                    } catch (Exception e) {
                        redisUtils.del(placeOrderKey);

                        UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                                text("机器人首单异常 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn() + " - 异常信息 " + e.getMessage()).build();
                        userErrorsService.save(userErrors);

                        // An insufficient-balance message from the exchange also stops the robot.
                        // Other submit errors only release the key and record the message.
                        String err = "account-frozen-balance-insufficient-error";

                        if (e.getMessage().contains(err)){
                            logsService.insertLogs(tonStrategy.getTradingOn() + " 买进失败 - 余额不足", tonStrategy.getUserId(), LogEnum.ERROR.getType(), tonStrategy.getBourseId());

                            // 停止机器人
                            trandon.setEnabled(0);
                            updateById(trandon);

                            UserErrors userErrors1 = UserErrors.builder().userId(tonStrategy.getUserId()).
                                    text("首单余额不足机器人停止 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn()).build();
                            userErrorsService.save(userErrors1);

                        }

                        return ;
                    }
                }else {
                    // 补仓
                    try {
                        orderId = orderClient.createOrder(request);
                        syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, false, false, takerFeeRate, false);
                        return ;
                    } catch (Exception e) {
                        UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                                text("机器人补仓异常 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn() + " - 异常信息 " + e.getMessage()).build();
                        userErrorsService.save(userErrors);

                        String err = "account-frozen-balance-insufficient-error";

                        redisUtils.del(placeOrderKey);

                        if (e.getMessage().contains(err)){
                            logsService.insertLogs(tonStrategy.getTradingOn() + " 买进失败 - 余额不足", tonStrategy.getUserId(), LogEnum.ERROR.getType(), tonStrategy.getBourseId());

                            // 停止机器人
                            trandon.setEnabled(0);
                            updateById(trandon);

                            UserErrors userErrors1 = UserErrors.builder().userId(tonStrategy.getUserId()).
                                    text("补仓余额不足机器人停止 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn()).build();
                            userErrorsService.save(userErrors1);
                        }

                        return ;
                    }
                }

            } else if (request.getType().equals(OrderTypeEnum.SELL_MARKET) || request.getType().equals(OrderTypeEnum.SELL_LIMIT) ||
                    request.getType().equals(OrderTypeEnum.SELL_IOC) || request.getType().equals(OrderTypeEnum.SELL_STOP_LIMIT) ||
                    request.getType().equals(OrderTypeEnum.SELL_LIMIT_MAKER)){
                // Every sell type is sent as a market sell with no price, for the quantity already
                // set on the request.
                Long sellOrderId = null;
                try{
                    request.setType(OrderTypeEnum.SELL_MARKET);
                    request.setPrice(null);

                    UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                            text("机器人卖出之前：").build();
                    userErrorsService.save(userErrors);

                    Long orderId = orderClient.createOrder(request);
                    // Set before getOrder, so if the read fails the catch below can still settle
                    // this sell by its id.
                    sellOrderId = orderId;
                    // This read only feeds the journal entry. Settlement reads the order again
                    // itself.
                    Order order = orderClient.getOrder(orderId);

                    UserErrors userErrors2 = UserErrors.builder().userId(tonStrategy.getUserId()).
                            text("机器人卖出之后：" + order.toString()).build();
                    userErrorsService.save(userErrors2);

                    syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, true, false, takerFeeRate, false);
                } catch (Exception e){
                    UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                            text("机器人卖出异常 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn() + " - 异常信息 " + e.getMessage()).build();
                    userErrorsService.save(userErrors);

                    String err = "account-frozen-balance-insufficient-error";
                    String err2 = "base-record-invalid: record invalid";
                    // Insufficient balance: the sell is resubmitted for the coin amount actually
                    // held on the exchange, truncated to amountPrecision. Example: 0.123456789 at
                    // precision 4 becomes 0.1234. It is settled as an error sale with a real
                    // order.
                    if (e.getMessage().contains(err)){
                        BigDecimal huoBiUsdt = userAssetService.getHuoBiUsdt(tonStrategy.getBourseId(), tonStrategy.getUserId(), tonStrategy.getSymbolName());
                        request.setAmount(huoBiUsdt.setScale(tonStrategy.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN));

                        try {
                            Long orderId = orderClient.createOrder(request);

                            syncGetOrderDetailRoubout(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, true, true, takerFeeRate, true);
                        } catch (Exception e2){
                            UserErrors simulatedSellError = UserErrors.builder().userId(tonStrategy.getUserId()).
                                    text("机器人模拟卖出 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn() + " - 异常信息 " + e2.getMessage()).build();
                            userErrorsService.save(simulatedSellError);

                            // If the resubmit also fails, a random id is used. Settlement is told
                            // no order exists (isAmountEnounth false), so it settles from the
                            // market-price estimate without reading the exchange.
                            Long saveOrderId = Long.valueOf(getOrderId());

                            syncGetOrderDetailRoubout(userAsset, usdt, orderClient, saveOrderId, request, tonStrategy, trandon, true, true, takerFeeRate, false);
                        }
                    }


                    if (e.getMessage().contains(err2)){
                        UserErrors userErrors2 = UserErrors.builder().userId(tonStrategy.getUserId()).
                                text("机器人卖出-无数据，重试 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn() + " - 异常信息 " + e.getMessage()).build();
                        userErrorsService.save(userErrors2);

                        // For "base-record-invalid: record invalid", settlement runs with the id of
                        // the sell just created, which it reads again until the exchange has it. If
                        // the sell itself was refused so, the id is null and settlement gives up.
                        syncGetOrderDetailRoubout(userAsset, usdt, orderClient, sellOrderId, request, tonStrategy, trandon, true, false, takerFeeRate, false);
                    }


                    // The key is released here after any sell failure, although a settlement
                    // started above may still be running.
                    redisUtils.del(placeOrderKey);
                }

                return ;
            }
        } catch (Exception e){
            // Failures from reading the mandate, balances, fee rate or config end here. The key is
            // released and the message recorded.
            e.printStackTrace();
            redisUtils.del(placeOrderKey);
            log.error(e.getMessage());

            UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                    text("机器人其他异常:" + e.getMessage()).build();
            userErrorsService.save(userErrors);

            // A signature error means the stored API keys are refused. The robot is disabled and
            // an error log written.
            if (e.getMessage().contains("api-signature-not-valid")){
                logsService.insertErrorLog(tonStrategy.getUserId(), tonStrategy.getTradingOn(), tonStrategy.getBourseId());

                // 停止机器人
                trandon.setEnabled(0);
                updateById(trandon);
            }
        }
    }

    /**
     * Manual buy or clear-out for one pair, settled by syncGetOrderDetail. Most outcomes return a
     * CommonResult, but unexpected failures are rethrown as RuntimeException.
     */
    @Override
    @Async
    public CommonResult manualPlaceOrder(CreateOrderRequest request, TradingOnStrategy tonStrategy) {
        String redisKey = tonStrategy.getUserId() + tonStrategy.getTradingOnId() + tonStrategy.getTradingOn();
        redisUtils.set(redisKey, "1");

        UserTradingOn trandon = this.getById(tonStrategy.getId());

        try{
            Long userId = tonStrategy.getUserId();
            UserAsset userAsset = userAssetService.getById(userId);
            BigDecimal usdt = userAsset.getUsdt();

            // Uses the user's spot account id, or null when the mandate's keys show no spot
            // account.
            Long accountId = this.getAccountId(tonStrategy.getUserId(),tonStrategy.getBourseId());
            request.setAccountId(accountId);
            request.setSymbol(tonStrategy.getSymbol());
            request.setSource(OrderSourceEnum.SPOT_API.getCode());
            request.setOrderSource(OrderSourceEnum.SPOT_API);
            request.setOperator(StopOrderOperatorEnum.GTE);

            CurrencyMandate currencyMandate = this.getMandate(userId, tonStrategy.getBourseId());
            TradeClient orderClient = TradeClient.create(HuobiOptions.builder().apiKey(currencyMandate.getApikey()).secretKey(currencyMandate.getSecretkey()).build());

            BigDecimal exchangeUsdt = this.getUsdt(tonStrategy.getBourseId(), userId);

            List<FeeRate> feeRate = orderClient.getFeeRate(FeeRateRequest.builder().symbols(request.getSymbol()).build());

            // Same fee-rate rule as placeOrder, but the ratio is rounded DOWN here.
            BigDecimal takerFeeRate = feeRate.get(0).getMakerFeeRate().divide(feeRate.get(0).getActualMakerRate(), 8, BigDecimal.ROUND_DOWN);

            if (takerFeeRate.compareTo(BigDecimal.ZERO) > 0){
                takerFeeRate = feeRate.get(0).getTakerFeeRate();
            }
            if (request.getType().equals(OrderTypeEnum.BUY_LIMIT) || request.getType().equals(OrderTypeEnum.BUY_MARKET) || request.getType().equals(OrderTypeEnum.BUY_STOP_LIMIT)
                    || request.getType().equals(OrderTypeEnum.BUY_IOC) || request.getType().equals(OrderTypeEnum.BUY_LIMIT_MAKER)){
                // 判断时间间隔
                LambdaQueryWrapper<UserTransactionRecords> lambda = QueryLambda.getLambda();
                lambda.eq(UserTransactionRecords::getType,0)
                        .eq(UserTransactionRecords::getUserId, tonStrategy.getUserId())
                        .eq(UserTransactionRecords::getTradingOnId, tonStrategy.getTradingOnId())
                        .eq(UserTransactionRecords::getBourseId, tonStrategy.getBourseId())
                        .orderByDesc(UserTransactionRecords::getCreateTime)
                        .last("limit 1");
                UserTransactionRecords one = userTransactionRecordsService.getOne(lambda);

                if (one != null){
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(one.getCreateTime()));
                    // A buy within the cooldown is refused with an empty error message.
                    if (second <= 10){
                        return CommonResult.error("");
                    }
                }

                // 验证用户账户余额是否大于下单金额
                if (exchangeUsdt.compareTo(request.getAmount().add(takerFeeRate)) == 1 && usdt.compareTo(new BigDecimal(10)) == 1){
                    // The price is cleared, so the amount on the request is spent without a limit
                    // price. The buy goes ahead only if exchange USDT exceeds amount +
                    // takerFeeRate and the platform balance is strictly above 10.
                    request.setPrice(null);
                    try {
                        // Submit errors are recorded but not passed to the caller, so success is
                        // returned even when no order was placed.
                        Long orderId = orderClient.createOrder(request);

                        syncGetOrderDetail(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, false, false,takerFeeRate, false);

                    } catch (Exception e) {
                        UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                                text("手动加仓异常 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn() + " - 异常信息 " + e.getMessage()).build();
                        userErrorsService.save(userErrors);
                    }
                    return CommonResult.success();
                }else {
                    // Insufficient balance only logs here, then falls through to the final "system
                    // error" result.
                    logsService.insertLogs(tonStrategy.getTradingOn() + " 加仓买进失败 - 余额不足", userId, LogEnum.ERROR.getType(), tonStrategy.getBourseId());
                }
            } else if (request.getType().equals(OrderTypeEnum.SELL_MARKET) || request.getType().equals(OrderTypeEnum.SELL_LIMIT) ||
                    request.getType().equals(OrderTypeEnum.SELL_IOC) || request.getType().equals(OrderTypeEnum.SELL_STOP_LIMIT) ||
                    request.getType().equals(OrderTypeEnum.SELL_LIMIT_MAKER)){
                request.setPrice(null);

                // A clear-out needs a positive quantity on the request. Zero or less is refused
                // before any order is sent.
                if (request.getAmount().compareTo(BigDecimal.ZERO) <= 0){
                    return CommonResult.error("持仓数量不足，无法清仓");
                }

                try {
                    // type true makes syncGetOrderDetail treat the fill as a full sale, zeroing
                    // the position and disabling the robot.
                    Long orderId = orderClient.createOrder(request);
                    syncGetOrderDetail(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, true, false, takerFeeRate, false);
                } catch (Exception e) {
                    UserErrors err = UserErrors.builder().userId(tonStrategy.getUserId()).
                            text("手动清仓异常 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn() + " - 异常信息 " + e.getMessage()).build();
                    userErrorsService.save(err);

                    String err1 = "account-frozen-balance-insufficient-error";
                    // Insufficient balance triggers a resubmit for the coin amount really held on
                    // the exchange, truncated to amountPrecision, settled as an error sale with a
                    // real order.
                    if (e.getMessage().contains(err1)){
                        BigDecimal huoBiUsdt = userAssetService.getHuoBiUsdt(tonStrategy.getBourseId(), tonStrategy.getUserId(), tonStrategy.getSymbolName());
                        request.setAmount(huoBiUsdt.setScale(tonStrategy.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN));

                        try {
                            UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                                    text("手动获取第三方余额卖出 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getBourseId() + " - SymbolName " + tonStrategy.getSymbolName() + " - huoBiUsdt " + huoBiUsdt + " - 异常信息 " + e.getMessage()).build();
                            userErrorsService.save(userErrors);
                            Long orderId = orderClient.createOrder(request);
                            syncGetOrderDetail(userAsset, usdt, orderClient, orderId, request, tonStrategy, trandon, true, true, takerFeeRate, true);
                            return CommonResult.success();
                        } catch (Exception e2){
                            UserErrors simulatedSellError = UserErrors.builder().userId(tonStrategy.getUserId()).
                                    text("手动模拟卖出 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getBourseId() + " - huoBiUsdt " + huoBiUsdt + " - 异常信息 " + e2.getMessage()).build();
                            userErrorsService.save(simulatedSellError);

                            // If the resubmit fails too, a random id is used with isAmountEnounth
                            // false, so the sale is settled from the market-price estimate without
                            // reading the exchange.
                            Long saveOrderId = Long.valueOf(getOrderId());

                            syncGetOrderDetail(userAsset, usdt, orderClient, saveOrderId, request, tonStrategy, trandon, true, true, takerFeeRate, false);
                        }
                    }else {
                        // Any other submit error is returned as an error. The journal entry above
                        // keeps the exchange message.
                        return CommonResult.error("系统异常");
                    }
                }
                return CommonResult.success();

            }
        }catch (Exception e){
            log.error(e.getMessage());

            UserErrors userErrors = UserErrors.builder().userId(tonStrategy.getUserId()).
                    text("手动清仓/补仓 - 交易所 " + tonStrategy.getBourseId() + " - 交易对 " + tonStrategy.getTradingOn() + " - 异常信息 " + e.getMessage()).build();
            userErrorsService.save(userErrors);

            // A refused signature disables the robot through the mapper before the failure is
            // rethrown.
            if (e.getMessage().contains("api-signature-not-valid")){
                logsService.insertErrorLog(tonStrategy.getUserId(), tonStrategy.getTradingOn(), tonStrategy.getBourseId());
                baseMapper.updateEnable(tonStrategy.getId(),false);
            }
            throw new RuntimeException("手动清仓/补仓失败:" + e.getMessage());
        }

        // Reached when the order type is neither a listed buy nor a listed sell, or when a buy
        // failed the balance check.
        return CommonResult.error("系统异常");
    }

    /**
     * Creates a position row with the given values and returns the result of save.
     */
    @Override
    public Boolean insertUserTradingOn(Long bourseId, Long userId, Long tradingOnId, BigDecimal floatingLoss, BigDecimal takeAmount, BigDecimal takeNum, Integer buyInNum, Integer type, Integer enabled) {
        UserTradingOn userTradingOn = new UserTradingOn();
        userTradingOn.setBourseId(bourseId);
        userTradingOn.setUserId(userId);
        userTradingOn.setTradingOnId(tradingOnId);
        userTradingOn.setFloatingLoss(floatingLoss);
        userTradingOn.setTakeAmount(takeAmount);
        userTradingOn.setTakeNum(takeNum);
        userTradingOn.setBuyInNum(buyInNum);
        userTradingOn.setType(type);
        userTradingOn.setEnabled(enabled);
        return this.save(userTradingOn);
    }

    /**
     * USDT balance on the exchange for this user and exchange. It is not the platform-side asset.
     */
    private BigDecimal getUsdt(Long bourseId, Long userId) {
        return userAssetService.getHuoBiUsdt(bourseId, userId, "usdt");
    }

    /**
     * binance 最新交易
     * @param symbol
     * @return
     */
    @Override
    public BigDecimal getBiAnMarketPrice(String symbol){
        // Looks up the latest ticker price for the upper-cased symbol. An empty or null result
        // gives zero instead of an error.
        SyncRequestClient syncRequestClient = SyncRequestClient.create();

        List<SymbolPrice> list = syncRequestClient.getTickerPrice(symbol.toUpperCase());
        BigDecimal marketPrice;
        if (list != null && list.size() > 0){
            marketPrice = list.get(0).getPrice();
        }else {
            // A zero price here then flows into getRose in getList.
            marketPrice = BigDecimal.ZERO;
        }

        return marketPrice;
    }

    /**
     * 获取用户账户id
     * @param userId
     * @return
     */
    @Override
    public Long getAccountId(Long userId, Long bourseId){
        // AtomicReference lets the lambda below set a value. If several accounts have type "spot",
        // the last one listed wins, and with none the result is null.
        AtomicReference<Long> accountId = new AtomicReference<>();

        CurrencyMandate currencyMandate = this.getMandate(userId, bourseId);
        AccountClient accountClient = AccountClient.create(HuobiOptions.builder().apiKey(currencyMandate.getApikey()).secretKey(currencyMandate.getSecretkey()).build());
        List<Account> accounts = accountClient.getAccounts();
        accounts.forEach(v -> {
            if (v.getType().equals("spot")){
                accountId.set(v.getId());
            }
        });

        return accountId.get();
    }



    /**
     * 用户是否存在该交易所的授权
     * @param userId
     * @param bourseId
     * @return
     */
    @Override
    public CurrencyMandate getMandate(Long userId, Long bourseId){
        // Looks up the API mandate by user and exchange (currencyId). It returns null when none
        // exists, and MyBatis-Plus getOne throws when more than one row matches.
        LambdaQueryWrapper<CurrencyMandate> lambda = QueryLambda.getLambda();
        lambda.eq(CurrencyMandate::getUserId,userId).eq(CurrencyMandate::getCurrencyId,bourseId);
        return mandateService.getOne(lambda);
    }

    @Override
    public BigDecimal getTickerByInstrumentId(String symbol){
        // Reads the ticker for an instrument id and returns the "last" field of the first entry in
        // "data". An empty data array makes getJSONObject(0) throw.
        MarketDataAPIServiceImpl service = new MarketDataAPIServiceImpl(new APIConfiguration());
        JSONObject object = service.getTicker(symbol);

        JSONArray jsonArray = object.getJSONArray("data");
        object = jsonArray.getJSONObject(0);

        return object.getBigDecimal("last");
    }
}

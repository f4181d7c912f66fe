/*
 * Handles a user's position allowance and manual trades on a strategy's trading pairs.
 * partSellOrOther places a manual buy (type 0), full close (type 1) or partial sell (type 2) for
 * each requested pair. Bourse 1 goes through the Huobi client; any other bourse goes through
 * MixedPlaceBianService. On the Huobi path, getOrderDetail polls the fills once a second until the
 * order is filled or canceled, then inserts a MixedRecords row. playProfit then adjusts the user's
 * USDT, the PositionSet surplus and the strategy totals. The surplus is the shared budget: sells
 * add filled cash back, buys subtract it, and setPosition rebases it when the allowance changes.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.AssetFlowEnum;
import com.common.result.CommonResult;
import com.common.utils.GenerateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.request.OrderRequest;
import com.core.huobi.client.AccountClient;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.TradeClient;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.account.Account;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.huobi.model.trade.MatchResult;
import com.core.huobi.model.trade.Order;
import com.core.mapper.PositionSetMapper;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.MixedRecords;
import com.core.pojo.MixedStrategy;
import com.core.pojo.PositionSet;
import com.core.pojo.SysConfig;
import com.core.pojo.UserAsset;
import com.core.query.QueryLambda;
import com.portal.form.PartSellForm;
import com.portal.form.PositionSetForm;
import com.portal.form.RepairBuyForm;
import com.portal.query.MixedRecordsQuery;
import com.portal.service.CurrencyMandateService;
import com.portal.service.LogsService;
import com.portal.service.MixedPlaceBianService;
import com.portal.service.MixedRecordsService;
import com.portal.service.MixedStrategyService;
import com.portal.service.PositionSetService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * The ServiceImpl base supplies getOne, save and updateById over PositionSet rows, which are keyed
 * by userId.
 */
@Service
public class PositionSetServiceImpl extends ServiceImpl<PositionSetMapper, PositionSet> implements PositionSetService {

    @Autowired
    MixedStrategyService mixedStrategyService;
    @Autowired
    CurrencyMandateService currencyMandateService;
    @Autowired
    UserAssetService userAssetService;
    @Autowired
    SysConfigService sysConfigService;
    @Autowired
    MixedRecordsService mixedRecordsService;
    @Autowired
    UserAssetFlowService userAssetFlowService;
    /**
     * A reference to this same service type; playProfit reads and writes positions through it
     * rather than through this instance's own methods.
     */
    @Autowired
    PositionSetService positionSetService;
    /**
     * Used only to delete the four per-strategy keys built in partSellOrOther when a position is
     * fully closed.
     */
    @Autowired
    RedisUtils redisUtils;
    @Autowired
    LogsService logsService;

    /**
     * Handles order placement for every bourse other than 1; this class builds only the request
     * and the type code for it.
     */
    @Autowired
    MixedPlaceBianService mixedPlaceBianService;

    /**
     * Creates or updates the user's single allowance row and keeps the amount already in use
     * unchanged. Example: the row has allowance 1000 and surplus 400, so 600 is in use; a new
     * allowance of 1500 gives surplus 900. Nothing clamps the result, so a new allowance of 500
     * gives -100.
     */
    @Override
    public boolean setPosition(PositionSetForm form) {

        //查询用户的仓位分配
        PositionSet build =PositionSet.builder().userId(form.getUserId()).alloweNum(form.getAlloweNum()).enable(form.getEnable()).build();

        LambdaQueryWrapper<PositionSet> lambda = new LambdaQueryWrapper<>();
        lambda.eq(PositionSet::getUserId,form.getUserId());

        PositionSet one = getOne(lambda);

        // A first allowance for a user starts fully unused, so the surplus equals the allowance.
        if(ObjectUtils.isEmpty(one)){
            build.setSurplus(form.getAlloweNum());
            return save(build);
        }

        //重新分配仓位，计算已经使用了多少仓位
        if(!ObjectUtils.isEmpty(one.getSurplus())){

            //已经使用的仓位
            BigDecimal useUsdt=one.getAlloweNum().subtract(one.getSurplus());

            build.setSurplus(form.getAlloweNum().subtract(useUsdt));
        }

        // Copying the existing id makes updateById overwrite that user's row instead of inserting
        // a second one.
        build.setId(one.getId());

        return updateById(build);
    }

    /**
     * Sets one flag on each matching strategy for the given bourse and user. repairType 0 sets
     * buyState 1, which makes partSellOrOther refuse manual buys. Type 1 sets buyState back to 0,
     * type 2 sets type 0 and type 3 sets type 1. Any other value rewrites the row unchanged.
     * Trading-pair ids with no strategy are skipped. A null repairType throws while unboxing and
     * is reported as an error, but updates made for earlier ids stay written.
     */
    @Override
    public CommonResult stopRepair(int []tradingOnIds,Long bourseId,Long userId,Integer repairType) {

        try {
            if (!ObjectUtils.isEmpty(tradingOnIds) && tradingOnIds.length > 0) {
                for (int i = 0; i < tradingOnIds.length; i++) {
                    LambdaQueryWrapper<MixedStrategy> stagyLambda = new LambdaQueryWrapper();
                    stagyLambda.eq(MixedStrategy::getBourseId, bourseId).eq(MixedStrategy::getTradingOnId,tradingOnIds[i]).eq(MixedStrategy::getUserId, userId);
                    MixedStrategy stragy = mixedStrategyService.getOne(stagyLambda);
                    if (!ObjectUtils.isEmpty(stragy)) {
                        if (repairType == 0) {
                            stragy.setBuyState(1);
                        } else if (repairType == 1) {
                            stragy.setBuyState(0);
                        }else if(repairType == 2){
                            stragy.setType(0);
                        }else if(repairType == 3){
                            stragy.setType(1);
                        }

                        mixedStrategyService.updateById(stragy);
                    }
                }
            }
            return CommonResult.success();
        }catch (Exception e){
            e.printStackTrace();
            return CommonResult.error("系统异常");
        }
    }

    /**
     * 手动补仓、手动部分卖出和手动清仓
     */
    @Override
    public CommonResult<?> partSellOrOther(PartSellForm form, Integer sellType) {

        // Processes pairs in list order and returns at the first error, so orders already placed
        // for earlier pairs are not undone.
        List<Long> tradingOnId = form.getTradingOnId();

        // A null or empty list places nothing and still reports success.
        if (ObjectUtils.isEmpty(tradingOnId) || tradingOnId.size() == 0) return CommonResult.success();

        for (Long tid : tradingOnId) {

            //每个交易对按请求的类型下单（比例1的部分卖出只把本交易对改为清仓）
            Integer type = sellType;

            MixedStrategy strategy = mixedStrategyService.mixedStrateByUserId(form.getUserId(), form.getBourseId(), tid);

            if (ObjectUtils.isEmpty(strategy)) return CommonResult.error("请先进行交易设置");

            // A zero takeAmount blocks every request type, sells included, not just buys.
            if (strategy.getTakeAmount().compareTo(BigDecimal.ZERO) == 0) return CommonResult.error("未下首单无法补仓");

            // The four keys join symbol, userId and bourseId with no separator. For example,
            // symbol btcusdt, user 12 and bourse 1 give mixed_market_big_price:btcusdt121. They
            // travel in keyMap so playProfit can delete them when the position is closed.
            String marketBigKey = "mixed_market_big_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();

            String buyPriceKey = "mixed_buy_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();

            String buyInLowPriceKey = "mixed_buy_in_low_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();

            String placeOrderKey = "mixed_place_order_key:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();

            Map<String, String> keyMap = new HashMap<>();
            keyMap.put("placeOrderKey", placeOrderKey);
            keyMap.put("marketBigKey", marketBigKey);
            keyMap.put("buyPriceKey", buyPriceKey);
            keyMap.put("buyInLowPriceKey", buyInLowPriceKey);

            Long userId = strategy.getUserId();

            try {

                //火币
                if (form.getBourseId() == 1) {
                    // The mandate row with currency id 1 supplies the API key and secret for the
                    // trade client below.
                    LambdaQueryWrapper<CurrencyMandate> curLambda = new LambdaQueryWrapper();
                    curLambda.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
                    CurrencyMandate cur = currencyMandateService.getOne(curLambda);

                    LambdaQueryWrapper<UserAsset> assetLambda = new QueryWrapper<UserAsset>().lambda();
                    assetLambda.eq(UserAsset::getUserId, userId);
                    UserAsset userAsset = userAssetService.getOne(assetLambda);

                    //获取系统后台配置
                    List<SysConfig> list = sysConfigService.list();

                    SysConfig sysConfig=null;

                    if(list.size()>0&& !ObjectUtils.isEmpty(list) ){
                        sysConfig=list.get(0) ;
                    }

                    MarketClient marketClient = MarketClient.create(new HuobiOptions());

                    MarketDetailMerged merged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(strategy.getSymbol()).build());

                    BigDecimal close = merged.getClose();

                    //调用火币下单接口
                    Long accountId = getAccountId(userId, 1L);

                    BigDecimal takeNum = strategy.getTakeNum();

                    //创建订单下单客户端
                    TradeClient orderClient = TradeClient.create(HuobiOptions.builder()
                            .apiKey(cur.getApikey())
                            .secretKey(cur.getSecretkey()).build());

                    CreateOrderRequest request = null;

                    // The rate stays zero for buys and full closes; playProfit reads it only in
                    // the partial-sell branch.
                    BigDecimal rate = BigDecimal.ZERO;

                    // Sells sellNum truncated to the pair's amount precision. The rate is
                    // sellNum/takeNum at 4 decimals, rounded down. For example, 0.5 of 2 gives
                    // 0.2500, and 1.99999 of 2 gives 0.9999, which stays a partial sell. A rate of
                    // exactly 1 switches this pair to type 1, so playProfit runs the full reset.
                    if (type == 2) {
                        strategy.setPlaceType(2);
                        request = CreateOrderRequest.spotSellMarket(accountId, strategy.getSymbol(), form.getSellNum().setScale(strategy.getAmountPrecision().intValue(), RoundingMode.DOWN));
                        //计算卖的比例
                        rate = form.getSellNum().divide(strategy.getTakeNum(), 4, RoundingMode.DOWN);
                        //比例1等于清仓
                        if (rate.compareTo(BigDecimal.valueOf(1)) == 0) {
                            request = CreateOrderRequest.spotSellMarket(accountId, strategy.getSymbol(), form.getSellNum().setScale(strategy.getAmountPrecision().intValue(), RoundingMode.DOWN));
                            type = 1;
                        }
                    } else if (type == 1) {
                        // A full close always sells the whole recorded takeNum. sellNum is
                        // overwritten so later steps see the amount actually sold.
                        strategy.setPlaceType(2);
                        form.setSellNum(strategy.getTakeNum());
                        request = CreateOrderRequest.spotSellMarket(accountId, strategy.getSymbol(), form.getSellNum().setScale(strategy.getAmountPrecision().intValue(), RoundingMode.DOWN));
                    } else if (type == 0) {
                        // buyState 1, as set by stopRepair with repairType 0, rejects the manual
                        // buy and stops the remaining pairs.
                        if (strategy.getBuyState() == 1) return CommonResult.error("请先开启补仓");
                        request = CreateOrderRequest.marginBuyMarket(accountId, strategy.getSymbol(), form.getSellNum().setScale(strategy.getAmountPrecision().intValue(), RoundingMode.DOWN));
                    }

                    // A type other than 0, 1 or 2 leaves request null, so nothing is placed and
                    // the pair is skipped.
                    if (!ObjectUtils.isEmpty(request)) {
                        Long orderId = orderClient.createOrder(request);

                        //根据订单编号来查询订单详情
                        getOrderDetail(orderClient, orderId, request, userId, userAsset, strategy, keyMap, sysConfig ,form.getSellNum(),type,rate);
                    }

                } else {
                    //币安
                    OrderRequest biAnRequest = null;

                    // The bianType code and the strategy are all that placeOrder receives to tell
                    // the order apart: 2 for a buy or full close, 4 for a partial sell.
                    int bianType = 2;

                    //手动补仓
                    if (type == 0) {
                        bianType = 2;
                        // For a buy, sellNum is passed as quoteOrderQty, the amount to spend,
                        // rather than as a coin quantity.
                        biAnRequest = OrderRequest.builder().symbol(strategy.getSymbol())
                                .orderType(OrderType.MARKET)
                                .quoteOrderQty(form.getSellNum())
                                .side(OrderSide.BUY)
                                .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                                .build();

                        //拼装下单逻辑
                        mixedPlaceBianService.placeOrder(strategy,biAnRequest,bianType);

                    } else if (type == 1) {
                        //手动清仓
                        if(strategy.getTakeAmount().compareTo(BigDecimal.valueOf(10.01))>=0){
                            bianType = 2;
                            biAnRequest = OrderRequest.builder()
                                    .symbol(strategy.getSymbol())
                                    .orderType(OrderType.MARKET)
                                    .quantity(strategy.getTakeNum().setScale(strategy.getAmountPrecision().intValue(), RoundingMode.DOWN))
                                    .side(OrderSide.SELL)
                                    .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                                    .build();

                            //拼装下单逻辑
                            mixedPlaceBianService.placeOrder(strategy,biAnRequest,bianType);

                        }else{
                            return CommonResult.error("下单金额不足10u：无法下单");
                        }

                    } else if (type == 2) {

                        bianType = 4;

                        //计算卖的比例
                        BigDecimal rate = form.getSellNum().divide(strategy.getTakeNum(), 4, RoundingMode.DOWN);

                        strategy.setRose(rate);

                        biAnRequest = OrderRequest.builder()
                                .symbol(strategy.getSymbol())
                                .orderType(OrderType.MARKET)
                                .quantity(form.getSellNum().setScale(strategy.getAmountPrecision().intValue(), RoundingMode.DOWN))
                                .side(OrderSide.SELL)
                                .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                                .build();

                        //拼装下单逻辑
                        mixedPlaceBianService.placeOrder(strategy,biAnRequest,bianType);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                String message = e.getMessage();
                if(message.contains("order-value-min-error")){
                    return CommonResult.error("下单数量不足："+e.getMessage());
                }
                return CommonResult.error("下单异常");
            }

        }
        return CommonResult.success();

    }

    /**
     * 查询订单详情：1、根据返回的明细构造价格，2、查询订单 3、调用保存成交的数据
     *
     * @param request     下单的参数
     */
    private void getOrderDetail(TradeClient orderClient, Long orderId, CreateOrderRequest request, Long userId, UserAsset userAsset, MixedStrategy strategy, Map<String, String> keyMap, SysConfig sysConfig, BigDecimal sellNum, Integer type,BigDecimal rate) throws InterruptedException {

        //根据成交明细(可能会部分成交)
        BigDecimal caseAmountAll = BigDecimal.ZERO;

        BigDecimal limitPrice = BigDecimal.ZERO;

        BigDecimal caseNumAll = BigDecimal.ZERO;

        // 获取已成交的明细
        List<MatchResult> matchResult = orderClient.getMatchResult(orderId);

        // With one fill, the remaining amount is measured in cash for buys and in coins for sells.
        // Example: a buy of 100 with one fill of 0.0015 at 60000 leaves 10, so polling continues.
        // A sell of 2.0 with a 1.2 fill leaves 0.8, so it also waits. A remainder of 0.5 or less
        // is treated as done.
        if (matchResult.size() == 1) {
            //只有一笔成交明细
            BigDecimal caseAmount = matchResult.get(0).getFilledAmount().multiply(matchResult.get(0).getPrice());
            //下单金额
            BigDecimal amount = request.getAmount();
            //未成交的部分（买入按金额，卖出按数量）
            BigDecimal subtract = amount.subtract(type == 0 ? caseAmount : matchResult.get(0).getFilledAmount());
            //成交的价格
            limitPrice = matchResult.get(0).getPrice();
            //已经成交的金额
            caseAmountAll = caseAmount;
            // A canceled order is not polled again and is booked with the single fill it has.
            if (subtract.compareTo(BigDecimal.valueOf(0.5)) > 0 && !canceled(orderClient, orderId)) {
                //递归再次获取订单状态（可能刚下的订单明细还没来得及生成）；已撤销的订单按已成交的明细入账
                Thread.sleep(1000);
                getOrderDetail(orderClient, orderId, request, userId, userAsset, strategy, keyMap, sysConfig,sellNum,type,rate);
                return;
            }
        } else if (matchResult.size() > 1) {
            for (MatchResult result : matchResult) {
                BigDecimal multiply = result.getFilledAmount().multiply(result.getPrice());
                //已经成交的总金额
                caseAmountAll = caseAmountAll.add(multiply);
                //已经成交的数量
                caseNumAll = caseNumAll.add(result.getFilledAmount());
            }
            limitPrice = caseAmountAll.divide(caseNumAll, 8, RoundingMode.DOWN);
        } else {
            //已撤销且没有成交的订单不再查询
            if (canceled(orderClient, orderId)) return;
            //递归再次获取订单状态（可能刚下的订单明细还没来得及生成）
            Thread.sleep(1000);
            getOrderDetail(orderClient, orderId, request, userId, userAsset, strategy, keyMap, sysConfig,sellNum,type,rate);
            return;
        }

        Order order = null;
        try {
            // A base-record-invalid error while reading the order is treated as not yet available
            // and retried. Any other exception propagates to partSellOrOther's catch.
            order = orderClient.getOrder(orderId);
        } catch (Exception e) {
            String err2 = "base-record-invalid";
            if (!ObjectUtils.isEmpty(orderId) && e.getMessage().contains(err2)) {
                //递归再次获取订单状态
                Thread.sleep(1000);
                getOrderDetail(orderClient, orderId, request, userId, userAsset, strategy, keyMap, sysConfig,sellNum,type,rate);
                return;
            }
            throw e;
        }

        // The order's cash amount and price are replaced by the totals computed from the fills, so
        // everything below uses those values.
        order.setFilledCashAmount(caseAmountAll);
        order.setPrice(limitPrice);

        // The fee is taken from fills of the requested symbol. When the deduct currency is ht, the
        // order-level fee is used and the scan continues. The first fill with a positive fee wins
        // and ends the scan. If the fee is still zero, it later falls back to the order's
        // filledFees.
        BigDecimal fee=BigDecimal.ZERO;
        //计算手续费(可能是同币种|不同币种)(不同币种查看对应币种的成交数量)
        for (MatchResult result : matchResult) {
            if(!result.getSymbol().equals(request.getSymbol())) continue;
            if(result.getFeeDeductCurrency().equals("ht")){
                fee=order.getFilledFees();
                continue;
            }
            if(result.getFilledFees().compareTo(BigDecimal.ZERO)>0){
                fee=result.getFilledFees();
                break;
            }
        }

        //撤销（含部分成交后撤销）的订单不再查询，按已成交的明细入账
        if (ObjectUtils.isEmpty(order) || !order.getState().equals("filled") && !order.getState().endsWith("canceled")) {
            //递归再次获取订单状态
            Thread.sleep(1000);
            getOrderDetail(orderClient, orderId, request, userId, userAsset, strategy, keyMap, sysConfig,sellNum,type,rate);
        } else {
            //如果是市价单，则根据成交明细计算成交平均价格
            if(ObjectUtils.isEmpty(order.getStopPrice())){
                order.setStopPrice(BigDecimal.ZERO);
            }
            BigDecimal avgPrice = BigDecimal.ZERO;
            // This quotient is replaced just below: the order price was set from limitPrice, which
            // starts at zero and is never null, so avgPrice always ends up as the fill-derived
            // price.
            if(!ObjectUtils.isEmpty(order.getFilledAmount())&&!ObjectUtils.isEmpty(order.getFilledCashAmount())){
                avgPrice = order.getFilledCashAmount().divide(order.getFilledAmount(), 8, RoundingMode.DOWN);
            }

            //限价已根据成交明细算好
            if (!ObjectUtils.isEmpty(order.getPrice())) {
                avgPrice = order.getPrice();
            }

            //计算盈亏
            BigDecimal profit = BigDecimal.ZERO;
            Integer direction = 0;
            // Sell profit is (avgPrice - takeAvgPrice) * filledAmount * 0.998. For example, avg
            // 12, takeAvg 10 and 5 filled give 2 * 4.99 = 9.98. Direction 1 marks sells; buys keep
            // profit 0 and direction 0.
            if(type==2||type==1){
                BigDecimal sub = avgPrice.subtract(strategy.getTakeAvgPrice());
                profit = sub.multiply(order.getFilledAmount().multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002))));
                direction = 1;
            }

            System.out.println("type==="+type);
            if(fee.compareTo(BigDecimal.ZERO)==0){
                fee=order.getFilledFees();
            }

            // The 0.998-adjusted price goes onto both the strategy and the record; for partial
            // sells, playProfit overwrites the strategy's copy with the unadjusted price.
            BigDecimal stagAvgPrice=avgPrice.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002)));

            strategy.setAvgPrice(stagAvgPrice);//更新平均单价

            //保存历史成交记录
            MixedRecords record = MixedRecords.builder().userId(userId)
                    .amount(order.getFilledAmount())
                    .fieldAmount(order.getFilledAmount())
                    .fieldCashAmount(order.getFilledCashAmount().subtract(fee))
                    .fieldFees(fee)
                    .orderId(order.getId().toString())
                    .price(avgPrice)
                    .source(order.getSource())
                    .state(order.getState())
                    .symbol(order.getSymbol())
                    .profit(profit)
                    .avgPrice(stagAvgPrice)//实时更新
                    .type(strategy.getPlaceType())
                    .strageId(strategy.getId())
                    .bourseId(strategy.getBourseId())
                    .direction(direction)
                    .trandonId(strategy.getTradingOnId())
                    .build();

            // The record is inserted before playProfit runs, so it stays even if the asset or
            // strategy updates then throw.
            mixedRecordsService.insertRecord(record);

            //根据交易类型更新资产、仓位和策略
            playProfit(userAsset, userId, keyMap, request, order, profit, fee, strategy, avgPrice,sysConfig,sellNum,type,rate);
        }
    }

    /**
     * 交易所是否已撤销该订单（含部分成交后撤销）；读取失败时按未撤销处理，稍后再查
     */
    private boolean canceled(TradeClient orderClient, Long orderId) {
        try {
            return orderClient.getOrder(orderId).getState().endsWith("canceled");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * profit: a.卖出:计算订单总盈利、累计盈利;b.买入：扣除持仓金额
     *
     * @param request   下单的参数
     * @param order     成交的订单
     * @param profit    订单收益
     * @param price     成交平均价格
     */
    private void playProfit(UserAsset userAsset, Long userId, Map<String, String> keyMap, CreateOrderRequest request, Order order, BigDecimal profit, BigDecimal fee, MixedStrategy strategy, BigDecimal price, SysConfig sysConfig, BigDecimal sellNum, Integer type, BigDecimal rate) {

        String placeOrderKey = keyMap.get("placeOrderKey");
        String marketBigKey = keyMap.get("marketBigKey");
        String buyPriceKey = keyMap.get("buyPriceKey");
        String buyInLowPriceKey = keyMap.get("buyInLowPriceKey");

        PositionSet position = positionSetService.getPosition(strategy.getUserId());

        //卖出
        if (type == 2||type==1) {
            //调整用户资产信息信息！
            BigDecimal before = userAsset.getUsdt();
            // Sells deduct filledCash * sellDeduct, truncated to 8 places, from the user's USDT
            // and log the before and after values. For example, 200 filled at a rate of 0.1
            // deducts 20. Nothing stops the balance from going negative.
            BigDecimal multiply = order.getFilledCashAmount().multiply(sysConfig.getSellDeduct()).setScale(8, RoundingMode.DOWN);
            BigDecimal after = before.subtract(multiply);
            userAsset.setUsdt(after);
            userAssetService.updateById(userAsset);
            userAssetFlowService.insertFlow(userId, multiply, strategy.getTrandon() + " 经典策略手动卖出扣除", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            //更新剩余仓位
            if (!ObjectUtils.isEmpty(position)) {
                // Sold cash returns to the allowance: a surplus of 300 plus 200 sold becomes 500.
                position.setSurplus(position.getSurplus().add(order.getFilledCashAmount()).setScale(8, RoundingMode.DOWN));
                //更新剩余仓位
                positionSetService.updateById(position);
            }

            //============================调整策略信息！===============================
            //计算所持有的币-手续费
            if (type == 2) {

                // Remaining average price = (takeAmount - takeAvgPrice * (filled - fee)) /
                // (takeNum - filled + fee). Example: takeNum 10, takeAmount 100, takeAvg 10, 4
                // sold with zero fee gives 60/6 = 10. The stored takeNum instead drops by filled *
                // 1.002, giving 10 - 4.008 = 5.992.
                BigDecimal takeNum = strategy.getTakeNum().subtract(order.getFilledAmount()).add(fee);

                BigDecimal subTake = order.getFilledAmount().multiply(BigDecimal.valueOf(1).add(BigDecimal.valueOf(0.002)));

                //剩余总金额
                BigDecimal remainingAmount = strategy.getTakeAmount().subtract(strategy.getTakeAvgPrice().multiply(order.getFilledAmount().subtract(fee)));
                //剩余币的平均价格
                BigDecimal remainingAvgPrice = remainingAmount.divide(takeNum, 8, RoundingMode.DOWN);

                //成交的总数量
                strategy.setTakeNum(strategy.getTakeNum().subtract(subTake));

                //成交的总金额
                BigDecimal takeAmount = strategy.getTakeAmount().subtract(order.getFilledCashAmount()).setScale(8, RoundingMode.DOWN);
                // takeAmount drops by the sale's cash, not by its cost basis. Selling 4 at 12
                // takes 100 down to 52.
                strategy.setTakeAmount(takeAmount);

                //店铺平均价格
                price.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002)));
                // Stores the unadjusted fill price as the strategy's avgPrice.
                strategy.setAvgPrice(price);

                //成交平均价格
                strategy.setTakeAvgPrice(remainingAvgPrice);

                //累计盈利
                strategy.setLastProfit(profit.add(strategy.getLastProfit()));

                strategy.setIsHanging(false);//重置卖单成交状态

                //如果是清仓比例
                if(rate.compareTo(BigDecimal.valueOf(1))==0){
                    strategy.setEnabled(false);
                    redisUtils.del(placeOrderKey, marketBigKey, buyPriceKey, buyInLowPriceKey);
                }

               logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型：手动部分清仓,数量:"+order.getFilledAmount().setScale(8, RoundingMode.DOWN)+",成交价格:"+price,userId,2,1L);

            }else if(type == 1){
                //清仓init()
                strategy.setBuyInNum(0);//秒下单的数量
                strategy.setTakeNum(BigDecimal.ZERO);//成交的总数量
                strategy.setTakeAmount(BigDecimal.ZERO);//成交的总金额
                strategy.setLastPrice(BigDecimal.ZERO);//最后一次下单价格
                strategy.setAvgPrice(BigDecimal.ZERO);//店铺平均价格
                strategy.setFirstPrice(BigDecimal.ZERO);//下首单时的全局限价
                strategy.setTakeAvgPrice(BigDecimal.ZERO);//成交平均价格
                strategy.setLastNum(BigDecimal.ZERO);//最后一次成交数量
                strategy.setEnabled(false);//策略状态
                strategy.setPlaceType(0);// 下单类型
                strategy.setIsHanging(false);//重置卖单成交状态
                strategy.setRose(BigDecimal.ZERO);//记录盈亏
                strategy.setLastProfit(BigDecimal.ZERO);//累计盈利重置

                strategy.setLastTakeAmount(BigDecimal.ZERO);

                //删除缓存
                redisUtils.del(placeOrderKey, marketBigKey, buyPriceKey, buyInLowPriceKey);
                logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型：手动清仓卖出,数量:"+order.getFilledAmount().setScale(8, RoundingMode.DOWN)+",成交价格:"+price,userId,2,1L);
            }
            // Both sell branches are saved with this single update.
            mixedStrategyService.updateById(strategy);

        }else if(type == 0){
            //调整用户资产信息信息！
            BigDecimal before = userAsset.getUsdt();

            // Buys deduct filledCash * buyDeduct from the user's USDT, using the same flow as
            // sells.
            BigDecimal multiply = order.getFilledCashAmount().multiply(sysConfig.getBuyDeduct()).setScale(8, RoundingMode.DOWN);
            BigDecimal after = before.subtract(multiply);

            userAsset.setUsdt(after);
            //更新用户可用usdt
            userAssetService.updateById(userAsset);
            userAssetFlowService.insertFlow(userId, multiply, strategy.getTrandon() + " 经典策略补仓买入扣除", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);

            //计算所持有的币-手续费
            BigDecimal newTakeNum = order.getFilledCashAmount().divide(price, 8, RoundingMode.DOWN).multiply(BigDecimal.valueOf(0.998));
            strategy.setTakeNum(strategy.getTakeNum().add(newTakeNum));
            strategy.setTakeAmount(strategy.getTakeAmount().add(order.getFilledCashAmount()).setScale(8, RoundingMode.DOWN));
            // lastTakeAmount accumulates the coin quantity bought, not a cash amount.
            strategy.setLastTakeAmount(strategy.getLastTakeAmount().add(newTakeNum));

            BigDecimal stagAvgPrice=price.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002)));
            //成交平均金额
            BigDecimal takeAvgPrice = strategy.getTakeAmount().divide(strategy.getTakeNum(), 8, RoundingMode.DOWN);

            strategy.setAvgPrice(stagAvgPrice);

            strategy.setTakeAvgPrice(takeAvgPrice);

            strategy.setIsHanging(false);//重置卖单成交状态

            //最后一次下单数量
            strategy.setLastNum(newTakeNum);
            //最后一次成交价格
            strategy.setLastPrice(price);
            mixedStrategyService.updateById(strategy);

            // Spent cash comes out of the allowance: a surplus of 500 after a 100 buy becomes 400.
            if(!ObjectUtils.isEmpty(position)){
                //更新剩余仓位
                position.setSurplus(position.getSurplus().subtract(order.getFilledCashAmount()).setScale(8, RoundingMode.DOWN));
                positionSetService.updateById(position);
            }
            logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型：手动一键补仓,数量:"+order.getFilledAmount()+",成交价格:"+price,userId,1,1L);
        }

    }

    /**
     * Wraps a single-pair request so it reuses partSellOrOther. buyNum travels as sellNum, and the
     * type is passed through unchanged, so any type that partSellOrOther handles also works here.
     */
    @Override
    public CommonResult<?> repairBuy(RepairBuyForm form,Integer type) {

        PartSellForm reqForm=new PartSellForm();

        List<Long> tradingOnIds=new ArrayList<>();
        tradingOnIds.add(form.getTradingOnId());

        reqForm.setSellNum(form.getBuyNum());
        reqForm.setBourseId(form.getBourseId());
        reqForm.setUserId(form.getUserId());
        reqForm.setTradingOnId(tradingOnIds);
        // Proportion is set to zero; nothing in this class reads it.
        reqForm.setProportion(new BigDecimal(0));
        System.out.println("补仓:"+type);
        return partSellOrOther(reqForm,type);
    }

    /**
     * Lists the user's accounts and keeps the id of the last one whose type is spot. If none has
     * that type, it returns null.
     */
    public Long getAccountId(Long userId, Long bourseId) {

        AtomicReference<Long> accountId = new AtomicReference<>();

        CurrencyMandate mandate = getMandate(userId, bourseId);

        //创建账户查询客户端:查询火币账户信息
        AccountClient accountClient = AccountClient.create(HuobiOptions.builder().apiKey(mandate.getApikey()).secretKey(mandate.getSecretkey()).build());

        List<Account> accounts = accountClient.getAccounts();
        //取现货账户的编号
        accounts.forEach(v -> {
            if (v.getType().equals("spot")) {
                accountId.set(v.getId());
            }
        });

        return accountId.get();
    }

    /**
     * 获取用户在交易所的交易秘钥
     */
    public CurrencyMandate getMandate(Long userId, Long bourseId) {

        LambdaQueryWrapper<CurrencyMandate> lambda = QueryLambda.getLambda();
        lambda.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, bourseId);
        return currencyMandateService.getOne(lambda);
    }

    @Override
    public CommonResult<?> records(MixedRecordsQuery form) {
        return mixedRecordsService.records(form);
    }

    /**
     * Returns the user's row, or an unsaved default with zero allowance, zero surplus, enable
     * false and no id or userId, so callers never receive null.
     */
    @Override
    public PositionSet getPosition(Long userId) {

        LambdaQueryWrapper<PositionSet> lambda = new LambdaQueryWrapper<>();
        lambda.eq(PositionSet::getUserId,userId);

        PositionSet one = getOne(lambda);

        if(ObjectUtils.isEmpty(one)){
            one=PositionSet.builder().alloweNum(BigDecimal.ZERO).surplus(BigDecimal.ZERO).enable(false).build();
        }
        return one;
    }
}

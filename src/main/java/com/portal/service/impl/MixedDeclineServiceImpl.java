/*
 * Runs one step of a buy-in and take-profit strategy against the current market price, and places
 * a market order through one of two order services when a rule fires. State between calls is kept
 * in Redis under keys built from symbol, user id and bourse id: a trailing peak price, a trailing
 * low price, a last buy price, and an order-pending flag that makes later calls return at once.
 * With no position held, it places the opening buy. Otherwise it checks the trailing take-profit
 * rules first and falls through to the trailing buy-in rules. The strategy object is changed in
 * place before it is handed to the order service.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.LogEnum;
import com.common.utils.GenerateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.request.OrderRequest;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.mapper.MixedDeclineMapper;
import com.core.pojo.MixedDecline;
import com.core.pojo.MixedStrategy;
import com.portal.service.LogsService;
import com.portal.service.MixedDeclineService;
import com.portal.service.MixedPlaceBianService;
import com.portal.service.MixedPlaceService;
import com.portal.service.MixedStrategyService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MixedDeclineServiceImpl extends ServiceImpl<MixedDeclineMapper, MixedDecline> implements MixedDeclineService {

    private static Logger log = LoggerFactory.getLogger(MixedDeclineServiceImpl.class);

    @Autowired
    RedisUtils redisUtils;

    @Autowired
    UserTradingOnService userTradingOnService;

    @Autowired
    MixedPlaceService mixedPlaceService;

    @Autowired
    MixedPlaceBianService mixedPlaceBianService;

    @Autowired
    LogsService logsService;

    @Autowired
    MixedStrategyService mixedStrategyService;

    /**
     * Meant to be called again and again for the same strategy. Each call reads the price once,
     * places at most one order and then returns.
     */
    @Override
    public void startMixed(MixedStrategy strategy) {
        // Each key appends symbol, user id and bourse id directly after its prefix, with no
        // separator between them.
        String marketBigKey = "mixed_market_big_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();
        String buyPriceKey = "mixed_buy_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();
        String buyInLowPriceKey = "mixed_buy_in_low_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();
        String placeOrderKey = "mixed_place_order_key:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();
        // Stays 0 for bourse ids other than 1, where it is never read.
        Long accountId = 0l;
        try {
            String placeOrderStatus = redisUtils.get(placeOrderKey);
            // Any non-empty value means an earlier order is still pending. Every order branch
            // below writes "true" here before placing, so later calls do nothing until the key is
            // cleared.
            if(StringUtils.isNotEmpty(placeOrderStatus)){
                return;
            }
            BigDecimal marketPrice;
            if(strategy.getBourseId() == 1){
                // The account id is looked up once and stored on the strategy object, so later
                // calls with the same object skip the lookup.
                if(ObjectUtils.isEmpty(strategy.getAccountId())){
                    accountId = userTradingOnService.getAccountId(strategy.getUserId(), strategy.getBourseId());
                    strategy.setAccountId(accountId);
                }else {
                    accountId = strategy.getAccountId();
                }
                // A new market client is built on every call, and the close of the merged market
                // detail serves as the current price.
                MarketClient marketClient = MarketClient.create(new HuobiOptions());
                MarketDetailMerged marketPriceWrap = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(strategy.getSymbol()).build());
                marketPrice = marketPriceWrap.getClose();
            }else{
                // Any bourse id other than 1 gets its price from userTradingOnService.
                marketPrice = userTradingOnService.getBiAnMarketPrice(strategy.getSymbol());
            }
            // A zero takeAmount is treated as no open position. This branch places the opening
            // market buy and records the price as the buy, order, last and first price.
            if(strategy.getTakeAmount().compareTo(BigDecimal.ZERO) == 0){
                redisUtils.set(buyPriceKey,marketPrice.toString());
                strategy.setOrderPrice(marketPrice);
                strategy.setLastPrice(marketPrice);
                strategy.setPlaceType(0);
                if(strategy.getBourseId() == 1){
                    // The flag is set before the order call, so it stays in place even if
                    // placement throws.
                    redisUtils.set(placeOrderKey,"true");
                    strategy.setFirstPrice(marketPrice);
                    // openPrice is the amount to spend, cut down to amountPrecision decimals. With
                    // isDouble 1 it is doubled and cut again: openPrice 10.567 at precision 2
                    // gives 10.56, which doubles to 21.12.
                    BigDecimal headAmount = strategy.getOpenPrice().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN);
                    if(strategy.getIsDouble() == 1){
                        headAmount =  headAmount.multiply(BigDecimal.valueOf(2)).setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN);
                    }
                    CreateOrderRequest request = CreateOrderRequest.marginBuyMarket(accountId, strategy.getSymbol(), headAmount);
                    mixedPlaceService.placeOrder(request,strategy,marketPrice);
                    return ;
                }else{
                    redisUtils.set(placeOrderKey,"true");
                    strategy.setFirstPrice(marketPrice);
                    BigDecimal headAmount =strategy.getOpenPrice().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN);
                    if(strategy.getIsDouble() == 1){
                        headAmount =  headAmount.multiply(BigDecimal.valueOf(2)).setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN);
                    }
                    // On this path the spend goes into quoteOrderQty with a generated client order
                    // id. The opening order passes 0 as the last argument, while every later order
                    // in this method passes 1.
                    OrderRequest biAnRequest = OrderRequest.builder().symbol(strategy.getSymbol())
                            .orderType(OrderType.MARKET)
                            .quoteOrderQty(headAmount)
                            .side(OrderSide.BUY)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                    mixedPlaceBianService.placeOrder(strategy,biAnRequest,0);
                    return;
                }
            }else {
                // Holds the peak price recorded since the price first rose above a take-profit
                // level. It is empty while no trailing take profit is running.
                final String marketBigPrice = redisUtils.get(marketBigKey);
                //持仓均价
                final BigDecimal spotAvgPrice = strategy.getAvgPrice();
                //分仓均价
                final BigDecimal takeAvgPrice = strategy.getTakeAvgPrice();
                //全仓止盈比例
                final BigDecimal crossStopProfit = strategy.getCrossStopProfit();
                //止盈回撤
                final BigDecimal crossStopCallback = strategy.getCrossStopCallback();
                /**
                 * 全仓止盈价格
                 */
                final BigDecimal stopCrossPrice = takeAvgPrice.multiply(crossStopProfit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_DOWN)).add(takeAvgPrice);
                //分仓止盈
                final BigDecimal stopProfit = strategy.getStopProfit();
                //止盈回撤
                final BigDecimal stopCallback = strategy.getStopCallback();
                /**
                 * 止盈价格
                 */
                final BigDecimal stopPrice = strategy.getLastPrice().multiply(stopProfit.divide(BigDecimal.valueOf(100))).setScale(8, BigDecimal.ROUND_DOWN).add(strategy.getLastPrice());
                // stopCrossPrice is takeAvgPrice raised by crossStopProfit percent, with the ratio
                // cut to 4 decimals: 100 and 5 give 100 × 0.0500 + 100 = 105. stopPrice raises
                // lastPrice by stopProfit percent at 8 decimals: 50 and 3 give 51.5. This branch
                // handles a price strictly above stopCrossPrice while fewer than 5 buy-ins have
                // been made.
                if(marketPrice.compareTo(stopCrossPrice) == 1 && strategy.getBuyInNum() < 5){
                    BigDecimal bigPrice;
                    // On the first call above the level, the peak starts at the current price. The
                    // comparison below is then equal and the call only records the peak, so a sale
                    // can only happen on a later call.
                    if(StringUtils.isEmpty(marketBigPrice)){
                        logsService.insertLogs(strategy.getTrandon() + " 达到止盈价格:" + stopCrossPrice + " - 当前最高价格:" + marketPrice,strategy.getUserId(),LogEnum.EXPEND.getType(),strategy.getBourseId());
                        redisUtils.set(marketBigKey,marketPrice.toString());
                        bigPrice = marketPrice;
                    }else{
                        bigPrice = new BigDecimal(marketBigPrice);
                    }
                    // A new high moves the peak up and waits. Only a fall below the peak can lead
                    // to a sale.
                    if(marketPrice.compareTo(bigPrice) >= 0){
                        redisUtils.set(marketBigKey,marketPrice.toString());
                        return;
                    }else{
                        /**
                         * 全仓止盈卖出回撤价格
                         */
                        BigDecimal stopCrossCallBack = bigPrice.subtract(bigPrice.multiply(crossStopCallback).divide(BigDecimal.valueOf(100))).setScale(8,BigDecimal.ROUND_DOWN);
                        // The sell trigger is the peak less crossStopCallback percent, cut to 8
                        // decimals: peak 110 with callback 2 gives 110 − 2.2 = 107.8. A price at
                        // or below 107.8 sells, while a price between the trigger and the peak
                        // does nothing.
                        if(marketPrice.compareTo(stopCrossCallBack) <= 0){
                            // Both trailing keys are cleared so the next cycle starts without an
                            // old peak or low.
                            redisUtils.del(marketBigKey,buyInLowPriceKey);
                            //下卖出单
                            logsService.insertLogs(strategy.getTrandon() + " 卖出 - 数量:" + strategy.getTakeNum() + ",价格" + marketPrice,strategy.getUserId(),LogEnum.EARNING.getType(),strategy.getBourseId());
                            redisUtils.set(placeOrderKey,"true");
                            //更新计划单状态
                            strategy.setPlaceType(2);
                            // placeType 2 with profitType 0 marks a sale of the whole takeNum. The
                            // partial sale further down uses profitType 1 or 3 instead.
                            strategy.setProfitType(0);
                            if(strategy.getBourseId() == 1){
                                // Sells the whole takeNum as a market sell, cut down to
                                // amountPrecision decimals.
                                CreateOrderRequest request = CreateOrderRequest.spotSellMarket(accountId, strategy.getSymbol(), strategy.getTakeNum().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN));
                                mixedPlaceService.placeOrder(request,strategy,marketPrice);
                            }else{
                                OrderRequest biAnRequest = OrderRequest.builder().symbol(strategy.getSymbol())
                                        .orderType(OrderType.MARKET)
                                        .quantity(strategy.getTakeNum().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN))
                                        .side(OrderSide.SELL)
                                        .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                                mixedPlaceBianService.placeOrder(strategy,biAnRequest,1);
                            }
                            //一次性策略关闭自动运行
                            if(strategy.getType() == 1){
                                 mixedStrategyService.updateEnable(strategy.getId(),false);
                            }
                        }
                    }
                    // Returns whether or not a sale was placed, so no buy-in rule runs while the
                    // price stays above stopCrossPrice.
                    return;
                }else {
                    //补仓次数达到5次后的止盈
                    if(strategy.getBuyInNum() >= 5){
                        // Same trailing full take profit as the branch above, reached once buy-ins
                        // have hit 5; only the log text differs. If the price is not above
                        // stopCrossPrice, the partial rule below is tried instead.
                        if(marketPrice.compareTo(stopCrossPrice) == 1){
                            BigDecimal bigPrice;
                            if(StringUtils.isEmpty(marketBigPrice)){
                                logsService.insertLogs(strategy.getTrandon() + " 达到止盈价格(全仓):" + stopCrossPrice + " - 当前最高价格:" + marketPrice,strategy.getUserId(),LogEnum.EXPEND.getType(),strategy.getBourseId());
                                redisUtils.set(marketBigKey,marketPrice.toString());
                                bigPrice = marketPrice;
                            }else{
                                bigPrice = new BigDecimal(marketBigPrice);
                            }
                            if(marketPrice.compareTo(bigPrice) >= 0){
                                redisUtils.set(marketBigKey,marketPrice.toString());
                                return;
                            }else{
                                /**
                                 * 全仓止盈卖出回撤价格
                                 */
                                BigDecimal stopCrossCallBack = bigPrice.subtract(bigPrice.multiply(crossStopCallback).divide(BigDecimal.valueOf(100))).setScale(8,BigDecimal.ROUND_DOWN);
                                if(marketPrice.compareTo(stopCrossCallBack) <= 0){
                                    redisUtils.del(marketBigKey,buyInLowPriceKey);
                                    //下卖出单
                                    logsService.insertLogs(strategy.getTrandon() + " 卖出 - 数量:" + strategy.getTakeNum() + ",价格" + marketPrice,strategy.getUserId(),LogEnum.EARNING.getType(),strategy.getBourseId());
                                    redisUtils.set(placeOrderKey,"true");
                                    //更新计划单状态
                                    strategy.setPlaceType(2);
                                    strategy.setProfitType(0);
                                    if(strategy.getBourseId() == 1){
                                        CreateOrderRequest request = CreateOrderRequest.spotSellMarket(accountId, strategy.getSymbol(), strategy.getTakeNum().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN));
                                        mixedPlaceService.placeOrder(request,strategy,marketPrice);
                                    }else{
                                        OrderRequest biAnRequest = OrderRequest.builder().symbol(strategy.getSymbol())
                                                .orderType(OrderType.MARKET)
                                                .quantity(strategy.getTakeNum().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN))
                                                .side(OrderSide.SELL)
                                                .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                                        mixedPlaceBianService.placeOrder(strategy,biAnRequest,1);
                                    }
                                    //一次性策略关闭自动运行
                                    if(strategy.getType() == 1){
                                        mixedStrategyService.updateEnable(strategy.getId(),false);
                                    }
                                }
                            }
                            return;
                        }else if(marketPrice.compareTo(stopPrice) == 1){
                            BigDecimal bigPrice;
                            if(StringUtils.isEmpty(marketBigPrice)){
                                logsService.insertLogs(strategy.getTrandon() + " 达到止盈价格(分仓):" + stopPrice + " - 当前最高价格:" + marketPrice,strategy.getUserId(),LogEnum.EXPEND.getType(),strategy.getBourseId());
                                redisUtils.set(marketBigKey,marketPrice.toString());
                                bigPrice = marketPrice;
                            }else{
                                bigPrice = new BigDecimal(marketBigPrice);
                            }
                            if(marketPrice.compareTo(bigPrice) >= 0){
                                redisUtils.set(marketBigKey,marketPrice.toString());
                                return;
                            }else{
                                /**
                                 * 分仓止盈卖出回撤价格
                                 */
                                BigDecimal stopCallBackPrice = bigPrice.subtract(bigPrice.multiply(stopCallback).divide(BigDecimal.valueOf(100))).setScale(8,BigDecimal.ROUND_DOWN);
                                // The trigger is the peak less stopCallback percent at 8 decimals:
                                // peak 52 with callback 1 gives 51.48.
                                if(marketPrice.compareTo(stopCallBackPrice) <= 0){
                                    redisUtils.del(marketBigKey,buyInLowPriceKey);
                                    logsService.insertLogs(strategy.getTrandon() + " 卖出 - 数量:" + strategy.getLastNum() + ",价格" + marketPrice,strategy.getUserId(),LogEnum.EARNING.getType(),strategy.getBourseId());
                                    redisUtils.set(placeOrderKey,"true");
                                    //更新计划单状态
                                    strategy.setPlaceType(2);
                                    strategy.setProfitType(1);
                                    /**
                                     * 手动更新数量
                                     */
                                    if(strategy.getLastNum().compareTo(strategy.getTakeNum()) >= 0){
                                        strategy.setLastNum(strategy.getTakeNum());
                                        strategy.setProfitType(3);
                                        strategy.setLastPrice(strategy.getAvgPrice());
                                    }
                                    /**
                                     * 防止卖出数量的金额不足5U
                                     */
                                    if(strategy.getTakeAmount().compareTo(BigDecimal.valueOf(5)) < 0){
                                        logsService.insertLogs(strategy.getTrandon() + " 卖出数量的金额不足5u无法下单，请重置持仓",strategy.getUserId(),LogEnum.ERROR.getType(),strategy.getBourseId());
                                        return;
                                    }
                                    if(strategy.getBourseId() == 1){
                                        // Sells lastNum, which may have been capped to takeNum
                                        // just above.
                                        CreateOrderRequest request = CreateOrderRequest.spotSellMarket(accountId, strategy.getSymbol(), strategy.getLastNum().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN));
                                        mixedPlaceService.placeOrder(request,strategy,marketPrice);
                                        return;
                                    }else{
                                        OrderRequest biAnRequest = OrderRequest.builder().symbol(strategy.getSymbol())
                                                .orderType(OrderType.MARKET)
                                                .quantity(strategy.getLastNum().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN))
                                                .side(OrderSide.SELL)
                                                .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                                        mixedPlaceBianService.placeOrder(strategy,biAnRequest,1);
                                    }
                                }
                            }
                            return;
                        }
                    }
                }
                // Reaching here means no take-profit rule is active at this price, so any old peak
                // is dropped.
                redisUtils.del(marketBigKey);
                // makeNum caps how many buy-ins a position may take.
                if(strategy.getBuyInNum() >= strategy.getMakeNum()){
                    return;
                }
                //买入状态为1时不再买入
                if(strategy.getBuyState() ==1){
                    return;
                }
                /**
                 * 自定义补仓间距
                 */
                final BigDecimal marginLoss = strategy.getMarginLoss();
                /**
                 *  反弹比例
                 */
                final BigDecimal pullbackDecline = strategy.getPullbackDecline();
                /**
                 * 补仓价格(均价-补仓间距)
                 */
                final BigDecimal pullBackPrice = takeAvgPrice.subtract(takeAvgPrice.multiply(marginLoss).divide(new BigDecimal(100),strategy.getPricePrecision(),BigDecimal.ROUND_DOWN));
                //!--- 检查是否到达补仓价格
                final String buyInLowRedisPrice = redisUtils.get(buyInLowPriceKey);
                // pullBackPrice is takeAvgPrice lowered by marginLoss percent at pricePrecision
                // decimals: average 100, marginLoss 3 and precision 2 give 100 − 3.00 = 97.00.
                // Only a price strictly below it starts or continues a buy-in watch.
                if(marketPrice.compareTo(pullBackPrice) == -1){
                    BigDecimal buyInLowPrice;
                    //最低价格记录
                    if(StringUtils.isEmpty(buyInLowRedisPrice)){
                        redisUtils.set(buyInLowPriceKey,marketPrice.toString());
                        logsService.insertLogs(strategy.getTrandon() + " 达到补仓价格 - 当前最低价格:" + marketPrice + " - 补仓价格:" + pullBackPrice,strategy.getUserId(),LogEnum.EXPEND.getType(),strategy.getBourseId());
                        buyInLowPrice = marketPrice;
                    }else{
                        buyInLowPrice = new BigDecimal(buyInLowRedisPrice);
                    }
                    //已进入补仓
                    if(buyInLowPrice.compareTo(marketPrice) == 1){
                        //更新最低点价格
                        redisUtils.set(buyInLowPriceKey,marketPrice.toString());
                        return;
                    }else {
                        // Only a low recorded on an earlier call can trigger here. On the first
                        // dip the low was just set, so control falls through to the rebound check
                        // further down.
                        if(StringUtils.isNotEmpty(buyInLowRedisPrice)){
                            final BigDecimal buyInDropPrice = strategy.getTakeAvgPrice().subtract(strategy.getTakeAvgPrice().multiply(pullbackDecline.divide(BigDecimal.valueOf(100)))).setScale(8,BigDecimal.ROUND_DOWN);
                            // buyInDropPrice is takeAvgPrice lowered by pullbackDecline percent:
                            // average 100 and 1 give 99. A buy here therefore needs a price above
                            // 99 that is also below pullBackPrice.
                            if(marketPrice.compareTo(buyInDropPrice) == 1){
                                strategy.setOrderPrice(marketPrice);
                                // The buy-in spend is openPrice times multiple, cut to
                                // amountPrecision decimals: 10 × 1.5 gives 15.
                                final BigDecimal amount = strategy.getOpenPrice().multiply(strategy.getMultiple()).setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN);
                                //下补仓单
                                redisUtils.set(placeOrderKey,"true");
                                strategy.setPlaceType(1);
                                // A missing buy-in count is treated as zero before it is
                                // incremented.
                                if(ObjectUtils.isEmpty(strategy.getBuyInNum())){
                                    strategy.setBuyInNum(0);
                                }
                                strategy.setBuyInNum(strategy.getBuyInNum() + 1);
                                if(strategy.getBourseId() == 1){
                                    CreateOrderRequest request = CreateOrderRequest.marginBuyMarket(accountId, strategy.getSymbol(), amount);
                                    mixedPlaceService.placeOrder(request,strategy,marketPrice);
                                }else{
                                    OrderRequest biAnRequest = OrderRequest.builder().symbol(strategy.getSymbol())
                                            .orderType(OrderType.MARKET)
                                            .quoteOrderQty(amount)
                                            .side(OrderSide.BUY)
                                            .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                                    mixedPlaceBianService.placeOrder(strategy,biAnRequest,1);
                                }
                                // The low and peak are cleared after placing, so the next buy-in
                                // is tracked from scratch.
                                redisUtils.del(buyInLowPriceKey,marketBigKey);
                                return;
                            }
                        }
                    }
                }
                //补仓最低点价格
                final String lowStr = redisUtils.get(buyInLowPriceKey);
                // No recorded low means no buy-in watch is running.
                if(!StringUtils.isNotEmpty(lowStr)){
                    return;
                }
                final BigDecimal lowPrice = new BigDecimal(lowStr);
                //最低价反弹价格
                final BigDecimal rebound = lowPrice.add(lowPrice.multiply(pullbackDecline.divide(BigDecimal.valueOf(100)))).setScale(8,BigDecimal.ROUND_DOWN);
                // rebound is the low raised by pullbackDecline percent at 8 decimals: low 90 and 1
                // give 90.9. Only a price strictly above it goes on.
                if(marketPrice.compareTo(rebound) != 1){
                    return;
                }
                // If the rebound has carried the price back to takeAvgPrice or above, the watch is
                // dropped instead of buying.
                if(marketPrice.compareTo(takeAvgPrice) >= 0 ){
                    logsService.insertLogs(strategy.getTrandon() + " 取消补仓 - 上涨超过补仓价格,重置最低价格 - 当前价格:" + marketPrice,strategy.getUserId(),LogEnum.CANCEL.getType(),strategy.getBourseId());
                    redisUtils.del(buyInLowPriceKey);
                    return;
                }else {
                //补仓
                    strategy.setOrderPrice(strategy.getLastPrice().subtract(strategy.getFirstPrice().multiply(marginLoss.divide(BigDecimal.valueOf(100), strategy.getPricePrecision(), BigDecimal.ROUND_DOWN))));
                    final BigDecimal amount = strategy.getOpenPrice().multiply(strategy.getMultiple()).setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN);
                    redisUtils.set(placeOrderKey,"true");
                    strategy.setPlaceType(1);
                    if(ObjectUtils.isEmpty(strategy.getBuyInNum())){
                        strategy.setBuyInNum(0);
                    }
                    strategy.setBuyInNum(strategy.getBuyInNum() + 1);
                    // This path checks for ids 1 and 2 separately, so only those two ids place an
                    // order here.
                    if(strategy.getBourseId() == 1){
                        CreateOrderRequest request = CreateOrderRequest.marginBuyMarket(accountId, strategy.getSymbol(), amount);
                        mixedPlaceService.placeOrder(request,strategy,marketPrice);
                    }
                    if(strategy.getBourseId() == 2){
                        OrderRequest biAnRequest = OrderRequest.builder().symbol(strategy.getSymbol())
                                .orderType(OrderType.MARKET)
                                .quoteOrderQty(amount)
                                .side(OrderSide.BUY)
                                .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                        mixedPlaceBianService.placeOrder(strategy,biAnRequest,1);
                    }
                    redisUtils.del(buyInLowPriceKey,marketBigKey);
                    return;
                }
            }
        } catch (Exception e) {
            // Exceptions from price lookup, number parsing or order placement are printed and
            // swallowed, so the caller always gets a normal return. Any keys already written stay
            // as they are.
            e.printStackTrace();
        }
    }
}

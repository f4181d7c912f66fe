/*
 * Runs one evaluation step of a per-user automated spot-trading strategy: it reads the latest
 * market price, then chooses a first buy, a trailing take-profit sell, a doubling averaging-down
 * buy, or nothing. Progress between calls is kept in Redis under keys that join the strategy's
 * trading pair, user id and bourse id; the main ones hold the running high after take-profit is
 * reached, the running low after the averaging-down threshold is crossed, and flags that block
 * further action while an order is outstanding. Each trade goes to one of three bourse-specific
 * order paths chosen by bourse id 1, 2 or 3. The hang-sell methods place a resting sell order, set
 * the flag that pauses the evaluation step, and publish the strategy to a pending-order queue.
 * getNum gives the size multiplier for each averaging-down buy.
 */
package com.portal.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.common.enums.LogEnum;
import com.common.utils.GenerateUtils;
import com.common.utils.JsonUtils;
import com.common.utils.RedisUtils;
import com.core.bian.client.SyncRequestClient;
import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.model.trade.Order;
import com.core.bian.request.OrderRequest;
import com.core.bian.request.RequestOptions;
import com.core.huobi.client.AlgoClient;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.req.algo.CreateAlgoOrderRequest;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.mapper.UserTradingOnMapper;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserTransactionRecords;
import com.portal.rabbitMQ.PendingOrderSender;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Spring service; the async evaluation step is run once per strategy on each call, and its
 * decisions depend on Redis state written by earlier calls.
 */
@Service
public class DealService {

    private static Logger log = LoggerFactory.getLogger(DealService.class);

    /**
     * Holds all cross-call state: running high, running low, buy price and the two blocking flags.
     */
    @Autowired
    private RedisUtils redisUtils;
    /**
     * Publishes the strategy to the pending-order queue after a hang-sell order is placed.
     */
    @Autowired
    private PendingOrderSender sender;

    /**
     * Supplies the bourse 1 account id, market prices for bourses 2 and 3, API credentials, and
     * bourse 1 order placement.
     */
    @Autowired
    private UserTradingOnService userTradingOnService;

    @Autowired
    private LogsService logsService;

    /**
     * Used only to switch a strategy off after its sell when its type is 1.
     */
    @Autowired
    private UserTradingOnMapper userTradingOnMapper;

    /**
     * Queried by getBuyInPrice for the user's recorded buy transactions.
     */
    @Autowired
    private UserTransactionRecordsService recordsService;

    /**
     * Places bourse 2 orders; the third argument is 0 for the first buy and 1 for later orders.
     */
    @Autowired
    private BiAnOrderService orderService;
    /**
     * Places bourse 3 orders with the same 0 / 1 convention as orderService.
     */
    @Autowired
    private OkexService okexService;

    /**
     * 是否有委托单
     */
    @Async
    public void isPlaceOrder(TradingOnStrategy tradingOn) {
        // Stays 0 unless the bourse id is 1; only the bourse 1 order requests read it.
        Long accountId = 0L;
        try {
            //盈利最高价
            String marketBigKey = "market_big_price:" + tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
            //盈利购买价格
            String buyPriceKey = "buy_price:" + tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
            //是否有未成交的卖委托单
            String hangSellStateKey = "hang_sell_state:" + tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
            //补仓最低价格
            String buyInLowPriceKey = "buy_in_low_price:" + tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
            //是否有委托单
            String placeOrderKey = "place_order_key:" + tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
            // A set hang-sell flag means a resting sell is outstanding, so the step does nothing
            // until that key is deleted; in this class only the cancelled-sell path below deletes
            // it.
            String state = redisUtils.get(hangSellStateKey);
            if(StringUtils.isNotEmpty(state)){
                return;
            }
            // Set before every order below and never deleted in this class, so after any order
            // this step stays idle until something else clears the key.
            String placeOrderRedisState = redisUtils.get(placeOrderKey);
            if(StringUtils.isNotEmpty(placeOrderRedisState)){
                return;
            }
            BigDecimal marketPrice;
            // Bourse 1 reads the close of the merged market detail; bourse 2 and any other id go
            // through userTradingOnService, the latter by instrument id.
            if (tradingOn.getBourseId() == 1) {
                accountId = userTradingOnService.getAccountId(tradingOn.getUserId(), tradingOn.getBourseId());
                MarketClient marketClient = MarketClient.create(new HuobiOptions());
                MarketDetailMergedRequest marketDetailMergedRequest = MarketDetailMergedRequest.builder().symbol(tradingOn.getSymbol()).build();
                MarketDetailMerged marketDetailMerged = marketClient.getMarketDetailMerged(marketDetailMergedRequest);
                //最新成交价
                marketPrice = marketDetailMerged.getClose();
            } else if (tradingOn.getBourseId() == 2) {
                //币安现货
                marketPrice = userTradingOnService.getBiAnMarketPrice(tradingOn.getSymbol());
            } else {
                marketPrice = userTradingOnService.getTickerByInstrumentId(tradingOn.getInstId());
                log.info("最新价格：{}", marketPrice);
            }
            // A zero take amount means no position is held yet, so a first buy is placed and the
            // step ends.
            if (tradingOn.getTakeAmount().compareTo(BigDecimal.ZERO) == 0) {
                redisUtils.set(buyPriceKey, marketPrice.toString());
                //为0,首单
                BigDecimal price;
                // Doubling applies to the first order only; e.g. firstOrder 10 with isDouble gives
                // a buy of 20 in quote currency.
                if (tradingOn.getIsDouble()) {
                    price = BigDecimal.valueOf(2).multiply(tradingOn.getFirstOrder());
                } else {
                    price = tradingOn.getFirstOrder();
                }
                tradingOn.setOrderPrice(price);
                //火币
                if (tradingOn.getBourseId() == 1) {
                    // The flag is set before the order call, so if the call throws, the catch
                    // below logs the error and the flag remains set.
                    redisUtils.set(placeOrderKey, "true");
                    tradingOn.setIsFirstOrder(true);
                    // A market buy sized by quote amount, so price here is money to spend, not a
                    // unit price.
                    CreateOrderRequest request = CreateOrderRequest.marginBuyMarket( accountId,
                            tradingOn.getSymbol(),
                            price);
                    userTradingOnService.placeOrder(request, tradingOn);
                }
                //币安
                if (tradingOn.getBourseId() == 2) {
                    redisUtils.set(placeOrderKey, "true");
                    OrderRequest biAnRequest = OrderRequest.builder().symbol(tradingOn.getSymbol())
                            .orderType(OrderType.MARKET).quoteOrderQty(price).side(OrderSide.BUY)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                    orderService.placeOrder(tradingOn, biAnRequest, 0);
                }
                //okex
                if (tradingOn.getBourseId() == 3) {
                    redisUtils.set(placeOrderKey, "true");
                    PlaceOrder order = PlaceOrder.builder().instId(tradingOn.getInstId()).tdMode("cash").clOrdId(GenerateUtils.getId().toString())
                            .side("buy").ordType("market").sz(price.toString()).build();
                    okexService.placeOrder(tradingOn, order, 0);
                }
                return;
            }
            //达到止盈回调价格
            BigDecimal stopPrice = (tradingOn.getAvgPrice().multiply((tradingOn.getStopProfit().divide(BigDecimal.valueOf(100)))))
                    .setScale(8, RoundingMode.DOWN).add(tradingOn.getAvgPrice());
            //最高回档价
            String marketBigPrice = redisUtils.get(marketBigKey);
            // Take-profit is only armed above avg × (1 + stopProfit/100), truncated to 8 places;
            // e.g. avg 100 and stopProfit 5 give 105, and the price must exceed 105.
            if (marketPrice.compareTo(stopPrice) == 1) {
                BigDecimal bigPrice;
                // First tick above the take-profit price: the current price becomes the starting
                // running high and a log entry is written.
                if (StringUtils.isEmpty(marketBigPrice)) {
                    logsService.insertLogs(tradingOn.getTradingOn() + " 达到止盈价格:" + stopPrice + " - 当前最高价格:" + marketPrice, tradingOn.getUserId(), LogEnum.EXPEND.getType(), tradingOn.getBourseId());
                    redisUtils.set(marketBigKey, marketPrice.toString());
                    bigPrice = marketPrice;
                } else {
                    bigPrice = new BigDecimal(marketBigPrice);
                }
                // While the price keeps rising (or equals the high) the high is moved up and no
                // sell happens.
                if (marketPrice.compareTo(bigPrice) >= 0) {
                    redisUtils.set(marketBigKey, marketPrice.toString());
                    return;
                }
                //当前回档价格
                BigDecimal dropPrice = (bigPrice.subtract((bigPrice.multiply(tradingOn.getProfitCallback().divide(BigDecimal.valueOf(100))))))
                        .setScale(8, RoundingMode.DOWN);
                if (marketPrice.compareTo(dropPrice) <= 0) {
                    // Clearing the high and the averaging-down low makes the next cycle start from
                    // fresh tracking.
                    redisUtils.del(marketBigKey, buyInLowPriceKey);
                    logsService.insertLogs(tradingOn.getTradingOn() + " 卖出 - 数量:" + tradingOn.getTakeNum() + ",价格" + marketPrice, tradingOn.getUserId(), LogEnum.EARNING.getType(), tradingOn.getBourseId());
                    redisUtils.set(placeOrderKey, "true");
                    //火币
                    if(tradingOn.getBourseId() == 1){
                        // Bourse 1 sells with a limit order at the current price; the price and
                        // the amount are both truncated to the pair's precision, e.g. 107.456 at 2
                        // places becomes 107.45.
                        CreateOrderRequest request = CreateOrderRequest.marginSellLimit( accountId,
                                tradingOn.getSymbol(),
                                marketPrice.setScale(tradingOn.getPricePrecision().intValue(), RoundingMode.DOWN),
                                tradingOn.getTakeNum().setScale(tradingOn.getAmountPrecision().intValue(), RoundingMode.DOWN));
                        userTradingOnService.placeOrder(request, tradingOn);
                    }
                    //币安
                    if(tradingOn.getBourseId() == 2){
                        // Bourses 2 and 3 sell the whole take number at market, truncated to the
                        // amount precision.
                        OrderRequest biAnRequest = OrderRequest.builder().symbol(tradingOn.getSymbol())
                                .orderType(OrderType.MARKET).quantity(tradingOn.getTakeNum().setScale(tradingOn.getAmountPrecision().intValue(), RoundingMode.DOWN)).side(OrderSide.SELL)
                                .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                        orderService.placeOrder(tradingOn, biAnRequest, 1);
                    }
                    //okex
                    if (tradingOn.getBourseId() == 3){
                        redisUtils.set(placeOrderKey, "true");
                        PlaceOrder order = PlaceOrder.builder().instId(tradingOn.getInstId()).tdMode("cash").clOrdId(GenerateUtils.getId().toString())
                                .side("sell").ordType("market").sz(tradingOn.getTakeNum().setScale(tradingOn.getAmountPrecision().intValue(), RoundingMode.DOWN).toString())
                                .build();
                        okexService.placeOrder(tradingOn, order ,1);
                    }
                    // A strategy of type 1 is disabled after its sell; other types stay enabled
                    // for another cycle.
                    if(tradingOn.getType() == 1){
                        userTradingOnMapper.updateEnable(tradingOn.getId(),false);
                        return;
                    }
                }
                return;
            }
            // Reached when the price is at or below the take-profit price but a running high
            // survives from earlier ticks, so the trailing stop is still checked.
            marketBigPrice = redisUtils.get(marketBigKey);
            if (StringUtils.isNotEmpty(marketBigPrice)) {
                BigDecimal bigPrice = new BigDecimal(marketBigPrice);
                //当前回档价格
                BigDecimal dropPrice = (bigPrice.subtract((bigPrice.multiply(tradingOn.getProfitCallback().divide(BigDecimal.valueOf(100))))))
                        .setScale(8, RoundingMode.DOWN);
                if (marketPrice.compareTo(dropPrice) < 1) {
                    logsService.insertLogs(tradingOn.getTradingOn() + " 卖出 - 数量:" + tradingOn.getTakeNum() + ",价格" + marketPrice, tradingOn.getUserId(), LogEnum.EARNING.getType(), tradingOn.getBourseId());
                    //未达到当前价
                    if (marketPrice.compareTo(tradingOn.getAvgPrice()) <= 0) {
                        logsService.insertLogs(tradingOn.getTradingOn() + " 取消卖出 - 超过最低盈利价格,重置盈利价格 - 当前价格:" + marketPrice, tradingOn.getUserId(), LogEnum.CANCEL.getType(), tradingOn.getBourseId());
                        redisUtils.del(hangSellStateKey, marketBigKey);
                        return;
                    }
                    redisUtils.set(placeOrderKey, "true");
                    //火币
                    if(tradingOn.getBourseId() == 1){
                        CreateOrderRequest request = CreateOrderRequest.marginSellLimit( accountId,
                                tradingOn.getSymbol(),
                                marketPrice.setScale(tradingOn.getPricePrecision().intValue(), RoundingMode.DOWN),
                                tradingOn.getTakeNum().setScale(tradingOn.getAmountPrecision().intValue(), RoundingMode.DOWN));
                        userTradingOnService.placeOrder(request, tradingOn);
                    }
                    //币安
                    if(tradingOn.getBourseId() == 2){
                        OrderRequest biAnRequest = OrderRequest.builder().symbol(tradingOn.getSymbol())
                                .orderType(OrderType.MARKET).quantity(tradingOn.getTakeNum().setScale(tradingOn.getAmountPrecision().intValue(), RoundingMode.DOWN)).side(OrderSide.SELL)
                                .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                        orderService.placeOrder(tradingOn, biAnRequest, 1);
                    }
                    //okex
                    if (tradingOn.getBourseId() == 3){
                        redisUtils.set(placeOrderKey, "true");
                        PlaceOrder order = PlaceOrder.builder().instId(tradingOn.getInstId()).tdMode("cash").clOrdId(GenerateUtils.getId().toString())
                                .side("sell").ordType("market").sz(tradingOn.getTakeNum().setScale(tradingOn.getAmountPrecision().intValue(), RoundingMode.DOWN).toString())
                                .build();
                        okexService.placeOrder(tradingOn, order ,1);
                    }
                    // Keys are deleted after the order calls here, while the take-profit path
                    // above deletes them before.
                    redisUtils.del(marketBigKey, buyInLowPriceKey);
                    if(tradingOn.getType() == 1){
                        userTradingOnMapper.updateEnable(tradingOn.getId(),false);
                        return;
                    }
                }
                return;
            }
            // Reached only when no running high is cached.
            redisUtils.del(marketBigKey);
            //是否已经达到补仓次数
            if (tradingOn.getBuyInNum() >= 7 || tradingOn.getBuyInNum() >= tradingOn.getOrderQuantity()) {
                return;
            }
            //判断是否满足补仓条件
            //均价 减去 均价 * (补仓跌幅百分比 / 100)
            BigDecimal buyInDecline = tradingOn.getAvgPrice().subtract(
                    (tradingOn.getAvgPrice().multiply(tradingOn.getBuyInDecline().divide(BigDecimal.valueOf(100))))
            ).setScale(8, RoundingMode.DOWN);
            //查询是否有补仓价格缓存，
            String buyInLowRedisPrice = redisUtils.get(buyInLowPriceKey);
            //查询当前补仓价格
            BigDecimal buyInPrice = getBuyInPrice(tradingOn);
            //当前价格小于补仓价格,跌价的达到了补仓价格,开始记录当前最低价
            if (marketPrice.compareTo(buyInDecline) == -1) {
                BigDecimal buyInLowPrice;
                // First tick below the threshold records the price as the running low and logs it.
                if (StringUtils.isEmpty(buyInLowRedisPrice)) {
                    redisUtils.set(buyInLowPriceKey, marketPrice.toString());
                    logsService.insertLogs(tradingOn.getTradingOn() + " 达到补仓价格 - 当前最低价格:" + marketPrice + " - 补仓价格:" + buyInDecline, tradingOn.getUserId(), LogEnum.EXPEND.getType(), tradingOn.getBourseId());
                    buyInLowPrice = marketPrice;
                } else {
                    buyInLowPrice = new BigDecimal(buyInLowRedisPrice);
                }
                //跌价继续
                if (buyInLowPrice.compareTo(marketPrice) == 1) {
                    redisUtils.set(buyInLowPriceKey, marketPrice.toString());
                    return;
                }
                //上涨
                if (StringUtils.isNotEmpty(buyInLowRedisPrice)) {
                    //补仓回调价格
                    BigDecimal buyInDropPrice = tradingOn.getAvgPrice().subtract(
                            (tradingOn.getAvgPrice().multiply(tradingOn.getBuyInCallback().divide(BigDecimal.valueOf(100))))
                    ).setScale(8, RoundingMode.DOWN);
                    //回调补仓价格
                    if (marketPrice.compareTo(buyInDropPrice) == 1) {
                        //未达到补仓价
                        if (marketPrice.compareTo(tradingOn.getAvgPrice()) >= 0) {
                            logsService.insertLogs(tradingOn.getTradingOn() + " 取消补仓 - 上涨超过补仓价格,重置最低价格 - 当前价格:" + marketPrice, tradingOn.getUserId(), LogEnum.CANCEL.getType(), tradingOn.getBourseId());
                            redisUtils.del(buyInLowPriceKey);
                            return;
                        }
                        // The buy-in count is raised before sizing, so the first averaging-down
                        // buy uses getNum(1, ...) = 2 × firstOrder.
                        tradingOn.setBuyInNum(tradingOn.getBuyInNum() + 1);
                        BigDecimal price = getNum(tradingOn.getBuyInNum(), tradingOn.getOrderQuantity()).multiply(tradingOn.getFirstOrder());
                        tradingOn.setOrderPrice(price);
                        BigDecimal buyNum = price.divide(marketPrice, tradingOn.getAmountPrecision().intValue(), RoundingMode.DOWN);
                        redisUtils.set(placeOrderKey, "true");
                        //火币
                        if(tradingOn.getBourseId() == 1){
                            // Bourse 1 averaging-down orders are marked as not first orders before
                            // placement.
                            CreateOrderRequest request = CreateOrderRequest.marginBuyMarket(accountId,
                                    tradingOn.getSymbol(),
                                    price);
                            tradingOn.setIsFirstOrder(false);
                            userTradingOnService.placeOrder(request, tradingOn);
                        }
                        //币安
                        if(tradingOn.getBourseId() == 2){
                            OrderRequest biAnRequest = OrderRequest.builder().symbol(tradingOn.getSymbol())
                                    .orderType(OrderType.MARKET).quoteOrderQty(price).side(OrderSide.BUY)
                                    .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                            orderService.placeOrder(tradingOn, biAnRequest, 1);
                        }
                        //okex
                        if (tradingOn.getBourseId() == 3){
                            redisUtils.set(placeOrderKey, "true");
                            PlaceOrder order = PlaceOrder.builder().instId(tradingOn.getInstId()).tdMode("cash").clOrdId(GenerateUtils.getId().toString())
                                    .side("buy").ordType("market").sz(price.toString())
                                    .build();
                            okexService.placeOrder(tradingOn, order ,1);
                        }
                        // Both tracking keys are cleared after the buy so the next drop is
                        // measured from scratch.
                        redisUtils.del(buyInLowPriceKey, marketBigKey);
                        return;
                    }
                }
            }
            // Re-reads the low, which the block above may have just written, and stops if no
            // averaging-down tracking is active.
            buyInLowRedisPrice = redisUtils.get(buyInLowPriceKey);
            if (!StringUtils.isNotEmpty(buyInLowRedisPrice)) {
                return;
            }
            BigDecimal buyInLowPrice = new BigDecimal(buyInLowRedisPrice);
            //回调补仓价格
            BigDecimal buyInDropPrice = buyInLowPrice.add(
                    (buyInLowPrice.multiply(tradingOn.getBuyInCallback().divide(BigDecimal.valueOf(100))))
            ).setScale(8, RoundingMode.DOWN);
            //回调补仓价格
            if (marketPrice.compareTo(buyInDropPrice) != 1) {
                return;
            }
            //未达到补仓价
            if (marketPrice.compareTo(tradingOn.getAvgPrice()) >= 0) {
                logsService.insertLogs(tradingOn.getTradingOn() + " 取消补仓 - 上涨超过补仓价格,重置最低价格 - 当前价格:" + marketPrice, tradingOn.getUserId(), LogEnum.CANCEL.getType(), tradingOn.getBourseId());
                redisUtils.del(buyInLowPriceKey);
                return;
            }
            // Same sizing as above: the n-th averaging-down buy spends 2^n × firstOrder in quote
            // currency, while n is within the order quantity.
            tradingOn.setBuyInNum(tradingOn.getBuyInNum() + 1);
            BigDecimal price = getNum(tradingOn.getBuyInNum(), tradingOn.getOrderQuantity()).multiply(tradingOn.getFirstOrder());
            tradingOn.setOrderPrice(price);
            BigDecimal buyNum = price.divide(marketPrice, tradingOn.getAmountPrecision().intValue(), RoundingMode.DOWN);
            redisUtils.set(placeOrderKey, "true");
            //火币
            if(tradingOn.getBourseId() == 1){
                CreateOrderRequest request = CreateOrderRequest.marginBuyMarket( accountId,
                        tradingOn.getSymbol(),
                        price);
                tradingOn.setIsFirstOrder(false);
                userTradingOnService.placeOrder(request, tradingOn);
            }
            //币安
            if(tradingOn.getBourseId() == 2){
                OrderRequest biAnRequest = OrderRequest.builder().symbol(tradingOn.getSymbol())
                        .orderType(OrderType.MARKET).quoteOrderQty(price).side(OrderSide.BUY)
                        .newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                orderService.placeOrder(tradingOn, biAnRequest, 1);
            }
            //okex
            if (tradingOn.getBourseId() == 3){
                redisUtils.set(placeOrderKey, "true");
                PlaceOrder order = PlaceOrder.builder().instId(tradingOn.getInstId()).tdMode("cash").clOrdId(GenerateUtils.getId().toString())
                        .side("buy").ordType("market").sz(price.toString())
                        .build();
                okexService.placeOrder(tradingOn, order ,1);
            }
            redisUtils.del(buyInLowPriceKey, marketBigKey);
        } catch (Exception e) {
            // Any failure, such as a null strategy field or an exchange error, ends the step with
            // a log entry; Redis keys already written remain as they are.
            log.error("异常{},异常信息{}", e.getMessage(), e);
        }
    }

    /**
     * Returns 2 raised to num when num is at most count, otherwise 1; e.g. num 3 and count 7 give
     * 8, num 0 gives 1, and num 8 with count 7 gives 1.
     */
    private BigDecimal getNum(Integer num, Integer count) {
        BigDecimal price = BigDecimal.valueOf(1);
        if (num > count) {
            return price;
        }
        // Repeated doubling rather than a power call keeps the result an exact BigDecimal.
        for (int i = 1; i <= num; i++) {
            price = price.multiply(BigDecimal.valueOf(2));
        }
        return price;
    }

    /**
     * Calls getNum on a bare instance outside Spring; with no injected fields only getNum can run
     * this way, and getNum(0, 7) prints 1.
     */
    public static void main(String[] args) {
        DealService dealService = new DealService();
        System.out.println(dealService.getNum(0, 7));
    }


    /**
     * Places a bourse 1 algo sell order with the user's own API keys, then pauses the evaluation
     * step and queues the strategy.
     */
    public void hangSell(TradingOnStrategy tradingOn, CreateAlgoOrderRequest request) {
        try {
            String hangSellStateKey = "hang_sell_state:" + tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
            // The credentials are stored on the strategy so that later consumers of the queued
            // message can use them.
            CurrencyMandate mandate = userTradingOnService.getMandate(tradingOn.getUserId(), tradingOn.getBourseId());
            tradingOn.setMandate(mandate);
            AlgoClient client = AlgoClient.create(HuobiOptions.builder().apiKey(mandate.getApikey()).secretKey(mandate.getSecretkey()).build());
            client.createAlgoOrder(request);
            // The hang-sell flag is written only after the order call returns; if it throws,
            // neither the flag nor the queue message is produced.
            redisUtils.set(hangSellStateKey, "true");
            // The second argument goes to pendingOrderSend unchanged.
            sender.pendingOrderSend(tradingOn, "10000");
        } catch (Exception e) {
            log.error("异常{},异常信息{}", e.getMessage(), e);
        }
    }

    /**
     * Bourse 2 counterpart of hangSell: it posts the request through a synchronous client built
     * from the user's keys.
     */
    public void biAnhangSell(TradingOnStrategy tradingOn, OrderRequest request) {
        try {
            String hangSellStateKey = "hang_sell_state:" + tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
            CurrencyMandate mandate = userTradingOnService.getMandate(tradingOn.getUserId(), tradingOn.getBourseId());
            tradingOn.setMandate(mandate);
            SyncRequestClient client = SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(), new RequestOptions());
            Order order = client.postOrder(request);
            // The returned order is serialized onto the strategy before queuing so the message
            // carries the exchange's response.
            tradingOn.setOrder(JsonUtils.objectToJson(order));
            redisUtils.set(hangSellStateKey, "true");
            sender.pendingOrderSend(tradingOn, "10000");
        } catch (Exception e) {
            log.error("异常{},异常信息{}", e.getMessage(), e);
        }
    }

    /**
     * 获取补仓价格
     */
    private BigDecimal getBuyInPrice(TradingOnStrategy tradingOn) {
        // Finds the user's latest buy record (type 0) that is flagged as a first order on this
        // bourse and symbol.
        LambdaQueryWrapper<UserTransactionRecords> recordsLambda = new QueryWrapper<UserTransactionRecords>().lambda();
        recordsLambda.eq(UserTransactionRecords::getUserId, tradingOn.getUserId())
                .eq(UserTransactionRecords::getType, 0)
                .eq(UserTransactionRecords::getBourseId,tradingOn.getBourseId())
                .eq(UserTransactionRecords::getSymbol, tradingOn.getTradingOn())
                .eq(UserTransactionRecords::getIsFirstOrder, true)
                .eq(UserTransactionRecords::getType, 0)
                .orderByDesc(UserTransactionRecords::getId).last("limit 1");
        UserTransactionRecords firstOrder = recordsService.getOne(recordsLambda);
        recordsLambda = new QueryWrapper<UserTransactionRecords>().lambda();
        // The second query drops the first-order condition, giving the latest buy of any kind.
        recordsLambda.eq(UserTransactionRecords::getUserId, tradingOn.getUserId())
                .eq(UserTransactionRecords::getType, 0)
                .eq(UserTransactionRecords::getBourseId,tradingOn.getBourseId())
                .eq(UserTransactionRecords::getSymbol, tradingOn.getTradingOn())
                .eq(UserTransactionRecords::getType, 0)
                .orderByDesc(UserTransactionRecords::getId).last("limit 1");
        UserTransactionRecords upOrder = recordsService.getOne(recordsLambda);
        // Result is latest average price minus first average price × buyInDecline/100; e.g. first
        // 100, latest 95 and decline 3 give 95 − 3 = 92. The fraction is truncated to 3 places, so
        // a decline of 2.55 counts as 0.025.
        if (firstOrder != null && upOrder != null) {
            return upOrder.getAvgTransactionPrice().subtract(firstOrder.getAvgTransactionPrice().multiply(tradingOn.getBuyInDecline().divide(BigDecimal.valueOf(100), 3, RoundingMode.DOWN)));
        }
        // Zero is returned when either record is missing, such as before any buy has been
        // recorded.
        return BigDecimal.ZERO;
    }
}

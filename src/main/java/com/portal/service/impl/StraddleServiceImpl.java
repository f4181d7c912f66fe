/*
 * Runs a three-leg arbitrage cycle over a strategy's three trading pairs on one of two exchanges,
 * chosen by bourse id. placeOrder applies the order-count and profit-stop checks and prices the
 * three pairs. When the price gap exceeds the fee estimate, it takes a Redis lock, stores a new
 * record id and runs femalePlaceOrder or sonPlaceOrder. Those place three market orders in turn,
 * each sized from the net fill of the one before, as returned by getHuoBiOrderDetail or
 * getBiAnOrderDetail. The pollers record each fill under the shared record id, charge a fee
 * through deductPrice and book profit on the last leg.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.AssetFlowEnum;
import com.common.utils.GenerateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.client.SyncRequestClient;
import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.model.market.TradeFee;
import com.core.bian.model.trade.Order;
import com.core.bian.model.trade.OrderFill;
import com.core.bian.request.OrderRequest;
import com.core.bian.request.RequestOptions;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.TradeClient;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.huobi.client.req.trade.FeeRateRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.huobi.model.trade.FeeRate;
import com.core.mapper.StraddleMapper;
import com.core.mapper.StraddleRecordsMapper;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.Straddle;
import com.core.pojo.StraddleRecords;
import com.core.pojo.StraddleStrategy;
import com.core.pojo.StraddleTradingOn;
import com.core.pojo.SysConfig;
import com.core.pojo.UserAsset;
import com.core.pojo.UserErrors;
import com.core.response.StraddleStrategyResponse;
import com.portal.service.StraddleService;
import com.portal.service.StraddleStrategyService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserErrorsService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; ServiceImpl supplies Straddle CRUD over StraddleMapper, and the injected
 * services below supply prices, account keys, records, balances and the Redis lock.
 */
@Service
public class StraddleServiceImpl extends ServiceImpl<StraddleMapper, Straddle> implements StraddleService {

    /**
     * Every order request and every fetched fill is logged at warn level.
     */
    private Logger log = LoggerFactory.getLogger(StraddleServiceImpl.class);

    /**
     * Supplies the second exchange's market prices, the margin account id and the CurrencyMandate
     * key pair for a user and bourse.
     */
    @Autowired
    private UserTradingOnService userTradingOnService;

    /**
     * Receives one StraddleRecords row per filled leg and answers the count and profit queries
     * used by checkRecord and checkProfit.
     */
    @Autowired
    private StraddleRecordsMapper recordsMapper;

    /**
     * Holds the per-strategy place-order lock and the record id that the three legs of one cycle
     * share.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Loaded and updated on the closing leg to add the cycle profit to the stored
     * StraddleStrategy.
     */
    @Autowired
    private StraddleStrategyService strategyService;

    /**
     * Gets one UserErrors row whenever a leg sequence throws.
     */
    @Autowired
    private UserErrorsService userErrorsService;

    /**
     * Used by deductPrice to write the asset flow entry for each fee charge.
     */
    @Autowired
    private UserAssetFlowService flowService;

    /**
     * Used by deductPrice to read and update the user's USDT balance.
     */
    @Autowired
    private UserAssetService assetService;

    /**
     * Used by deductPrice to read the buyDeduct rate.
     */
    @Autowired
    private SysConfigService configService;

    /**
     * Runs on a Spring async executor, so the caller does not wait for the three legs. It returns
     * without trading when the count check or profit stop fails, when fewer than three pairs are
     * listed, or when the lock is already held. Only the first three list entries are used, as A,
     * B and C.
     */
    @Async
    @Override
    public void placeOrder(StraddleStrategyResponse strategy, Straddle straddle) {
        // Both keys join strategy id, user id and bourse id with no separator, e.g. strategy 12,
        // user 3, bourse 1 gives "record_id_key:1231". The same strings are rebuilt in the leg and
        // poller methods, so a change must be made in every place.
        String recordIdKey = "record_id_key:" + strategy.getId() + strategy.getUserId() + strategy.getBourseId();
        String placeOrderKey = "straddle_place_order_key:" + strategy.getId() + strategy.getUserId() + strategy.getBourseId();
        //判断现在为几次下单
        if (!checkRecord(strategy, straddle)) return;

        //设置最低利润， 到了这个数值停止下单
        if (!checkProfit(strategy)) return;

        //判断交易对个数
        if (strategy.getTradingOnList().size()<3 ) return;
        //1 -- A ,  2 -- B ,  3 -- C
        StraddleTradingOn tradingOnA = strategy.getTradingOnList().get(0);
        StraddleTradingOn tradingOnB = strategy.getTradingOnList().get(1);
        StraddleTradingOn tradingOnC = strategy.getTradingOnList().get(2);

        //当前市价
        BigDecimal marketPriceA, marketPriceB, marketPriceC;
        //获取三者当前的价格
        //火币
        if (strategy.getBourseId().longValue() == 1L) {
            // For bourse 1, a new MarketClient is created and each pair's merged market detail
            // supplies its close price as the current price.
            MarketClient marketClient = MarketClient.create(new HuobiOptions());
            MarketDetailMerged detailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(tradingOnA.getTradingOn()).build());
            marketPriceA = detailMerged.getClose();
            detailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(tradingOnB.getTradingOn()).build());
            marketPriceB = detailMerged.getClose();
            detailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(tradingOnC.getTradingOn()).build());
            marketPriceC = detailMerged.getClose();
        } else{
            // Any bourse id other than 1 prices the three pairs through userTradingOnService.
            marketPriceA = userTradingOnService.getBiAnMarketPrice(tradingOnA.getTradingOn());
            marketPriceB = userTradingOnService.getBiAnMarketPrice(tradingOnB.getTradingOn());
            marketPriceC = userTradingOnService.getBiAnMarketPrice(tradingOnC.getTradingOn());
        }
        //找出计算顺序
        StraddleTradingOn sonTradingOn = strategy.getTradingOnList().stream().filter(x -> x.getGoodsCoinSymbol().equals(tradingOnC.getGoodsCoinSymbol())).collect(Collectors.toList()).get(0);
        // The son pair is the first listed pair whose goods coin equals C's goods coin, and the
        // female pair is the first whose goods coin equals C's quote coin. For C = X/Y that is the
        // X pair and the Y pair. If no pair matches, get(0) throws IndexOutOfBoundsException, and
        // nothing in this method catches it.
        StraddleTradingOn femaleTradingOn = strategy.getTradingOnList().stream().filter(x -> x.getGoodsCoinSymbol().equals(tradingOnC.getCoinSymbol())).collect(Collectors.toList()).get(0);
        //计算当前价差
        BigDecimal basicsPrice, fees, straddleDirection;

        // 物品A
        if (sonTradingOn.getTradingOn().equals(tradingOnA.getTradingOn())) {
            // 交易物品
            basicsPrice = marketPriceB.multiply(marketPriceC);
            // The gap is the absolute difference between the son price and the female price times
            // C. For example, son A = 10, female B = 4 and C = 2.4 give |10 − 9.6| = 0.4. With a
            // fee rate of 0.002 the fee estimate is 0.02, and the direction figure is 10 / 4 =
            // 2.5, cut to 8 places.
            basicsPrice = marketPriceA.subtract(basicsPrice).abs();
            //手续费
            fees = marketPriceA.multiply(strategy.getFees());
            //交易方向
            straddleDirection = marketPriceA.divide(marketPriceB, 8, BigDecimal.ROUND_DOWN);
        } else {
            // 交易物品
            basicsPrice = marketPriceA.multiply(marketPriceC);
            // Mirror case where the son pair is B: the gap is |B − A·C|, the fee estimate is taken
            // from B and the direction figure is B / A.
            basicsPrice = marketPriceB.subtract(basicsPrice).abs();
            //手续费
            fees = marketPriceB.multiply(strategy.getFees());
            //交易方向
            straddleDirection = marketPriceB.divide(marketPriceA, 8, BigDecimal.ROUND_DOWN);
        }

        // compareTo == 1 means the gap is strictly larger than the fee estimate; in the example
        // 0.4 > 0.02, so a cycle starts. The lock is taken only after this check. If setIfAbsent
        // returns false, another cycle with the same key is running. A new record id is then
        // stored for all three legs of this cycle to share.
        if (basicsPrice.compareTo(fees) == 1) {
            //可以下单
            //判断是否在锁 在就不下单了, 不在就加锁
            if (!redisUtils.setIfAbsent(placeOrderKey, "true")) return;
            //生成ID ,以便一次买入造成的金额
            redisUtils.set(recordIdKey, GenerateUtils.getId() + "");
            // The direction figure (son price over female price) is compared with C. Above C, the
            // female-first sequence runs; otherwise the son-first one does. In the example 2.5 >
            // 2.4 picks femalePlaceOrder. Both leg methods delete the lock in their finally
            // blocks.
            if (straddleDirection.compareTo(marketPriceC) == 1) {
                //母币方向套利
                femalePlaceOrder(sonTradingOn, femaleTradingOn, tradingOnC, strategy, straddle);
            } else {
                //子币方向套利
                sonPlaceOrder(sonTradingOn, femaleTradingOn, tradingOnC, strategy, straddle);
            }
        }
    }

    /**
     * 判断盈利, 到了这个数值停止下单
     *
     * @return false 停止下单
     */
    private Boolean checkProfit(StraddleStrategyResponse strategy) {
        //是否设置利润 || 利润 0
        if (strategy.getProfitBefore() != null && strategy.getProfitBefore().doubleValue() != 0) {
            //查询利润
            BigDecimal profit = recordsMapper.getProfit(strategy.getId());
            // A stop ratio is drawn uniformly on each call, so the threshold moves from call to
            // call. Trading stops once recorded profit exceeds totalAmount times that ratio, e.g.
            // 1000 × 0.05 = 50. A null or zero profitBefore skips the check.
            Double stopProfit = getRandom(strategy.getProfitBefore(), strategy.getProfitAfter());
            if (profit.compareTo(strategy.getTotalAmount().multiply(BigDecimal.valueOf(stopProfit))) == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断现在为几次下单
     *
     * @return 大于 false
     */
    private Boolean checkRecord(StraddleStrategyResponse strategy, Straddle straddle) {
        //查询订单数量
        Integer count = recordsMapper.getRecordsCount(strategy.getBourseId(), strategy.getUserId(), strategy.getId(), straddle.getMinute());
        // Counts records for this bourse, user, strategy and the straddle's minute value, and
        // blocks once the count reaches rotNum; a null count allows trading. Each filled leg
        // writes one record, so with rotNum 6 two full cycles reach the limit.
        if (count != null && count >= straddle.getRotNum()) {
            return false;
        }
        return true;
    }

    /**
     * 母币方向套利
     */
    private void femalePlaceOrder(StraddleTradingOn sonTradingOn, StraddleTradingOn femaleTradingOn, StraddleTradingOn tradingOnC, StraddleStrategyResponse strategy, Straddle straddle) {
        // Female-first sequence: spend totalAmount on the female pair, spend that net fill on pair
        // C, then sell the resulting quantity on the son pair. Each amount is cut to the next
        // pair's amountPrecision with ROUND_DOWN, e.g. 0.123456789 at precision 4 gives 0.1234.
        // Any exception ends the remaining legs and is saved as a UserErrors row, and finally
        // deletes the lock in every case.
        String placeOrderKey = "straddle_place_order_key:" + strategy.getId() + strategy.getUserId() + strategy.getBourseId();

            //火币
            if (strategy.getBourseId().longValue() == 1L) {
                try {
                        //用USDT买入A, 需要调用的是杠杆买入
                        Long accountId = userTradingOnService.getAccountId(strategy.getUserId(), strategy.getBourseId());
                        // marginBuyMarket receives totalAmount as the order value. On this path
                        // the first two legs pass a null straddle and type 0, and only the closing
                        // leg passes earnings true with type 1.
                        CreateOrderRequest request = CreateOrderRequest.marginBuyMarket(accountId, femaleTradingOn.getTradingOn(), strategy.getTotalAmount());
                        log.warn("下单：{}", request);
                        TradeClient tradeService = getClient(strategy);
                        // getHuoBiOrderDetail blocks until this order is filled and returns the
                        // net amount, which feeds the next leg.
                        Long orderId = tradeService.createOrder(request);
                        //返回成交
                        BigDecimal amount = getHuoBiOrderDetail(tradeService, orderId, strategy, false, 0, null, femaleTradingOn);

                    //用A买入C
                    request = CreateOrderRequest.marginBuyMarket(accountId, tradingOnC.getTradingOn(), amount.setScale(tradingOnC.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN));
                    log.warn("下单：{}", request);
                    orderId = tradeService.createOrder(request);
                    //返回成交
                    amount = getHuoBiOrderDetail(tradeService, orderId, strategy, false, 0, null, tradingOnC);

                    //卖出C
                    request = CreateOrderRequest.marginSellMarket(accountId, sonTradingOn.getTradingOn(), amount.setScale(sonTradingOn.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN));
                    log.warn("下单：{}", request);
                    orderId = tradeService.createOrder(request);
                    //返回成交
                    getHuoBiOrderDetail(tradeService, orderId, strategy, true, 1, straddle, sonTradingOn);
                } catch (Exception e) {
                    // Reached on any thrown API error or cancelled order; legs that already filled
                    // stay filled, and nothing here reverses them.
                    e.printStackTrace();
                    UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId()).text("三角套利异常 - 交易所 " + strategy.getBourseId() + "： " + e).build();
                    userErrorsService.save(userErrors);
                } finally {
                    //删锁
                    redisUtils.del(placeOrderKey);
                }
            } else {
                try {
                    //获取币安相关账户信息
                    CurrencyMandate currency = userTradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
                    // A new SyncRequestClient is built from the user's stored key pair for each
                    // sequence.
                    SyncRequestClient syncRequestClient = SyncRequestClient.create(currency.getApikey(), currency.getSecretkey(), new RequestOptions());
                    // The first leg sizes by quoteOrderQty, so totalAmount is the quote amount to
                    // spend. Each order gets a fresh numeric client order id, which
                    // getBiAnOrderDetail later parses back into a Long.
                    OrderRequest request = OrderRequest.builder()
                            .symbol(femaleTradingOn.getTradingOn())
                            .orderType(OrderType.MARKET)
                            .quoteOrderQty(strategy.getTotalAmount())
                            .side(OrderSide.BUY)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                            .build();
                    //用USDT买入A
                    Order order = syncRequestClient.postOrder(request);
                    // Unlike the bourse 1 path, straddle is passed on every leg here.
                    BigDecimal amount = getBiAnOrderDetail(syncRequestClient, order, strategy, false, 0, straddle, femaleTradingOn);

                    //用A买入C
                    request = OrderRequest.builder()
                            .symbol(tradingOnC.getTradingOn())
                            .orderType(OrderType.MARKET)
                            .quoteOrderQty(amount.setScale(tradingOnC.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN))
                            .side(OrderSide.BUY)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                            .build();

                    // The second buy also sizes by quoteOrderQty, spending the net female-pair
                    // amount as C's quote coin.
                    order = syncRequestClient.postOrder(request);
                    amount = getBiAnOrderDetail(syncRequestClient, order, strategy, false, 0, straddle, tradingOnC);

                    //卖出C
                    request = OrderRequest.builder()
                            .symbol(sonTradingOn.getTradingOn())
                            .orderType(OrderType.MARKET)
                            .quantity(amount.setScale(sonTradingOn.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN))
                            .side(OrderSide.SELL)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                            .build();
                    // The closing sell sizes by quantity in the son pair's base coin, and it is
                    // the only leg passing earnings true.
                    order = syncRequestClient.postOrder(request);
                    getBiAnOrderDetail(syncRequestClient, order, strategy, true, 1, straddle, sonTradingOn);
                } catch (Exception e) {
                    e.printStackTrace();
                    UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId()).text("三角套利异常 - 交易所 " + strategy.getBourseId() + "： " + e).build();
                    userErrorsService.save(userErrors);
                } finally {
                    //删锁
                    redisUtils.del(placeOrderKey);
                }
            }
    }

    /**
     * 子币方向套利
     */
    private void sonPlaceOrder(StraddleTradingOn sonTradingOn, StraddleTradingOn femaleTradingOn, StraddleTradingOn tradingOnC, StraddleStrategyResponse strategy, Straddle straddle) {
        // Son-first sequence: buy the son pair with totalAmount, sell that quantity on pair C,
        // then sell the proceeds on the female pair. Rounding to each pair's amountPrecision,
        // error saving and lock release work as in femalePlaceOrder.
        String placeOrderKey = "straddle_place_order_key:" + strategy.getId() + strategy.getUserId() + strategy.getBourseId();
            //火币
            if (strategy.getBourseId().longValue() == 1L) {
                try {
                        //用USDT买入B
                        Long accountId = userTradingOnService.getAccountId(strategy.getUserId(), strategy.getBourseId());
                        CreateOrderRequest request = CreateOrderRequest.marginBuyMarket(accountId, sonTradingOn.getTradingOn(), strategy.getTotalAmount());
                        log.warn("下单：{}", request);
                        TradeClient tradeService = getClient(strategy);
                        //下单
                        Long orderId = tradeService.createOrder(request);
                        //返回成交数量
                        BigDecimal amount = getHuoBiOrderDetail(tradeService, orderId, strategy, false, 0, null, sonTradingOn);
                    //用B卖出C
                    request = CreateOrderRequest.marginSellMarket(accountId, tradingOnC.getTradingOn(), amount.setScale(tradingOnC.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN));
                    log.warn("下单：{}", request);
                    orderId = tradeService.createOrder(request);
                    //返回C成交数量
                    amount = getHuoBiOrderDetail(tradeService, orderId, strategy, false, 1, null, tradingOnC);

                    //用账户C换A
                    request = CreateOrderRequest.marginSellMarket(accountId, femaleTradingOn.getTradingOn(), amount.setScale(femaleTradingOn.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN));
                    log.warn("下单：{}", request);
                    orderId = tradeService.createOrder(request);
                    getHuoBiOrderDetail(tradeService, orderId, strategy, true, 1, straddle, femaleTradingOn);

                } catch (Exception e) {
                    e.printStackTrace();
                    UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId()).text("三角套利异常 - 交易所 " + strategy.getBourseId() + "： " + e).build();
                    userErrorsService.save(userErrors);
                } finally {
                    //删锁
                    redisUtils.del(placeOrderKey);
                }
            } else {
                try {
                    //获取币安相关账户信息
                    CurrencyMandate currency = userTradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
                    SyncRequestClient syncRequestClient = SyncRequestClient.create(currency.getApikey(), currency.getSecretkey(), new RequestOptions());
                    OrderRequest request = OrderRequest.builder()
                            .symbol(sonTradingOn.getTradingOn())
                            .orderType(OrderType.MARKET)
                            .quoteOrderQty(strategy.getTotalAmount())
                            .side(OrderSide.BUY)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                            .build();
                    //用USDT买入B
                    Order order = syncRequestClient.postOrder(request);
                    //返回成交数量
                    BigDecimal amount = getBiAnOrderDetail(syncRequestClient, order, strategy, false, 0, straddle, sonTradingOn);
                    //用B卖出C
                    request = OrderRequest.builder()
                            .symbol(tradingOnC.getTradingOn())
                            .orderType(OrderType.MARKET)
                            .quantity(amount.setScale(tradingOnC.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN))
                            .side(OrderSide.SELL)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                            .build();
                    // Selling on C uses quantity because the son coin is C's goods coin by how the
                    // son pair was chosen.
                    order = syncRequestClient.postOrder(request);
                    //返回C成交数量
                    amount = getBiAnOrderDetail(syncRequestClient, order, strategy, false,0, straddle, tradingOnC);

                    //用账户C换A
                    request = OrderRequest.builder()
                            .symbol(femaleTradingOn.getTradingOn())
                            .orderType(OrderType.MARKET)
                            .quantity(amount.setScale(femaleTradingOn.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN))
                            .side(OrderSide.SELL)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                            .build();
                    // The female pair is sold in its base coin, which is C's quote coin, and this
                    // closing leg books the profit.
                    order = syncRequestClient.postOrder(request);
                    getBiAnOrderDetail(syncRequestClient, order, strategy, true, 1, straddle, femaleTradingOn);

                } catch (Exception e) {
                    e.printStackTrace();
                    UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId()).text("三角套利异常 - 交易所 " + strategy.getBourseId() + "： " + e).build();
                    userErrorsService.save(userErrors);
                } finally {
                    //删锁
                    redisUtils.del(placeOrderKey);
                }
            }
    }


    /**
     * 获取client
     */
    private TradeClient getClient(StraddleStrategyResponse strategy) {
        // Builds a trade client for bourse 1 from the user's stored API key and secret; each
        // sequence calls this once.
        CurrencyMandate currency = userTradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
        return TradeClient.create(HuobiOptions.builder()
                .apiKey(currency.getApikey())
                .secretKey(currency.getSecretkey())
                .build());
    }

    /**
     * 获取成交数量
     */
    private BigDecimal getHuoBiOrderDetail(TradeClient tradeService, Long orderId, StraddleStrategyResponse strategy, Boolean earnings, Integer type, Straddle straddle, StraddleTradingOn tradingOn) throws InterruptedException {
        // Polls by recursion with a one-second sleep until the state is "filled", so each retry
        // adds a stack frame. A null order is polled again, and a state ending in "canceled"
        // throws so the caller's catch ends the sequence.
        String recordIdKey = "record_id_key:" + strategy.getId() + strategy.getUserId() + strategy.getBourseId();
        String placeOrderKey = "straddle_place_order_key:" + strategy.getId() + strategy.getUserId() + strategy.getBourseId();

        com.core.huobi.model.trade.Order order = tradeService.getOrder(orderId);
        log.warn("成交订单信息：{}", order);
        if (order==null || !order.getState().equals("filled")){
            // An order not yet filled is queried again a second later; a cancelled one stops the legs.
            if (order != null && order.getState().endsWith("canceled")) {
                throw new RuntimeException("订单 " + orderId + " " + order.getState());
            }
            Thread.sleep(1000);
            return getHuoBiOrderDetail(tradeService, orderId, strategy, earnings, type, straddle, tradingOn);
        }
        // The fee rate is taken from the first entry returned for the order's symbol.
        List<FeeRate> rate = tradeService.getFeeRate(FeeRateRequest.builder().symbols(order.getSymbol()).build());
        BigDecimal fees, makePrice;
        FeeRate feeRate = rate.get(0);
        BigDecimal profit;
        // Only the closing leg computes profit, as its filled cash value minus totalAmount (e.g.
        // 1004.5 − 1000 = 4.5), and adds it to the stored strategy profit; other legs record zero.
        if (earnings) {
            profit = (order.getFilledCashAmount().subtract(strategy.getTotalAmount()));
            StraddleStrategy straddleStrategy = strategyService.getById(strategy.getId());
            if (straddleStrategy != null) {
                straddleStrategy.setProfit(straddleStrategy.getProfit().add(profit));
                strategyService.updateById(straddleStrategy);
            }
            //删锁
            redisUtils.del(placeOrderKey, "true");
        } else {
            profit = BigDecimal.ZERO;
        }
        //手续费
        if (order.getType().equals("sell-market")) {
            fees = feeRate.getMakerFeeRate().multiply(order.getFilledCashAmount()).setScale(8, BigDecimal.ROUND_DOWN);
            makePrice = order.getFilledCashAmount().subtract(fees);
        } else {
            fees = feeRate.getMakerFeeRate().multiply(order.getFilledAmount());
            makePrice = (order.getFilledAmount().subtract(fees).setScale(8, BigDecimal.ROUND_DOWN));
        }
        //成交均价
        BigDecimal avgPrice = order.getFilledCashAmount().divide(order.getFilledAmount(), 8, BigDecimal.ROUND_DOWN);
        //记录信息
        StraddleRecords records = StraddleRecords.builder()
                .userId(strategy.getUserId())
                .bourseId(strategy.getBourseId())
                .straddleStrategyId(strategy.getId())
                .avgPrice(avgPrice)
                .makePrice(order.getFilledCashAmount())
                .makeAmount(order.getFilledAmount())
                .symbol(tradingOn.getGoodsCoinSymbol() + "/" + tradingOn.getCoinSymbol())
                .type(type)
                .createTime(new Date())
                .recordId(redisUtils.get(recordIdKey))
                .brokerage(fees)
                .orderId(orderId)
                .profit(profit)
                .build();
        // Each filled leg writes one record with the cycle's record id from Redis, then
        // deductPrice charges the platform fee on totalAmount, once per leg.
        recordsMapper.insert(records);

        //扣除手续费
        deductPrice(strategy.getUserId(), strategy.getTotalAmount());
        // The net amount goes back to the leg method, which rounds it to the next pair's
        // precision.
        return makePrice;
    }


    /**
     * 查询币安订单成交信息, 未完全成交时重新查询
     */
    private BigDecimal getBiAnOrderDetail(SyncRequestClient syncRequestClient, Order order, StraddleStrategyResponse strategy, Boolean earnings, Integer type, Straddle straddle, StraddleTradingOn tradingOn) throws InterruptedException {
        // The order passed in is only the post response; it is fetched again by symbol and both
        // ids.
        log.warn("下单成功，订单详情{}", order);
        // The passed order is only the post response; it is fetched again here. An order not yet
        // FILLED is queried again a second later; a cancelled, expired or rejected one stops the legs.
        order = syncRequestClient.getOrder(order.getSymbol(), order.getOrderId(), order.getClientOrderId());
        if (order.getStatus().equals("FILLED")) {
            String recordIdKey = "record_id_key:" + strategy.getId() + strategy.getUserId() + strategy.getBourseId();
            String placeOrderKey = "straddle_place_order_key:" + strategy.getId() + strategy.getUserId() + strategy.getBourseId();

            BigDecimal profit = BigDecimal.ZERO;
            // avgPrice is recorded as the first fill's price, while quantity and commission are
            // summed over all fills, e.g. fills of 0.3 and 0.2 give 0.5.
            BigDecimal limitPrice = order.getFills().get(0).getPrice();
            BigDecimal quantity = order.getFills().stream().map(OrderFill::getQty).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal commission = order.getFills().stream().map(OrderFill::getCommission).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal makePrice;

            for (OrderFill orderFill : order.getFills()) {
                // When a fill's commission asset is not part of the symbol, or is BNB, the
                // commission becomes the maker commission rate times the total quantity. tradeFee
                // is queried again for each such fill.
                if (order.getSymbol().contains(orderFill.getCommissionAsset()) && !orderFill.getCommissionAsset().contains("BNB")) {
                } else {
                    List<TradeFee> tradeFees = syncRequestClient.tradeFee(order.getSymbol());
                    log.warn("获取交易手续费{}",tradeFees);
                    if (tradeFees != null && tradeFees.size() > 0) {
                        commission = tradeFees.get(0).getMakerCommission().multiply(quantity);
                    }
                }
            }

            //手续费
            if (order.getSide().equals("SELL")) {
                // Sells yield cumulative quote quantity less commission and buys yield filled
                // quantity less commission, both cut to 8 places with ROUND_DOWN.
                makePrice = order.getCummulativeQuoteQty().subtract(commission).setScale(8, BigDecimal.ROUND_DOWN);
            } else {
                makePrice = quantity.subtract(commission).setScale(8, BigDecimal.ROUND_DOWN);
            }
            // On the closing leg, profit is the cumulative quote value minus totalAmount, and it
            // is added to the stored strategy profit.
            if (earnings) {
                profit = order.getCummulativeQuoteQty().subtract(strategy.getTotalAmount());
                StraddleStrategy straddleStrategy = strategyService.getById(strategy.getId());
                if (straddleStrategy != null) {
                    straddleStrategy.setProfit(straddleStrategy.getProfit().add(profit));
                    strategyService.updateById(straddleStrategy);
                }
                //删锁
                redisUtils.del(placeOrderKey, "true");
            }
            //记录信息
            StraddleRecords records = StraddleRecords.builder()
                    .userId(strategy.getUserId())
                    .bourseId(strategy.getBourseId())
                    .straddleStrategyId(strategy.getId())
                    .avgPrice(limitPrice)
                    .makePrice(order.getCummulativeQuoteQty())
                    .makeAmount(quantity)
                    .symbol(tradingOn.getGoodsCoinSymbol() + "/" + tradingOn.getCoinSymbol())
                    .type(type)
                    .createTime(new Date())
                    .recordId(redisUtils.get(recordIdKey))
                    .brokerage(commission)
                    .orderId(Long.parseLong(order.getClientOrderId()))
                    .profit(profit)
                    .build();
            // The record's orderId holds the parsed client order id, not the exchange order id.
            recordsMapper.insert(records);

            //扣除手续费
            deductPrice(strategy.getUserId(), strategy.getTotalAmount());
            return makePrice;
        } else if (StringUtils.equalsAny(order.getStatus(), "CANCELED", "EXPIRED", "REJECTED")) {
            // These terminal states throw, so the leg method's catch saves the error and stops the
            // remaining legs.
            throw new RuntimeException("订单 " + order.getClientOrderId() + " " + order.getStatus());
        } else {
            // Any other status, such as a partial fill, is fetched again after one second; the
            // refetched order supplies the symbol and ids for that query.
            Thread.sleep(1000);
            return getBiAnOrderDetail(syncRequestClient, order, strategy, earnings, type, straddle, tradingOn);
        }
    }

    /**
     * Returns one uniform double in [minValue, maxValue) by summing a stream of exactly one value.
     * Random.doubles throws IllegalArgumentException unless minValue is less than maxValue.
     */
    public static double getRandom(double minValue, double maxValue) {
        Random random = new Random();
        DoubleStream doubles = random.doubles(1, minValue, maxValue);
        return doubles.sum();
    }

    /**
     * 扣除手续费
     */
    public void deductPrice(Long userId, BigDecimal deductPrice) {
        // getOne(null) reads a single SysConfig row. The charge is the passed amount times
        // buyDeduct, e.g. 1000 × 0.001 = 1, taken from the asset row found by user id.
        SysConfig config = configService.getOne(null);
        // 扣除手续费配置
        deductPrice = deductPrice.multiply(config.getBuyDeduct());
        // 资产信息
        UserAsset userAsset = assetService.getById(userId);
        // The balance before and after the fee is taken is logged with the flow entry.
        BigDecimal before = userAsset.getUsdt();
        userAsset.setUsdt(before.subtract(deductPrice));
        // Nothing here checks the balance before subtracting, so the stored USDT value can drop
        // below zero.
        assetService.updateById(userAsset);

        // 添加流水
        flowService.insertFlow(userId, deductPrice, " 三角套利扣除手续费", AssetFlowEnum.PLATFORM.getType(), false, true, before, userAsset.getUsdt());
    }

}

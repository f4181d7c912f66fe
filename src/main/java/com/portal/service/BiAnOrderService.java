/*
 * Places one exchange order for a user's trading-pair strategy and books the result. placeOrder
 * builds a client from the user's stored API keys, checks buys for funds and a 10-second repeat,
 * posts the order and passes it to getOrderDetail, which polls until it fills and then calls
 * insertRecords. insertRecords saves a UserTransactionRecords row, updates the UserTradingOn
 * position and calls updateAsset to charge platform fees and a profit share to UserAsset.
 * placeOrder and insertRecords build the same place_order_key Redis key and delete it when a buy
 * is refused, an exception is handled or an order is booked. The type argument picks log text: 0
 * first buy, 1 robot, 2 manual, 3 hang sell.
 */
package com.portal.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.enums.AssetFlowEnum;
import com.common.enums.LogEnum;
import com.common.utils.DateUtils;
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
import com.core.mapper.UserTradingOnMapper;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.SysConfig;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserAsset;
import com.core.pojo.UserErrors;
import com.core.pojo.UserTradingOn;
import com.core.pojo.UserTransactionRecords;
import com.core.query.QueryLambda;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class BiAnOrderService {
    private Logger log = LoggerFactory.getLogger(BiAnOrderService.class);

    @Autowired
    private UserTradingOnService tradingOnService;
    @Autowired
    private RedisUtils redisUtils;
    @Autowired
    private LogsService logsService;
    @Autowired
    private UserAssetService assetService;
    @Autowired
    private UserTransactionRecordsService recordsService;
    /**
     * Used with updateEnable to switch a strategy off when keys are missing, the balance is short
     * or an order fails.
     */
    @Autowired
    private UserTradingOnMapper userTradingOnMapper;
    @Autowired
    private SysConfigService configService;
    @Autowired
    private UserAssetFlowService flowService;
    @Autowired
    private UserErrorsService userErrorsService;

    @Async
    public void placeOrder(TradingOnStrategy strategy, OrderRequest request, Integer type) {
        // Pair, user id and bourse id are joined with no separator, e.g. BTCUSDT, 12 and 3 give
        // place_order_key:BTCUSDT123; insertRecords rebuilds exactly this key to delete it.
        final String placeOrderKey = "place_order_key:" + strategy.getTradingOn()
                + strategy.getUserId()
                + strategy.getBourseId();
        CurrencyMandate mandate = tradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
        // The client is built only when stored keys exist, and a null mandate returns inside the
        // try before the client is used.
        SyncRequestClient client = mandate == null ? null : SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(),
                new RequestOptions());
        try {
            // Without API keys the strategy gets an error log and is disabled.
            if (mandate == null) {
                logsService.insertErrorLog(strategy.getUserId(), strategy.getTradingOn(), strategy.getBourseId());
                userTradingOnMapper.updateEnable(strategy.getId(), false);
                return;
            }
            // Only buys are checked for funds and recency; sells go straight to postOrder.
            if (request.getSide().equals(OrderSide.BUY)) {
                BigDecimal usdt = assetService.getHuoBiUsdt(strategy.getBourseId(), strategy.getUserId(), "usdt");
                // compareTo == -1 means less than: with 50 USDT available and an orderPrice of
                // 100, or a negative strategy usdt value, the buy is refused, logged under its
                // type, the strategy disabled and the key freed.
                if (usdt.compareTo(strategy.getOrderPrice()) == -1
                        || strategy.getUsdt().compareTo(BigDecimal.ZERO) == -1) {
                    if (type == 0) {
                        logsService.insertLogs(strategy.getTradingOn() + " 首单买进失败 - 余额不足",
                                strategy.getUserId(), LogEnum.ERROR.getType(),
                                strategy.getBourseId());
                    }
                    if (type == 1) {
                        logsService.insertLogs(strategy.getTradingOn() + " 加仓买进失败 - 余额不足",
                                strategy.getUserId(), LogEnum.ERROR.getType(),
                                strategy.getBourseId());
                    }
                    if (type == 2) {
                        logsService.insertLogs(strategy.getTradingOn() + " 手动加仓买进失败 - 余额不足",
                                strategy.getUserId(), LogEnum.ERROR.getType(),
                                strategy.getBourseId());
                    }
                    userTradingOnMapper.updateEnable(strategy.getId(), false);
                    redisUtils.del(placeOrderKey);
                    return;
                }
                // Repeat guard: finds the newest record of type 0 for this user, pair and bourse;
                // if DateUtils.getSecond gives 10 or less for its creation time, this buy is
                // dropped and the key freed.
                LambdaQueryWrapper<UserTransactionRecords> lambda = QueryLambda.getLambda();
                UserTransactionRecords records = recordsService.getOne(lambda
                        .eq(UserTransactionRecords::getType, 0)
                        .eq(UserTransactionRecords::getUserId, strategy.getUserId())
                        .eq(UserTransactionRecords::getTradingOnId, strategy.getTradingOnId())
                        .eq(UserTransactionRecords::getBourseId, strategy.getBourseId())
                        .orderByDesc(UserTransactionRecords::getCreateTime)
                        .last("limit 1"));
                if (records != null){
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                    if (second <= 10){
                        redisUtils.del(placeOrderKey);
                        return;
                    }
                }
                // The intended spend is logged before posting; types 0, 1 and 2 differ only in
                // text.
                if (type == 0) {
                    logsService.insertLogs(strategy.getTradingOn() + " 首单买进 - 金额:" + strategy.getOrderPrice(),
                            strategy.getUserId(), LogEnum.EXPEND.getType(),
                            strategy.getBourseId());
                }
                if (type == 1) {
                    logsService.insertLogs(strategy.getTradingOn() + " 加仓买进 - 金额:" + strategy.getOrderPrice(),
                            strategy.getUserId(), LogEnum.EXPEND.getType(),
                            strategy.getBourseId());
                }
                if (type == 2) {
                    logsService.insertLogs(strategy.getTradingOn() + " 手动加仓买进 - 金额:" + strategy.getOrderPrice(),
                            strategy.getUserId(), LogEnum.EXPEND.getType(),
                            strategy.getBourseId());
                }
            }
            // Exceptions thrown here or while polling are sorted by their message text in the
            // catch below.
            Order order = client.postOrder(request);
            // simulate is false, so the fills are booked as the exchange returned them. An order
            // that ends unfilled frees the key for the next try.
            if (!getOrderDetail(strategy, order, type, client, false)) {
                redisUtils.del(placeOrderKey);
            }
        } catch (Exception e) {
            // An API-key error logs and disables here and then, not being an insufficient-balance
            // sell, also reaches the final else, which frees the key and saves a UserErrors row.
            if (e.getMessage().contains("API-key")) {
                logsService.insertErrorLog(strategy.getUserId(), strategy.getTradingOn(), strategy.getBourseId());
                userTradingOnMapper.updateEnable(strategy.getId(), false);
            }
            // A sell refused for insufficient balance is retried once as a market sell of the
            // whole coin balance rounded down to amountPrecision, e.g. 1.23456 at precision 3
            // gives 1.234. Booking passes simulate true, so the record shows takeNum priced at the
            // fill rather than the quantity sold.
            if (e.getMessage().contains("Account has insufficient balance for requested action")
                    && request.getSide().equals(OrderSide.SELL)) {
                // Freed before the retry so the key is not left set if the retry throws;
                // insertRecords deletes it again on success.
                redisUtils.del(placeOrderKey);
                try {
                    BigDecimal balance = assetService.getHuoBiUsdt(strategy.getBourseId(), strategy.getUserId(), strategy.getSymbolName());
                    OrderRequest orderRequest = OrderRequest.builder()
                            .symbol(strategy.getSymbol())
                            .orderType(OrderType.MARKET)
                            .quantity(balance.setScale(strategy.getAmountPrecision().intValue(), RoundingMode.DOWN))
                            .side(OrderSide.SELL)
                            .newClientOrderId(String.valueOf(GenerateUtils.getId()))
                            .build();
                    Order order = client.postOrder(orderRequest);
                    getOrderDetail(strategy, order, type, client, true);
                } catch (Exception exception) {
                    log.error("余额不足重试下单异常：{}", exception);
                    // If the retry also fails, a local SELL order is made at the current market
                    // price with zero commission and takeNum as quantity, e.g. takeNum 2 at 30
                    // gives a quote of 60, and booked as filled so the position is still closed.
                    BigDecimal marketPrice = tradingOnService.getBiAnMarketPrice(strategy.getSymbol());
                    List<OrderFill> fillList = new ArrayList<>();
                    OrderFill fill = OrderFill.builder()
                            .commission(BigDecimal.ZERO)
                            .price(marketPrice)
                            .qty(strategy.getTakeNum())
                            .build();
                    fillList.add(fill);
                    BigDecimal orderPrice = strategy.getTakeNum().multiply(marketPrice);
                    Order order = Order.builder()
                            .clientOrderId(String.valueOf(GenerateUtils.getId()))
                            .fills(fillList)
                            .cummulativeQuoteQty(orderPrice)
                            .side("SELL")
                            .build();
                    // Booked directly without getOrderDetail, since this order has no status or
                    // exchange id to poll.
                    insertRecords(strategy, order, type, false);
                }
            } else {
                // Any other failure frees the key, disables the strategy and stores the message as
                // a UserErrors row for the user.
                redisUtils.del(placeOrderKey);
                userTradingOnMapper.updateEnable(strategy.getId(), false);
                log.error("异常{},异常信息{}", e.getMessage(), e);
                UserErrors userErrors = UserErrors.builder()
                        .userId(strategy.getUserId())
                        .text("机器人下单异常 - 交易所 " + strategy.getBourseId()+ " - 交易对 "
                                + strategy.getTradingOn() + " - 异常信息 " + e.getMessage())
                        .build();
                userErrorsService.save(userErrors);
            }
        }
    }

    /**
     * Books the order once its status is FILLED, re-querying the exchange a second apart and
     * recursing until it is. Returns whether the order was booked: false once the exchange tells
     * that it was cancelled, expired or rejected.
     */
    public Boolean getOrderDetail(TradingOnStrategy strategy, Order order, Integer type, SyncRequestClient client, Boolean simulate) throws InterruptedException {
        log.warn("下单成功，订单详情{}", order.toString());
        if (order.getStatus().equals("FILLED")) {
            insertRecords(strategy, order, type, simulate);
            return true;
        } else if (!Arrays.asList("CANCELED", "EXPIRED", "REJECTED").contains(order.getStatus())) {
            Thread.sleep(1000);
            order = client.getOrder(order.getSymbol(), order.getOrderId(), order.getClientOrderId());
            if (order.getStatus().equals("FILLED")) {
                insertRecords(strategy, order, type, simulate);
                return true;
            } else {
                // Each unfilled re-query recurses, adding one stack frame per second of waiting; a
                // terminal status on the next call falls through to return false.
                return getOrderDetail(strategy, order, type, client, simulate);
            }
        }
        return false;
    }

    /**
     * Books a filled order: derives price, quantity and commission, updates the UserTradingOn row
     * for a buy (adding to the position) or a sell (closing it), saves a UserTransactionRecords
     * row, frees the order key, then charges fees via updateAsset.
     */
    public void insertRecords(TradingOnStrategy strategy, Order order, Integer type, Boolean simulate) {
        // Only the first fill is rewritten, to qty takeNum, and the quote set to takeNum times
        // that fill's price, e.g. takeNum 2 at 30 gives 60; further fills keep their own qty and
        // still count in the sum below.
        if (simulate) {
            BigDecimal marketPrice = order.getFills().get(0).getPrice();
            BigDecimal orderPrice = strategy.getTakeNum().multiply(marketPrice);
            order.getFills().get(0).setQty(strategy.getTakeNum());
            order.setCummulativeQuoteQty(orderPrice);
        }
        final String placeOrderKey = "place_order_key:" + strategy.getTradingOn()
                + strategy.getUserId()
                + strategy.getBourseId();
        // limitPrice is the first fill's price, not a volume-weighted average; commission stays
        // null until fills are read.
        BigDecimal limitPrice, quantity,commission = null;
        // Hang sells take the order's own price and original quantity instead of its fills, and
        // leave commission null.
        if (type == 3) { // 挂卖
            limitPrice = order.getPrice();
            quantity = order.getOrigQty();
        } else {
            limitPrice = order.getFills().get(0).getPrice();
            quantity = order.getFills().stream().map(OrderFill::getQty).reduce(BigDecimal.ZERO, BigDecimal::add);
            commission = order.getFills().stream().map(OrderFill::getCommission).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // Defaults describe a sell: orderType true, no replenishment, not a first order; the BUY
        // branch overrides them.
        Integer replenishmentTimes = 0;
        Boolean isFirstOrder = false;
        Boolean orderType = true;
        // The stored row, not the strategy snapshot, is what is changed here and saved at the end.
        UserTradingOn tradingOn = tradingOnService.getById(strategy.getId());
        // Taken before any change: takeAmount is recorded as buyPrice, and orderPrice is replaced
        // by the received quote on sells.
        BigDecimal orderPrice = strategy.getOrderPrice();
        BigDecimal takeAmount = strategy.getTakeAmount();
        // getOne with a null wrapper reads the config table unfiltered; its row supplies
        // buyDeduct, sellDeduct and profitAllot.
        SysConfig config = configService.getOne(null);
        BigDecimal profit, deductPrice;
        if (order.getSide().equals("BUY")) {
            orderType = false;
            profit = BigDecimal.ZERO;
            // Platform fee is quote times buyDeduct, e.g. 100 USDT spent at 0.002 gives 0.2.
            deductPrice = order.getCummulativeQuoteQty().multiply(config.getBuyDeduct());
            // For each fill whose commission asset is outside the symbol or is BNB, commission is
            // replaced, not added to, by makerCommission times total quantity, fetched with a
            // fresh client, e.g. 0.001 × 50 gives 0.05; fills charged in the pair's own coin keep
            // the summed commission.
            for (OrderFill fill : order.getFills()) {
                //手续费不是以交易对中的币种扣除（或以BNB扣除）时，按挂单费率重新计算手续费
                if (order.getSymbol().contains(fill.getCommissionAsset())
                    && !fill.getCommissionAsset().contains("BNB")) {
                }else {
                    CurrencyMandate mandate = tradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
                    SyncRequestClient client = SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(),
                            new RequestOptions());
                    List<TradeFee> tradeFees = client.tradeFee(order.getSymbol());
                    log.warn("获取交易手续费{}",tradeFees);
                    if (tradeFees != null && tradeFees.size() > 0){
                        commission = tradeFees.get(0).getMakerCommission().multiply(quantity);
                    }

                }
            }
            if (type == 0) {
                logsService.insertLogs(strategy.getTradingOn() + " 首单买进成功 - 成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType()
                        , strategy.getBourseId());
                isFirstOrder = true;
            }
            if (type == 1) {
                logsService.insertLogs(strategy.getTradingOn() + " 加仓买进成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType()
                        , strategy.getBourseId());
                // replenishmentTimes and the stored buyInNum take the strategy's count; the limit
                // message fires at 7 or at orderQuantity, compared as ints.
                replenishmentTimes = strategy.getBuyInNum();
                tradingOn.setBuyInNum(strategy.getBuyInNum());
                if (strategy.getBuyInNum() == 7 || strategy.getBuyInNum().intValue() == strategy.getOrderQuantity().intValue()) {
                    logsService.insertLogs(strategy.getTradingOn() + " 补仓次数达到上限", strategy.getUserId(), LogEnum.EXPEND.getType()
                            , strategy.getBourseId());
                }
            }
            if (type == 2) {
                logsService.insertLogs(strategy.getTradingOn() + " 手动加仓买进成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType()
                        , strategy.getBourseId());
            }
            // Coins held grow by quantity minus commission, e.g. 1 + 0.5 − 0.0005 gives 1.4995,
            // and takeAmount grows by the quote spent.
            tradingOn.setTakeNum(tradingOn.getTakeNum().add(quantity).subtract(commission));
            tradingOn.setTakeAmount(tradingOn.getTakeAmount().add(order.getCummulativeQuoteQty()));
        } else {
            // On a sell, orderPrice becomes the quote received and profit is that minus the
            // strategy's takeAmount, e.g. 120 − 100 gives 20.
            orderPrice = order.getCummulativeQuoteQty();
            String buyInLowPriceKey = "buy_in_low_price:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
            String marketBigKey = "market_big_price:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
            String buyPriceKey = "buy_price:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
            String hangSellStateKey = "hang_sell_state:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
            profit = orderPrice.subtract(strategy.getTakeAmount());
            // The sell fee is the received quote times sellDeduct.
            deductPrice = order.getCummulativeQuoteQty().multiply(config.getSellDeduct());
            if (type == 1) {
                logsService.insertLogs(strategy.getTradingOn() + " 卖出成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(),
                        strategy.getBourseId());
            }
            if (type == 2) {
                logsService.insertLogs(strategy.getTradingOn() + " 手动卖出成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(),
                        strategy.getBourseId());
            }
            if (type == 3) {
                logsService.insertLogs(strategy.getTradingOn() + " 挂卖成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(),
                        strategy.getBourseId());
            }
            // The strategy is switched off after a sell when its stored type is 1 or the sell was
            // manual.
            if (tradingOn.getType() == 1 || type == 2) {
                tradingOn.setEnabled(0);
            }
            // Any sell zeroes the position.
            tradingOn.setBuyInNum(0);
            tradingOn.setTakeAmount(BigDecimal.ZERO);
            tradingOn.setTakeNum(BigDecimal.ZERO);
            // Deletes the four per-pair Redis keys built above together with zeroing the position.
            redisUtils.del(marketBigKey, buyPriceKey, hangSellStateKey, buyInLowPriceKey);
        }
        // orderId is parsed from clientOrderId, so that id must be numeric; turnover and
        // orderQuantity both hold the filled quantity, and limitPrice doubles as the average
        // price.
        UserTransactionRecords records = UserTransactionRecords.builder()
                .userId(strategy.getUserId())
                .bourseId(strategy.getBourseId())
                .brokerage(deductPrice)
                .orderId(Long.parseLong(order.getClientOrderId()))
                .isFirstOrder(isFirstOrder)
                .orderQuantity(quantity)
                .orderPriceLimit(limitPrice)
                .turnover(quantity)
                .makePrice(order.getCummulativeQuoteQty())
                .avgTransactionPrice(limitPrice)
                .replenishmentTimes(replenishmentTimes)
                .profit(profit)
                .type(orderType)
                .tradingOnId(strategy.getTradingOnId())
                .symbol(strategy.getTradingOn())
                .orderPrice(orderPrice)
                .buyPrice(takeAmount)
                .build();
        // Record, position row and key release come first; asset charging runs last.
        recordsService.save(records);
        tradingOnService.updateById(tradingOn);
        redisUtils.del(placeOrderKey);
        updateAsset(strategy, order, type, deductPrice, profit, config);
    }

    /**
     * synchronized on this bean serialises the asset read-modify-write within this instance; usdt
     * drops by deductPrice and each charge is logged as a flow with before and after balances.
     */
    private synchronized void updateAsset(TradingOnStrategy strategy, Order order, Integer type, BigDecimal deductPrice, BigDecimal profit, SysConfig config) {
        UserAsset asset = assetService.getById(strategy.getUserId());
        BigDecimal before = asset.getUsdt();
        asset.setUsdt(asset.getUsdt().subtract(deductPrice));
        BigDecimal after = asset.getUsdt();
        if (order.getSide().equals("BUY")) {
            if (type == 0) {
                flowService.insertFlow(strategy.getUserId(), deductPrice,
                        strategy.getTradingOn() + " 首单买进扣除手续费",
                        AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            }
            if (type == 1) {
                flowService.insertFlow(strategy.getUserId(), deductPrice,
                        strategy.getTradingOn() + " 机器人加仓扣除手续费",
                        AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            }
            if (type == 2) {
                flowService.insertFlow(strategy.getUserId(), deductPrice,
                        strategy.getTradingOn() + " 手动加仓扣除手续费",
                        AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            }
        } else {
            // Sells of any type but 2, hang sells included, get the robot-sell text.
            if (type == 2) {
                flowService.insertFlow(strategy.getUserId(), deductPrice,
                        strategy.getTradingOn() + " 手动卖出扣除手续费",
                        AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            } else {
                flowService.insertFlow(strategy.getUserId(), deductPrice,
                        strategy.getTradingOn() + " 机器人卖出扣除手续费",
                        AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            }
        }
        // Only a profitable sell pays a share: profit times profitAllot, e.g. 20 × 0.3 gives 6,
        // taken from the balance already reduced by the fee.
        if (profit.compareTo(BigDecimal.ZERO) == 1 && order.getSide().equals("SELL")) {
            profit = profit.multiply(config.getProfitAllot());
            asset.setUsdt(asset.getUsdt().subtract(profit));
            flowService.insertFlow(
                    strategy.getUserId(),
                    profit, "平台收益扣除", AssetFlowEnum.PLATFORM.getType(), false, true, after, asset.getUsdt());
        }
        assetService.updateById(asset);
    }

    /**
     * Builds a sample strategy (takeNum 5, takeAmount 11) and a SELL order with one fill of 5 at
     * 10 and quote 11 × 10 = 110; neither the order nor the new service is kept or passed on.
     */
    public static void main(String[] args) {
        TradingOnStrategy strategy = new TradingOnStrategy();

        strategy.setBourseId(1L);
        strategy.setUserId(1L);
        strategy.setTradingOn("test");
        strategy.setTradingOnId(1L);
        strategy.setTakeNum(new BigDecimal(5));
        strategy.setTakeAmount(new BigDecimal(11));
        strategy.setType(0);
        BigDecimal marketPrice = BigDecimal.valueOf(10);
        List<OrderFill> fillList = new ArrayList<>();
        OrderFill fill = OrderFill.builder()
                .commission(BigDecimal.ZERO)
                .price(marketPrice)
                .qty(strategy.getTakeNum())
                .build();
        fillList.add(fill);
        BigDecimal orderPrice = strategy.getTakeAmount().multiply(marketPrice);
        Order.builder()
                .clientOrderId(String.valueOf(GenerateUtils.getId()))
                .fills(fillList)
                .cummulativeQuoteQty(orderPrice)
                .side("SELL")
                .build();
        new BiAnOrderService();
    }
}

/*
 * Decides, for one strategy on one market price tick, whether to place a contract order, and
 * builds that order in the format of the exchange the strategy uses. placeOrder checks a Redis
 * lock key, reloads the live take record, then follows one of three routes. With a zero position
 * it sends an opening order. When profit passes the stop-profit level it closes the whole
 * position. When the price has moved a set percentage against the average price and then turned
 * back by a set percentage, it sends a scaled add-on order. bourseId 3 builds an OKEx PlaceOrder
 * for positionrbtService, bourseId 2 builds a BianOrderPositionRbt for bianPositionrbtService, and
 * state shared between ticks lives in Redis under per-strategy keys.
 */
package com.portal.service;

import com.common.enums.LogEnum;
import com.common.utils.GenerateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.ubw.RequestOptions;
import com.core.bian.ubw.model.enums.OrderSide;
import com.core.bian.ubw.model.enums.OrderType;
import com.core.bian.ubw.model.enums.PositionSide;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.pojo.PositionrbtStragy;
import com.core.pojo.PositionrbtTake;
import com.portal.form.BianOrderPositionRbt;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 合约服务
 */
@Service
public class OkContractService {
    private Logger log = LoggerFactory.getLogger(OkContractService.class);

    /**
     * Holds the per-strategy order lock and the extreme price tracked between ticks (the lowest
     * price for longs, the highest for shorts).
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Receives every order built for bourseId 3, together with the strategy, a 0/1 flag and the
     * open/close switch.
     */
    @Autowired
    private PositionrbtService positionrbtService;

    /**
     * Receives every order built for bourseId 2, with the same extra arguments as the okex path.
     */
    @Autowired
    private BianPositionrbtService bianPositionrbtService;

    /**
     * Source of the current take record (position size, amount, add-on count), which is read fresh
     * on each call instead of trusting the values carried in the strategy.
     */
    @Autowired
    private PositionrbtTakeService positionrbtTakeService;

    /**
     * Writes a log row per order decision, typed EXPEND for opening and add-on orders and EARNING
     * for take-profit closes.
     */
    @Autowired
    private LogsService logsService;

    /**
     * 合约操作
     */
    @Async
    public void placeOrder(PositionrbtStragy stragy, BigDecimal marketPrice) {
        // Every key is a prefix followed by takeId, userId and symbol with no separator, so each
        // take and strategy pair gets its own lock and price slots; for example takeId 12, userId
        // 3 and symbol BTC-USDT-SWAP give "contract_market_small_price:123BTC-USDT-SWAP".
        String bigPriceKey = "contract_market_big_price:" + stragy.getTakeId() + stragy.getUserId() + stragy.getSymbol();
        String smallPriceKey = "contract_market_small_price:" + stragy.getTakeId() + stragy.getUserId() + stragy.getSymbol();
        // Acts as the order lock: any non-empty value stops later ticks at the first check, and
        // inside this method it is deleted only by the catch block.
        String placeOrderKey = "contract_place_order_key:" + stragy.getTakeId() + stragy.getUserId() + stragy.getSymbol();
        // The two "big" keys are never written here, only deleted when tracking of a new extreme
        // price starts.
        String emptyBigPriceKey = "market_empty_big_price:" + stragy.getTakeId() + stragy.getUserId() + stragy.getSymbol();
        String emptySmallPriceKey = "market_empty_small_price:" + stragy.getTakeId() + stragy.getUserId() + stragy.getSymbol();

        // Defaults for the order fields; each order branch overwrites side and posSide, and
        // switched becomes "close" only on the take-profit routes.
        String switched = "open", side = "buy", posSide = "";
        OrderSide orderSide = OrderSide.BUY;
        PositionSide positionSide = PositionSide.LONG;

        // Everything runs inside one try, so a failure anywhere (including a missing take record)
        // ends in the catch that releases the lock.
        try {
            // A stored lock value means an order for this strategy has already been started, so
            // this tick does nothing.
            if (StringUtils.isNotEmpty(redisUtils.get(placeOrderKey))) {
                return;
            }
            // If no take record comes back, the first getter call on it throws, and the catch
            // block handles the failure like any other.
            PositionrbtTake byId = positionrbtTakeService.getById(stragy.getTakeId());
            stragy.setTakeNum(byId.getTakeNum());
            stragy.setTakeAmount(byId.getTakeAmount());
            stragy.setBuyInNum(byId.getBuyInNum());
            // A zero position size routes to the opening order; any other size, positive or
            // negative, goes to the take-profit and add-on checks.
            if (stragy.getTakeNum().compareTo(BigDecimal.ZERO) == 0) {
                // isFirst equal to 1 blocks the opening order; a null or any other value lets it
                // go ahead.
                if (ObjectUtils.isNotEmpty(stragy.getIsFirst()) && stragy.getIsFirst() == 1) {
                    return;
                }
                switched = "open";
                // Only bourseId 3 and 2 build orders; any other value leaves the method without
                // placing an order or writing the lock.
                if (stragy.getBourseId() == 3) {
                    // Direction 0 opens a long with a buy; every other direction value opens a
                    // short with a sell.
                    side = stragy.getDirection() == 0 ? "buy" : "sell";
                    posSide = stragy.getDirection() == 0 ? "long" : "short";
                    // Opening size is firstOrder, doubled when isDouble is true; for example
                    // firstOrder 5 gives sz "10" when doubled and "5" otherwise.
                    PlaceOrder order = PlaceOrder.builder()
                            .instId(stragy.getSymbol())
                            .tdMode("cross")
                            .clOrdId(GenerateUtils.getId().toString())
                            .ordType("market")
                            .side(side)
                            .posSide(posSide)
                            .sz(stragy.getIsDouble() ?
                                    stragy.getFirstOrder().multiply(BigDecimal.valueOf(2)).toString() : stragy.getFirstOrder().toString())
                            .build();
                    // Written before the order call so a concurrent tick finds the lock; if the
                    // call throws, the catch deletes it again.
                    redisUtils.set(placeOrderKey, "true");
                    log.info("执行下单 - 首单{}", order);
                    logsService.insertLogs(stragy.getSymbol() + " 执行下单 - 首单", stragy.getUserId(),
                            LogEnum.EXPEND.getType(), stragy.getBourseId());
                    // The opening order is the only call that passes 0 as the third argument;
                    // every close and add-on passes 1.
                    positionrbtService.placeOrder(stragy, order, 0, switched);
                    return;
                } else if (stragy.getBourseId() == 2) {
                    // Mirrors the okex opening order using the enum side types, with the same
                    // direction mapping and size rule.
                    positionSide = stragy.getDirection() == 0 ?
                            PositionSide.LONG : PositionSide.SHORT;
                    orderSide = stragy.getDirection() == 0 ? OrderSide.BUY : OrderSide.SELL;
                    // A default RequestOptions instance is attached to the order as-is.
                    RequestOptions options = new RequestOptions();


                    // The symbol is converted by cutting everything from "-USDT-SWAP" and
                    // appending "USDT", so "BTC-USDT-SWAP" becomes "BTCUSDT"; the market price is
                    // carried along with the market-type order.
                    BianOrderPositionRbt order = BianOrderPositionRbt.builder()
                            .options(options)
                            .orderType(OrderType.MARKET)
                            .quantity(stragy.getIsDouble() ?
                                    stragy.getFirstOrder().multiply(BigDecimal.valueOf(2)).toString() : stragy.getFirstOrder().toString())
                            .positionSide(positionSide)
                            .side(orderSide)
                            .price(marketPrice)
                            .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                            .build();
                    // As on OKEx, the lock is written before the order call.
                    redisUtils.set(placeOrderKey, "true");
                    log.info("执行下单 - 首单{}", order);
                    logsService.insertLogs(stragy.getSymbol() + " 执行下单 - 首单", stragy.getUserId(),
                            LogEnum.EXPEND.getType(), stragy.getBourseId());
                    bianPositionrbtService.placeOrder(stragy, order, 0, switched);
                    return;
                }
            } else {
                // Long position: a take-profit check first, then the add-on logic.
                if (stragy.getDirection() == 0) { // 开多
                    // Closing needs both a positive profit rate and a profit strictly greater than
                    // stopProfit; a profit equal to stopProfit does not close.
                    if (stragy.getProfitRate().compareTo(BigDecimal.ZERO) > 0) { // 盈利 > 0
                        // 止盈
                        if (stragy.getProfit().compareTo(stragy.getStopProfit()) > 0) {
                            // For a close, side is the opposite of the opening side (sell for a
                            // long) while posSide stays the same, so the order reduces the
                            // existing side of the position.
                            switched = "close";
                            if (stragy.getBourseId() == 3) { // okex
                                side = stragy.getDirection() == 0 ? "sell" : "buy";
                                posSide = stragy.getDirection() == 0 ? "long" : "short";
                                // The close size is the whole current takeNum read from the take
                                // record, so the full position is closed in one market order.
                                PlaceOrder order = PlaceOrder.builder()
                                        .instId(stragy.getSymbol())
                                        .tdMode("cross")
                                        .clOrdId(GenerateUtils.getId().toString())
                                        .ordType("market")
                                        .side(side)
                                        .sz(stragy.getTakeNum().toString())
                                        .posSide(posSide)
                                        .build();
                                log.info("超过止盈 - 开多止盈下单 {}", order);
                                logsService.insertLogs(stragy.getSymbol() + " 超过止盈 - 开多止盈下单", stragy.getUserId(),
                                        LogEnum.EARNING.getType(), stragy.getBourseId());
                                // The lock is written before the close call, following the same
                                // order as the opening path.
                                redisUtils.set(placeOrderKey, "true");
                                positionrbtService.placeOrder(stragy, order, 1, switched);
                            } else if (stragy.getBourseId() == 2) {
                                positionSide = stragy.getDirection() == 0 ?
                                        PositionSide.LONG : PositionSide.SHORT;
                                orderSide = stragy.getDirection() == 0 ?
                                        OrderSide.SELL : OrderSide.BUY;
                                RequestOptions options = new RequestOptions();
                                BianOrderPositionRbt order = BianOrderPositionRbt.builder()
                                        .options(options)
                                        .orderType(OrderType.MARKET)
                                        .quantity(stragy.getTakeNum().toString())
                                        .positionSide(positionSide)
                                        .side(orderSide)
                                        .price(marketPrice)
                                        .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                        .build();
                                log.info("超过止盈 - 开多止盈下单 {}", order);
                                logsService.insertLogs(stragy.getSymbol() + " 超过止盈 - 开多止盈下单", stragy.getUserId(),
                                        LogEnum.EARNING.getType(), stragy.getBourseId());
                                redisUtils.set(placeOrderKey, "true");
                                bianPositionrbtService.placeOrder(stragy, order, 1, switched);
                            }
                            // Returns after a close whatever the bourseId, so no add-on logic runs
                            // on the same tick.
                            return;
                        }
                    }
                    if (stragy.getProfitRate().compareTo(BigDecimal.ZERO) > 0) { // 盈利 > 0
                        // 止盈
                        if (stragy.getProfit().compareTo(stragy.getStopProfit()) > 0) {
                            switched = "close";
                            if (stragy.getBourseId() == 3) { // okex
                                side = stragy.getDirection() == 0 ? "sell" : "buy";
                                posSide = stragy.getDirection() == 0 ? "long" : "short";
                                PlaceOrder order = PlaceOrder.builder()
                                        .instId(stragy.getSymbol())
                                        .tdMode("cross")
                                        .clOrdId(GenerateUtils.getId().toString())
                                        .ordType("market")
                                        .side(side)
                                        .sz(stragy.getTakeNum().toString())
                                        .posSide(posSide)
                                        .build();
                                log.info("达到止盈后 - 开多止盈下单 {}", order);
                                logsService.insertLogs(stragy.getSymbol() + " 达到止盈后 - 开多止盈下单", stragy.getUserId(),
                                        LogEnum.EARNING.getType(), stragy.getBourseId());
                                positionrbtService.placeOrder(stragy, order, 1, switched);
                                redisUtils.set(placeOrderKey, "true");
                            } else if (stragy.getBourseId() == 2) {
                                positionSide = stragy.getDirection() == 0 ?
                                        PositionSide.LONG : PositionSide.SHORT;
                                orderSide = stragy.getDirection() == 0 ?
                                        OrderSide.SELL : OrderSide.BUY;
                                RequestOptions options = new RequestOptions();
                                BianOrderPositionRbt order = BianOrderPositionRbt.builder()
                                        .options(options)
                                        .orderType(OrderType.MARKET)
                                        .quantity(stragy.getTakeNum().toString())
                                        .positionSide(positionSide)
                                        .side(orderSide)
                                        .price(marketPrice)
                                        .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                        .build();
                                log.info("达到止盈后 - 开多止盈下单 {}", order);
                                logsService.insertLogs(stragy.getSymbol() + " 达到止盈后 - 开多止盈下单", stragy.getUserId(),
                                        LogEnum.EARNING.getType(), stragy.getBourseId());
                                bianPositionrbtService.placeOrder(stragy, order, 1, switched);
                                redisUtils.set(placeOrderKey, "true");
                            }
                            return;
                        }
                    }
                    // Stops add-ons once the take's buy-in count reaches the strategy's limit; for
                    // example num 3 and buyInNum 3 returns here.
                    if (stragy.getBuyInNum() >= stragy.getNum()) {
                        return;
                    }
                    // The long add-on trigger is avgPrice × (1 − rate/100), truncated to 8
                    // decimals; avgPrice 100 and rate 5 give 95.
                    BigDecimal smallPrice = stragy.getAvgPrice()
                            .multiply(BigDecimal.valueOf(1).subtract(stragy.getDecline().getRate().divide(BigDecimal.valueOf(100), 8, RoundingMode.DOWN))).setScale(8, RoundingMode.DOWN);

                    // Lowest price seen since the market first went to or under the trigger,
                    // stored as a plain decimal string.
                    String smallPriceRedis = redisUtils.get(smallPriceKey);

                    // All add-on logic runs only while the market is at or under the trigger;
                    // above it the method ends without touching Redis.
                    if (marketPrice.compareTo(smallPrice) <= 0) { // 降到自己下跌位置
                        if (StringUtils.isNotEmpty(smallPriceRedis)) {
                            BigDecimal price = new BigDecimal(smallPriceRedis);
                            // A new low, or an equal one, replaces the stored value and ends the
                            // tick, so the stored price follows the bottom downward.
                            if (marketPrice.compareTo(price) <= 0) {
                                redisUtils.set(smallPriceKey, marketPrice.toString());
                                return;
                            } else {
                                // The rebound level is the stored low × (1 + backRate/100),
                                // truncated to 8 decimals; a low of 90 and backRate 1 give 90.9.
                                price = price.multiply(BigDecimal.valueOf(1).add(stragy.getDecline().getBackRate().divide(BigDecimal.valueOf(100), 8, RoundingMode.DOWN))).setScale(8, RoundingMode.DOWN);
                                // Continuing the example, a market price of 91 is at or above 90.9
                                // and still under the trigger of 95, so the add-on is placed.
                                if (marketPrice.compareTo(price) >= 0) { // 回弹到设定位置
                                    switched = "open";
                                    if (stragy.getBourseId() == 3) {
                                        side = stragy.getDirection() == 0 ? "buy" : "sell";
                                        posSide = stragy.getDirection() == 0 ? "long" : "short";
                                        // The add-on size is firstOrder times the decline
                                        // multiple, with no doubling; firstOrder 5 and multiple 2
                                        // give sz "10".
                                        PlaceOrder order = PlaceOrder.builder()
                                                .instId(stragy.getSymbol())
                                                .tdMode("cross")
                                                .clOrdId(GenerateUtils.getId().toString())
                                                .ordType("market")
                                                .side(side)
                                                .sz(stragy.getFirstOrder().multiply(BigDecimal.valueOf(stragy.getDecline().getMultiple())).toString())
                                                .posSide(posSide)
                                                .build();
                                        // The lock is set before the okex add-on call, so the next
                                        // tick stops at the lock check.
                                        redisUtils.set(placeOrderKey, "true");
                                        log.info("开多补仓下单 {}", order);
                                        logsService.insertLogs(stragy.getSymbol() + " 开多补仓下单", stragy.getUserId(),
                                                LogEnum.EXPEND.getType(), stragy.getBourseId());
                                        positionrbtService.placeOrder(stragy, order, 1, switched);
                                    } else if (stragy.getBourseId() == 2) {
                                        positionSide = stragy.getDirection() == 0 ?
                                                PositionSide.LONG : PositionSide.SHORT;
                                        orderSide = stragy.getDirection() == 0 ?
                                                OrderSide.BUY : OrderSide.SELL;
                                        RequestOptions options = new RequestOptions();
                                        // Same add-on for bourseId 2: buy on the long side, with
                                        // the size computed as above and the symbol converted as
                                        // in the opening order.
                                        BianOrderPositionRbt order = BianOrderPositionRbt.builder()
                                                .options(options)
                                                .orderType(OrderType.MARKET)
                                                .quantity(stragy.getFirstOrder().multiply(BigDecimal.valueOf(stragy.getDecline().getMultiple())).toString())
                                                .positionSide(positionSide)
                                                .side(orderSide)
                                                .price(marketPrice)
                                                .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                                .build();
                                        log.info("开多补仓下单 {}", order);
                                        logsService.insertLogs(stragy.getSymbol() + " 开多补仓下单", stragy.getUserId(),
                                                LogEnum.EXPEND.getType(), stragy.getBourseId());
                                        bianPositionrbtService.placeOrder(stragy, order, 1, switched);
                                    }
                                }
                            }
                        } else {
                            // The first tick at or under the trigger only records the price as the
                            // starting low and clears the long big-price key, so no add-on is
                            // placed on that tick.
                            redisUtils.set(smallPriceKey, marketPrice.toString());
                            redisUtils.del(bigPriceKey);
                            return;
                        }
                    }
                } else if (stragy.getDirection() == 1) { // 开空
                    // Short position: the same take-profit rule as the long branch, with the close
                    // sent as a buy on the short side.
                    if (stragy.getProfitRate().compareTo(BigDecimal.ZERO) > 0) { // 盈利 > 0
                        // 止盈
                        if (stragy.getProfit().compareTo(stragy.getStopProfit()) > 0) {
                            switched = "close";
                            if (stragy.getBourseId() == 3) { // okex
                                // The direction is 1 here, so side becomes "buy" and posSide
                                // "short", closing the short.
                                side = stragy.getDirection() == 0 ? "sell" : "buy";
                                posSide = stragy.getDirection() == 0 ? "long" : "short";
                                PlaceOrder order = PlaceOrder.builder()
                                        .instId(stragy.getSymbol())
                                        .tdMode("cross")
                                        .clOrdId(GenerateUtils.getId().toString())
                                        .ordType("market")
                                        .side(side)
                                        .posSide(posSide)
                                        .sz(stragy.getTakeNum().toString())
                                        .build();
                                log.info("超过止盈 - 开空止盈下单 {}", order);
                                logsService.insertLogs(stragy.getSymbol() + " 超过止盈 - 开空止盈下单", stragy.getUserId(),
                                        LogEnum.EARNING.getType(), stragy.getBourseId());
                                // The lock is written before the close call, as in the long close.
                                redisUtils.set(placeOrderKey, "true");
                                positionrbtService.placeOrder(stragy, order, 1, switched);
                            } else if (stragy.getBourseId() == 2) {
                                positionSide = stragy.getDirection() == 0 ?
                                        PositionSide.LONG : PositionSide.SHORT;
                                orderSide = stragy.getDirection() == 0 ?
                                        OrderSide.SELL : OrderSide.BUY;
                                RequestOptions options = new RequestOptions();

                                BianOrderPositionRbt order = BianOrderPositionRbt.builder()
                                        .options(options)
                                        .orderType(OrderType.MARKET)
                                        .quantity(stragy.getTakeNum().toString())
                                        .positionSide(positionSide)
                                        .side(orderSide)
                                        .price(marketPrice)
                                        .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                        .build();
                                log.info("超过止盈 - 开空止盈下单 {}", order);
                                logsService.insertLogs(stragy.getSymbol() + " 超过止盈 - 开空止盈下单", stragy.getUserId(),
                                        LogEnum.EARNING.getType(), stragy.getBourseId());
                                redisUtils.set(placeOrderKey, "true");
                                bianPositionrbtService.placeOrder(stragy, order, 1, switched);
                            }
                            // As with longs, a close ends the tick before any add-on check.
                            return;
                        }
                    }
                    if (stragy.getProfitRate().compareTo(BigDecimal.ZERO) > 0) { // 盈利 > 0
                        // 止盈
                        if (stragy.getProfit().compareTo(stragy.getStopProfit()) > 0) {
                            switched = "close";
                            if (stragy.getBourseId() == 3) { // okex
                                side = stragy.getDirection() == 0 ? "sell" : "buy";
                                posSide = stragy.getDirection() == 0 ? "long" : "short";
                                PlaceOrder order = PlaceOrder.builder()
                                        .instId(stragy.getSymbol())
                                        .tdMode("cross")
                                        .clOrdId(GenerateUtils.getId().toString())
                                        .ordType("market")
                                        .side(side)
                                        .sz(stragy.getTakeNum().toString())
                                        .posSide(posSide)
                                        .build();
                                log.info("达到止盈后 - 开空止盈下单 {}", order);
                                logsService.insertLogs(stragy.getSymbol() + " 达到止盈后 - 开空止盈下单", stragy.getUserId(),
                                        LogEnum.EARNING.getType(), stragy.getBourseId());
                                redisUtils.set(placeOrderKey, "true");
                                positionrbtService.placeOrder(stragy, order, 1, switched);
                            } else if (stragy.getBourseId() == 2) {
                                positionSide = stragy.getDirection() == 0 ?
                                        PositionSide.LONG : PositionSide.SHORT;
                                orderSide = stragy.getDirection() == 0 ?
                                        OrderSide.SELL : OrderSide.BUY;
                                RequestOptions options = new RequestOptions();

                                BianOrderPositionRbt order = BianOrderPositionRbt.builder()
                                        .options(options)
                                        .orderType(OrderType.MARKET)
                                        .quantity(stragy.getTakeNum().toString())
                                        .positionSide(positionSide)
                                        .side(orderSide)
                                        .price(marketPrice)
                                        .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                        .build();
                                log.info("达到止盈后 - 开空止盈下单 {}", order);
                                logsService.insertLogs(stragy.getSymbol() + " 达到止盈后 - 开空止盈下单", stragy.getUserId(),
                                        LogEnum.EARNING.getType(), stragy.getBourseId());
                                redisUtils.set(placeOrderKey, "true");
                                bianPositionrbtService.placeOrder(stragy, order, 1, switched);
                            }
                            return;
                        }
                    }
                    // The same add-on count limit as for longs.
                    if (stragy.getBuyInNum() >= stragy.getNum()) {
                        return;
                    }
                    // The short add-on trigger sits above the average: avgPrice × (1 + rate/100),
                    // truncated to 8 decimals; avgPrice 100 and rate 5 give 105.
                    BigDecimal emptySmallPrice = stragy.getAvgPrice()
                            .multiply(BigDecimal.valueOf(1).add(stragy.getDecline().getRate().divide(BigDecimal.valueOf(100), 8, RoundingMode.DOWN))).setScale(8, RoundingMode.DOWN);

                    // Highest price seen since the market first reached or passed the short
                    // trigger.
                    String emptySmallPriceRedis = redisUtils.get(emptySmallPriceKey);

                    // Short add-on logic runs only while the market is at or above the trigger.
                    if (marketPrice.compareTo(emptySmallPrice) >= 0) { // 升到自己上涨位置
                        if (StringUtils.isNotEmpty(emptySmallPriceRedis)) {
                            BigDecimal price = new BigDecimal(emptySmallPriceRedis);
                            // A new high, or an equal one, replaces the stored value, so the
                            // stored price follows the top upward and the tick ends.
                            if (marketPrice.compareTo(price) >= 0) {
                                redisUtils.set(emptySmallPriceKey, marketPrice.toString());
                                return;
                            } else {
                                // The pullback level is the stored high × (1 − backRate/100); a
                                // high of 110 and backRate 1 give 108.9.
                                price = price.multiply(BigDecimal.valueOf(1).subtract(stragy.getDecline().getBackRate().divide(BigDecimal.valueOf(100), 8, RoundingMode.DOWN))).setScale(8, RoundingMode.DOWN);
                                // A market price of 108.5 is at or under 108.9 and still at or
                                // above the trigger of 105, so the short add-on is placed.
                                if (marketPrice.compareTo(price) <= 0) { // 回弹到设定位置
                                    switched = "open";
                                    if (stragy.getBourseId() == 3) {
                                        // The direction is 1 here, so the add-on is a sell on the
                                        // short side, adding to the short.
                                        side = stragy.getDirection() == 0 ? "buy" : "sell";
                                        posSide = stragy.getDirection() == 0 ? "long" : "short";
                                        PlaceOrder order = PlaceOrder.builder()
                                                .instId(stragy.getSymbol())
                                                .tdMode("cross")
                                                .clOrdId(GenerateUtils.getId().toString())
                                                .ordType("market")
                                                .posSide(posSide)
                                                .side(side)
                                                .sz(stragy.getFirstOrder().multiply(BigDecimal.valueOf(stragy.getDecline().getMultiple())).toString())
                                                .build();
                                        // The lock is set before the okex short add-on call.
                                        redisUtils.set(placeOrderKey, "true");
                                        log.info("开空补仓下单 {}", order);
                                        logsService.insertLogs(stragy.getSymbol() + " 开空补仓下单", stragy.getUserId(),
                                                LogEnum.EXPEND.getType(), stragy.getBourseId());
                                        positionrbtService.placeOrder(stragy, order, 1, switched);
                                    } else if (stragy.getBourseId() == 2) {
                                        positionSide = stragy.getDirection() == 0 ?
                                                PositionSide.LONG : PositionSide.SHORT;
                                        orderSide = stragy.getDirection() == 0 ?
                                                OrderSide.BUY : OrderSide.SELL;
                                        RequestOptions options = new RequestOptions();

                                        // The bourseId 2 short add-on uses the same size rule and
                                        // symbol conversion as the long add-on.
                                        BianOrderPositionRbt order = BianOrderPositionRbt.builder()
                                                .options(options)
                                                .orderType(OrderType.MARKET)
                                                .quantity(stragy.getFirstOrder().multiply(BigDecimal.valueOf(stragy.getDecline().getMultiple())).toString())
                                                .positionSide(positionSide)
                                                .side(orderSide)
                                                .price(marketPrice)
                                                .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                                .build();
                                        log.info("开空补仓下单 {}", order);
                                        logsService.insertLogs(stragy.getSymbol() + " 开空补仓下单", stragy.getUserId(),
                                                LogEnum.EXPEND.getType(), stragy.getBourseId());
                                        bianPositionrbtService.placeOrder(stragy, order, 1, switched);
                                    }
                                }
                            }
                        } else {
                            // The first tick at or above the trigger records the starting high and
                            // clears the short big-price key, without ordering.
                            redisUtils.set(emptySmallPriceKey, marketPrice.toString());
                            redisUtils.del(emptyBigPriceKey);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup, the price math or an order call ends here; Redis
            // price state is left as it was.
            e.printStackTrace();
            // Releasing the lock lets a later tick attempt the same order again instead of staying
            // blocked.
            redisUtils.del(placeOrderKey);
        }
    }
}

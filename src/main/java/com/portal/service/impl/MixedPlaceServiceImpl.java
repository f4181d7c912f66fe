/*
 * Places one order for a trading strategy on the exchange and settles the filled result into local
 * records. placeOrder checks the user's API key binding and USDT balances, drops a buy that comes
 * within 10 seconds of the strategy's last recorded buy, sends the order, then hands off to
 * getOrderDetail. getOrderDetail polls matches and order state once a second until the order is
 * filled or cancelled. A filled order is saved as a MixedRecords row, and playProfit then charges
 * the platform deduction, rewrites the strategy's holding and price fields for a first buy, an
 * add-on buy or a sell, and adjusts the position surplus. The Redis key placeOrderKey works as the
 * order lock and is deleted on early returns, in the catch blocks and after settlement.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.common.enums.AssetFlowEnum;
import com.common.enums.LogEnum;
import com.common.utils.DateUtils;
import com.common.utils.RedisUtils;
import com.core.huobi.client.AccountClient;
import com.core.huobi.client.TradeClient;
import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.constant.enums.OrderTypeEnum;
import com.core.huobi.model.account.Account;
import com.core.huobi.model.trade.MatchResult;
import com.core.huobi.model.trade.Order;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.MixedRecords;
import com.core.pojo.MixedStrategy;
import com.core.pojo.PositionSet;
import com.core.pojo.SysConfig;
import com.core.pojo.UserAsset;
import com.core.pojo.UserErrors;
import com.core.query.QueryLambda;
import com.portal.service.CurrencyMandateService;
import com.portal.service.LogsService;
import com.portal.service.MixedPlaceService;
import com.portal.service.MixedRecordsService;
import com.portal.service.MixedStrategyService;
import com.portal.service.PositionSetService;
import com.portal.service.SysConfigService;
import com.portal.service.TradingOnService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserErrorsService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; all state lives in the injected services, Redis and the database, so the
 * bean holds nothing between calls.
 */
@Service
public class MixedPlaceServiceImpl implements MixedPlaceService {

    @Autowired
    CurrencyMandateService currencyMandateService;
    @Autowired
    UserAssetService userAssetService;
    @Autowired
    SysConfigService sysConfigService;
    @Autowired
    TradingOnService tradingOnService;
    /**
     * Used here only to delete keys: the order lock and, after settlement, the market and buy
     * price keys.
     */
    @Autowired
    RedisUtils redisUtils;
    @Autowired
    MixedStrategyService mixedStrategyService;
    /**
     * Read for the latest buy time and for earlier buy records during a partial sell; written once
     * for each filled order.
     */
    @Autowired
    MixedRecordsService mixedRecordsService;
    @Autowired
    LogsService logsService;
    @Autowired
    UserAssetFlowService userAssetFlowService;
    /**
     * Holds the position whose surplus is lowered by buys and raised by sells.
     */
    @Autowired
    PositionSetService positionSetService;
    /**
     * Gets a row with the exception text when sending or settling an order fails.
     */
    @Autowired
    UserErrorsService userErrorsService;


    /**
     * Runs one order attempt for the strategy. The request is sent unchanged, placeType on the
     * strategy picks the balance check (0 first buy, 1 add-on buy, 2 sell), and marketPrice is
     * passed through for the rise calculation after a buy.
     */
    @Override
    public void placeOrder(CreateOrderRequest request, MixedStrategy strategy, BigDecimal marketPrice) {

        // Keys join symbol, userId and bourseId with no separator, so symbol "btcusdt", user 12
        // and bourse 1 give "mixed_market_big_price:btcusdt121".
        String marketBigKey = "mixed_market_big_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();

        String buyPriceKey = "mixed_buy_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();
        String buyInLowPriceKey = "mixed_buy_in_low_price:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();

        String placeOrderKey = "mixed_place_order_key:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();

        // The map carries the four keys into getOrderDetail and playProfit, which delete them by
        // these names.
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put("placeOrderKey", placeOrderKey);
        keyMap.put("marketBigKey", marketBigKey);
        keyMap.put("buyPriceKey", buyPriceKey);
        keyMap.put("buyInLowPriceKey", buyInLowPriceKey);
        try {
            Long userId = strategy.getUserId();
            LambdaQueryWrapper<CurrencyMandate> curLambda = new LambdaQueryWrapper<>();
            curLambda.eq(CurrencyMandate::getUserId, userId)
                    .eq(CurrencyMandate::getCurrencyId, 1);  //火币交易所
            // The binding gives the key pair used to build the trade client below.
            CurrencyMandate cur = currencyMandateService.getOne(curLambda);
            // Without a binding nothing is sent: the failure is logged and the lock is released.
            if (ObjectUtils.isEmpty(cur)) {

                logsService.insertLogs(strategy.getTrandon() + " 经典策略-下单失败 - apikey未绑定", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                redisUtils.del(placeOrderKey);
                return;
            }

            LambdaQueryWrapper<UserAsset> userasslambda = new QueryWrapper().lambda();
            userasslambda.eq(UserAsset::getUserId, userId);

            // A missing asset row makes the getUsdt call below throw, and the outer catch then
            // releases the lock.
            UserAsset userAsset = userAssetService.getOne(userasslambda);

            // Only the first config row is used; sysConfig stays null when the table is empty.
            List<SysConfig> list = sysConfigService.list();
            SysConfig sysConfig = null;
            if (list.size() > 0 && !ObjectUtils.isEmpty(list)) {
                sysConfig = list.get(0);
            }

            /**
             * 首单买入、加仓买入时，余额必须足够
              */
            BigDecimal balance = getUsdt(1L, userId); //在交易所中的usdt余额
            // Both balances must pass for a buy: the exchange balance covers the order, and the
            // local balance must be above zero.
            BigDecimal localBalance = userAsset.getUsdt();  //在系统中的USDT余额


            //下单客户端
            TradeClient orderClient = TradeClient.create(HuobiOptions.builder()
                    .apiKey(cur.getApikey())
                    .secretKey(cur.getSecretkey())
                    .build());
            /**
             * 不合法用户限制下单交易-------------------------------------------------------------------------
             */
            if (strategy.getPlaceType() == 0) {
                // First buy needs an exchange balance of at least openPrice; with openPrice 100
                // and balance 99.5 the attempt is logged as failed and dropped.
                if (balance.compareTo(strategy.getOpenPrice()) < 0 || localBalance.compareTo(BigDecimal.ZERO) <= 0) {
                    redisUtils.del(placeOrderKey);
                    logsService.insertLogs(strategy.getTrandon() + " 经典策略-首单买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    return;
                }
            } else if (strategy.getPlaceType() == 1) {
                // Add-on buy compares the exchange balance with the request amount instead. Sells
                // (placeType 2) skip both checks.
                if (balance.compareTo(request.getAmount()) < 0 || localBalance.compareTo(BigDecimal.ZERO) <= 0) {
                    redisUtils.del(placeOrderKey);
                    logsService.insertLogs(strategy.getTrandon() + " 经典策略-加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    return;
                }
            }

            /**
             * ---------------------------------------------------------------------------
             */
            try {
                //判断一下最近一条是否超时，  从表记录中取出最近的一条时间对比当前时间，  类型要选择买进
                LambdaQueryWrapper<MixedRecords> lambda = QueryLambda.getLambda();
                // Latest buy record (direction 0) for this user, trading pair, bourse and
                // strategy, newest first, one row.
                lambda.eq(MixedRecords::getDirection, 0)
                        .eq(MixedRecords::getUserId, strategy.getUserId())
                        .eq(MixedRecords::getTrandonId, strategy.getTradingOnId())
                        .eq(MixedRecords::getBourseId, strategy.getBourseId())
                        .eq(MixedRecords::getStrageId, strategy.getId())
                        .orderByDesc(MixedRecords::getCreateTime)
                        .last("limit 1");
                MixedRecords records = mixedRecordsService.getOne(lambda);
                if (records != null) {
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                    // A buy whose creation time is within 10 seconds by DateUtils.getSecond drops
                    // this attempt silently; only the lock is released.
                    if (second <= 10) {
                        redisUtils.del(placeOrderKey);
                        return;
                    }
                }
                //下单
                Long orderId = orderClient.createOrder(request);
                //查询order详情
                getOrderDetail(orderClient, orderId, request, userId, userAsset, request.getAccountId(), strategy, keyMap, sysConfig, marketPrice);
            } catch (Exception e) {
                // Any failure in sending or settling lands here: the lock is released and an error
                // row is saved.
                e.printStackTrace();
                redisUtils.del(placeOrderKey);
                UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId()).text("经典策略-卖出异常" + strategy.getBourseId() + " - 交易对 " + strategy.getTrandon() + " - 异常信息 " + e).build();
                userErrorsService.save(userErrors);
                if (e.getMessage().contains("account-frozen-balance-insufficient-error") && request.getType().equals(OrderTypeEnum.SELL_MARKET)) {
                    redisUtils.del(placeOrderKey);
                    return;
                }
            }
        } catch (Exception e) {
            // Covers failures before the order is sent, such as a missing asset row or a failed
            // balance lookup, and releases the lock.
            e.printStackTrace();
            redisUtils.del(placeOrderKey);
            UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId()).text("经典策略-卖出异常" + strategy.getBourseId() + " - 交易对 " + strategy.getTrandon() + " - 异常信息 " + e).build();

        }
    }

    /**
     * Prints a fixed epoch-millisecond value with the pattern yyyy/MM/dd hh:mm:ss, where hh is the
     * 12-hour clock with no AM/PM marker.
     */
    public static void main(String[] args) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        Date date = new Date(1631699172000L);    //输入毫秒值
        String format1 = format.format(date);
        System.out.println(format1);
    }


    //计算利润  同时 更新相应策略表
    private void getOrderDetail(TradeClient orderClient, Long orderId, CreateOrderRequest request, Long userId, UserAsset userAsset, Long accountId, MixedStrategy strategy, Map<String, String> keyMap, SysConfig sysConfig, BigDecimal marketPrice) throws InterruptedException {
        // Re-calls itself with the same arguments a second later, and leaves the settling to that
        // call, until it gets a filled order. While the order is not cancelled, it re-calls when
        // there are no matches or when a single match's value falls more than 0.5 short of the
        // requested amount; it also re-calls when getOrder fails with base-record-invalid, or when
        // the order state is not "filled" and not cancelled. A cancelled order releases the lock.
        BigDecimal cashAmountAll = BigDecimal.ZERO;//成交额
        // Set from the single match price or from the weighted average of several matches, then
        // written into the order as its price.
        BigDecimal limitPrice = BigDecimal.ZERO; //【用】计算totalPrice用到的
        // Sum of filled quantities, used only when there are several matches.
        BigDecimal filledNumAll = BigDecimal.ZERO; //总成交量，用于计算总价格
        //根据orderId查询订单match详情，通过match可以查询每一个被成交的订单，一个订单可能由多个被成交订单组成
        List<MatchResult> matchResult = orderClient.getMatchResult(orderId);
        if (matchResult.size() == 1) {
            // Single match: a buy's filled value (amount × price), or a sell's filled amount, is
            // compared with the requested amount. Example: 0.01 × 40000 = 400 against a buy of
            // 400.6 leaves 0.6, which is over 0.5, so it polls again.
            BigDecimal cashAmount = matchResult.get(0).getFilledAmount().multiply(matchResult.get(0).getPrice());//成交额1 （成交量*成交价格）
            BigDecimal amount = request.getAmount();//购买的usdt数量，卖出时为币的数量
            // For a sell the amount is a coin quantity, so the filled quantity is compared
            // instead: selling 0.02 with 0.02 filled leaves 0 and settles at once.
            BigDecimal subtract = amount.subtract(request.getType().equals(OrderTypeEnum.SELL_MARKET) ? matchResult.get(0).getFilledAmount() : cashAmount);
            cashAmountAll = cashAmount;
            // The match price becomes the order price that avgPrice is later taken from.
            limitPrice = matchResult.get(0).getPrice();
            // canceled is called only when the shortfall is over 0.5, so a complete match costs no
            // extra getOrder request.
            if (subtract.compareTo(BigDecimal.valueOf(0.5)) > 0 && !canceled(orderClient, orderId)) {
                //差额大于0.5则表示交易还未完成
                Thread.sleep(1000);
                // Each retry is a nested call, so the stack grows by one frame for each second of
                // waiting.
                getOrderDetail(orderClient, orderId, request, userId, userAsset, accountId, strategy, keyMap, sysConfig, marketPrice);
                return;
            }
        } else if (matchResult.size() > 1) {
            //多个匹配订单
            for (MatchResult result : matchResult) {
                // Volume-weighted price: 0.01 at 40000 and 0.02 at 40300 give 400 + 806 = 1206
                // over 0.03, which is 40200.
                BigDecimal multiply = result.getFilledAmount().multiply(result.getPrice());
                cashAmountAll = cashAmountAll.add(multiply);
                filledNumAll = filledNumAll.add(result.getFilledAmount());
            }
            // No shortfall test for several matches; completion is left to the state check below.
            // If every filled amount is zero, the divide throws ArithmeticException, which reaches
            // placeOrder's inner catch.
            limitPrice = cashAmountAll.divide(filledNumAll, 8, BigDecimal.ROUND_DOWN);
        } else {
            //已撤销且没有成交的订单不再查询，释放下单锁
            if (canceled(orderClient, orderId)) {
                // With no matches, a cancelled order ends polling and frees the lock without
                // writing a record.
                redisUtils.del(keyMap.get("placeOrderKey"));
                return;
            }
            Thread.sleep(1000);
            getOrderDetail(orderClient, orderId, request, userId, userAsset, accountId, strategy, keyMap, sysConfig, marketPrice);
            return;
        }
        Order order = null;
        try {
            //根据orderId查询指定order详情信息
            order = orderClient.getOrder(orderId);
        } catch (Exception e) {
            // Any other getOrder failure leaves order null, so the setter below throws
            // NullPointerException and placeOrder's inner catch releases the lock.
            if (!ObjectUtils.isEmpty(orderId) && e.getMessage().contains("base-record-invalid")) {
                Thread.sleep(1000);
                getOrderDetail(orderClient, orderId, request, userId, userAsset, accountId, strategy, keyMap, sysConfig, marketPrice);
                return;
            }
        }
        //计算order中的总价格
        order.setFilledCashAmount(cashAmountAll);
        order.setPrice(limitPrice);

        // Only matches on the request's symbol count. When a match deducts its fee in "ht", the
        // order's total fee is taken and the loop goes on; otherwise the first match with a
        // positive fee wins and the loop stops.
        BigDecimal fee = BigDecimal.ZERO;
        for (MatchResult r : matchResult) {
            if (!r.getSymbol().equals(request.getSymbol())) {
                continue;
            }
            // 手续费以ht抵扣时，使用order中的手续费
            if (r.getFeeDeductCurrency().equals("ht")) {
                fee = order.getFilledFees();
            } else if (r.getFilledFees().compareTo(BigDecimal.ZERO) > 0) {
                fee = r.getFilledFees();
                break;
            }
        }


        BigDecimal avgPrice = BigDecimal.ZERO;      //成本价==均价
        BigDecimal profit = BigDecimal.ZERO;    //订单利润，只针对于卖出的订单
        Integer direction = 0; //支出
        if (!ObjectUtils.isEmpty(order) && order.getState().equals("filled")) {
            // 加入订单记录  如果     price --》 使用此价格
            //                  不为0   filledCashAmount/filledAmount

            Integer buyInnum = 0;
            if (ObjectUtils.isEmpty(order.getStopPrice())) {
                order.setStopPrice(BigDecimal.ZERO);
            }
            if (!ObjectUtils.isEmpty(order.getFilledAmount()) && !ObjectUtils.isEmpty(order.getFilledCashAmount())) {
                // The cash over quantity average is replaced by the order price when one is
                // present; that price was set from limitPrice above, so avgPrice normally ends as
                // the match price or the weighted average.
                avgPrice = order.getFilledCashAmount().divide(order.getFilledAmount(), 8, BigDecimal.ROUND_DOWN);
                if (!ObjectUtils.isEmpty(order.getPrice())) {
                    avgPrice = order.getPrice();
                }

            }
            // A zero fee from the matches falls back to the order's filled fees.
            if (fee.compareTo(BigDecimal.ZERO) == 0) {
                fee = order.getFilledFees();
            }
            // Only add-on buys record the strategy's buy count; first buys and sells record 0.
            if (strategy.getPlaceType() == 1) {
                buyInnum = strategy.getBuyInNum();
            }

            // avgPrice scaled by 0.998 and stored as the record's avgPrice; 40000 gives 39920.
            BigDecimal netAvgPrice = avgPrice.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002)));
            if (fee.compareTo(BigDecimal.ZERO) == 0) {
                fee = order.getFilledFees();
            }
            if (strategy.getPlaceType() == 2) {
                // Sell profit for profit types 0 and 3 is proceeds minus the held amount: sold for
                // 1050 with takeAmount 1000 gives 50.
                if (strategy.getProfitType() == 0 || strategy.getProfitType() == 3) {    //1. 为0的的时候：卖出所得-买点（初始金额）          2. 为3的时候，只用管  卖出所得-买点（初始金额）
                    profit = order.getFilledCashAmount().subtract(strategy.getTakeAmount());
                } else {    //分仓的时候.  （订单-买点价格（只有在买入的时候才算进去） -- > 卖点价格 × 持有数量） - 手续费
                    // Other profit types use (avgPrice − lastPrice) × filled × 0.998: avg 41000,
                    // last 40000 and filled 0.01 give 1000 × 0.00998 = 9.98.
                    BigDecimal sub = avgPrice.subtract(strategy.getLastPrice());
                    profit = sub.multiply((order.getFilledAmount().multiply(BigDecimal.valueOf(1)
                            .subtract(BigDecimal.valueOf(0.002)))));
                }
                direction = 1;//收入
            }

            //下单用户id，数量  【数量】表示此次交易的币的个数
            MixedRecords record = MixedRecords.builder().userId(userId)
                    .amount(order.getFilledAmount())//发单数量/市价卖单的该值意味着交易数量。这个是在交易所中买到的数量
                    .fieldAmount(order.getFilledAmount())//已成交数量
                    .fieldCashAmount(order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN))  //此次交易额
                    .fieldFees(fee.setScale(strategy.getPricePrecision(), BigDecimal.ROUND_DOWN))  // 手续费
                    .orderId(order.getId().toString())
                    .price(avgPrice) //【用】成交均价
                    .source(order.getSource())  //【用】SPOT_API（现货api）  SPOT_WEB（现货web）
                    .state(order.getState())   //【用】此次购买的状态  filled
                    .symbol(strategy.getSymbol()) //【用】市场名
                    .profit(profit) //卖出时的利润
                    .avgPrice(netAvgPrice) //价格根据策略 程序算出来的
                    .type(strategy.getPlaceType())
                    .trandonId(strategy.getTradingOnId())
                    .bourseId(strategy.getBourseId())
                    .direction(direction)
                    .strageId(strategy.getId())
                    .buyInNum(buyInnum)
                    .build();
            // The record is saved and the lock deleted before playProfit runs; playProfit deletes
            // the lock again along with its other keys.
            mixedRecordsService.insertRecord(record);
            //下单成功后更新策略中的成本价
            strategy.setAvgPrice(avgPrice);
            //下单成功 删除redis锁
            redisUtils.del(keyMap.get("placeOrderKey"));


            //账户中更新交易收入利润（卖出的时候才算利润--手续费） 和 USDT余额   以及  更新 user_asset中的利润（ - 这里的时候不需要算手续费）
            playProfit(userAsset, userId, keyMap, order, profit, fee, strategy, avgPrice, sysConfig, marketPrice);
        } else if (order.getState().endsWith("canceled")) {
            // A cancelled order, including one that was partly filled, frees the lock without a
            // record or settlement.
            redisUtils.del(keyMap.get("placeOrderKey"));
        } else {
            // Any other state is polled again after a second.
            Thread.sleep(1000);
            getOrderDetail(orderClient, orderId, request, userId, userAsset, accountId, strategy, keyMap, sysConfig, marketPrice);
        }

    }

    //交易所是否已撤销该订单（含部分成交后撤销）；读取失败时按未撤销处理，稍后再查
    private boolean canceled(TradeClient orderClient, Long orderId) {
        try {
            return orderClient.getOrder(orderId).getState().endsWith("canceled");
        } catch (Exception e) {
            return false;
        }
    }

    //交易结算（根据order详情(此次交易) 和 交易类型 计算利润 和 更新USDT余额），交易后更新账户中的usdt
    private void playProfit(UserAsset userAsset, Long userId, Map<String, String> keyMap, Order order, BigDecimal profit, BigDecimal fee, MixedStrategy strategy, BigDecimal avgPrice, SysConfig sysConfig, BigDecimal marketPrice) {
        String placeOrderKey = keyMap.get("placeOrderKey");

        String marketBigKey = keyMap.get("marketBigKey");
        String buyPriceKey = keyMap.get("buyPriceKey");
        String buyInLowPriceKey = keyMap.get("buyInLowPriceKey");

        // May be null; every branch checks it before changing the surplus.
        PositionSet position = positionSetService.getPosition(strategy.getUserId());
        if (strategy.getPlaceType() == 0) { //首单买入

            //用户资产表中扣除usdt          -usdt
            BigDecimal before = userAsset.getUsdt();
            // The deduction is filled cash × buyDeduct at 8 decimals; with 400 filled and a rate
            // of 0.001 it is 0.4, so a balance of 100 becomes 99.6.
            BigDecimal multiply = order.getFilledCashAmount().multiply(sysConfig.getBuyDeduct()).setScale(8, BigDecimal.ROUND_DOWN);
            BigDecimal after = before.subtract(multiply);

            userAsset.setUsdt(after);
            userAssetService.updateById(userAsset);

            // The flow row keeps the amount with the balance before and after.
            userAssetFlowService.insertFlow(userId, multiply, strategy.getTrandon() + " 经典策略首单买入扣除", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);

            avgPrice.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002)));
            strategy.setBuyInNum(0); //买入次数 == 0
            // Held quantity is cash over price times 0.998: 400 / 40000 = 0.01, times 0.998 gives
            // 0.00998.
            BigDecimal newTakeNum = order.getFilledCashAmount().divide(avgPrice, 8, BigDecimal.ROUND_DOWN).multiply(BigDecimal.valueOf(0.998));//持有数量 == 此次买入数量
            strategy.setTakeNum(newTakeNum);
            strategy.setTakeAmount(order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN));//持有金额 == 此次买入金额
            // Held average is held amount over held quantity: 400 / 0.00998 gives 40080.16032064
            // after rounding down.
            BigDecimal takeAvgPrice = strategy.getTakeAmount().divide(strategy.getTakeNum(), 8, BigDecimal.ROUND_DOWN);
            strategy.setLastPrice(avgPrice);//上次交易价格 == 成本
            strategy.setAvgPrice(avgPrice); //成本价 == 成本
            strategy.setFirstPrice(avgPrice);//首单 == 成本
            strategy.setLastNum(newTakeNum);//上次交易数量== 持有数量
            strategy.setTakeAvgPrice(takeAvgPrice);
            // lastTakeAmount starts as the held quantity; add-on buys increase it by each added
            // quantity.
            strategy.setLastTakeAmount(strategy.getTakeNum());
            //计算 对比最近成交价 浮盈计算
            BigDecimal rose1 = TradingOnServiceImpl.getRose(marketPrice, strategy.getTakeAvgPrice());
            // profit is set only for sells, so it is always zero here for both buy types.
            // The rise is getRose minus getRose2.
            BigDecimal rose2 = TradingOnServiceImpl.getRose2(profit, strategy.getLastTakeAmount());
            BigDecimal rose = rose1.subtract(rose2);
            // A first buy starts a new cycle, so the accumulated profit goes back to zero.
            strategy.setLastProfit(BigDecimal.ZERO);
            strategy.setRose(rose);
            mixedStrategyService.updateById(strategy);

            redisUtils.del(placeOrderKey);
            logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型：首单买进 - 金额:" + order.getFilledCashAmount().setScale(8, BigDecimal.ROUND_DOWN) + ",价格:" + avgPrice, userId, LogEnum.EXPEND.getType(), 1L);


            //花费的时候，都从用户资产中减去 看用户还有多少钱-用于展示
            if (!ObjectUtils.isEmpty(position)) {
                // The surplus drops by the full filled cash, not by the deduction.
                position.setSurplus(position.getSurplus().subtract(order.getFilledCashAmount()).setScale(8, BigDecimal.ROUND_DOWN));
                positionSetService.updateById(position);
            }
        } else if (strategy.getPlaceType() == 1) { // 加仓买入
            BigDecimal before = userAsset.getUsdt();
            BigDecimal multiply = order.getFilledCashAmount().multiply(sysConfig.getBuyDeduct()).setScale(8, BigDecimal.ROUND_DOWN);
            BigDecimal after = before.subtract(multiply);

            userAsset.setUsdt(after);
            userAssetService.updateById(userAsset);

            userAssetFlowService.insertFlow(userId, multiply, strategy.getTrandon() + " 经典策略补仓买入扣除", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            /**
             * -------------------------------------------------------------------------------------------------
             */

            //（成交金额 / 成交价格）扣除手续费
            BigDecimal add = order.getFilledCashAmount().divide(avgPrice, 8, BigDecimal.ROUND_DOWN).multiply(BigDecimal.valueOf(0.998));
            BigDecimal newTakeNum = strategy.getTakeNum().add(add);//持有数量+=此次加仓数量
            strategy.setTakeNum(newTakeNum);
            strategy.setTakeAmount(strategy.getTakeAmount().add(order.getFilledCashAmount()).setScale(8, BigDecimal.ROUND_DOWN));//持有金额+=此次买入金额

            avgPrice.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002)));
            strategy.setFirstPrice(avgPrice);//首单 == 成本
            strategy.setLastPrice(avgPrice);//上次交易价格 == 成本
            strategy.setLastNum(add);//上次交易数量 == 此次加仓数量
            strategy.setAvgPrice(avgPrice);//成本价 == 成本
            // Example: 0.00998 held for 400, then 400 more at 38000 adds 0.01052631 × 0.998; 800
            // over about 0.02049526 gives a held average of about 39033.42.
            BigDecimal takeAvgPrice = strategy.getTakeAmount().divide(strategy.getTakeNum(), 8, BigDecimal.ROUND_DOWN);
            strategy.setLastTakeAmount(strategy.getLastTakeAmount().add(add));//上次持有数量+=此次加仓数量
            strategy.setTakeAvgPrice(takeAvgPrice);

            //计算 对比最近成交价 浮盈计算
            BigDecimal rose1 = TradingOnServiceImpl.getRose(marketPrice, strategy.getTakeAvgPrice());
            BigDecimal rose2 = TradingOnServiceImpl.getRose2(profit, strategy.getLastTakeAmount());
            BigDecimal rose = rose1.subtract(rose2);
            strategy.setRose(rose);
            mixedStrategyService.updateById(strategy);

            // Only the lock and the market key are cleared; the buy price keys stay for the next
            // add-on buy.
            redisUtils.del(placeOrderKey, marketBigKey);

            logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型：加仓买进成功 - 数量:" + order.getFilledAmount().setScale(8, BigDecimal.ROUND_DOWN) + ",价格:" + avgPrice, userId, LogEnum.EXPEND.getType(), 1L);

            //花费的时候，都从用户资产中减去 看用户还有多少钱-用于展示
            if (!ObjectUtils.isEmpty(position)) {
                position.setSurplus(position.getSurplus().subtract(order.getFilledCashAmount()).setScale(8, BigDecimal.ROUND_DOWN));
                positionSetService.updateById(position);
            }
        } else if (strategy.getPlaceType() == 2) { //卖出

            //用户资产表中扣除usdt          -usdt
            BigDecimal before = userAsset.getUsdt();
            // Sells take the deduction with sellDeduct instead of buyDeduct.
            BigDecimal multiply = order.getFilledCashAmount().multiply(sysConfig.getSellDeduct()).setScale(8, BigDecimal.ROUND_DOWN);
            BigDecimal after = before.subtract(multiply);

            userAsset.setUsdt(after);
            userAssetService.updateById(userAsset);

            userAssetFlowService.insertFlow(userId, multiply, strategy.getTrandon() + " 经典策略卖出扣除", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);


            //卖出的时候实时赚的钱
            if (!ObjectUtils.isEmpty(position)) {
                //所得金额收到资金池中
                position.setSurplus(position.getSurplus().add(order.getFilledCashAmount()).setScale(8, BigDecimal.ROUND_DOWN));
                positionSetService.updateById(position);
            }

            // With fewer than 5 buys the strategy is reset to a fresh first buy whatever the
            // profit type, and all four keys are cleared.
            if (strategy.getBuyInNum() < 5) {
                strategy.setBuyInNum(0);//少于5次重新开始
                strategy.setTakeNum(BigDecimal.ZERO);
                strategy.setTakeAmount(BigDecimal.ZERO);
                strategy.setLastPrice(BigDecimal.ZERO);
                strategy.setAvgPrice(BigDecimal.ZERO);
                strategy.setTakeAvgPrice(BigDecimal.ZERO);
                strategy.setFirstPrice(BigDecimal.ZERO);
                strategy.setLastNum(BigDecimal.ZERO);
                strategy.setPlaceType(0);
                strategy.setRose(BigDecimal.ZERO); //盈亏率为零
                strategy.setLastProfit(BigDecimal.ZERO);
                strategy.setLastTakeAmount(BigDecimal.ZERO);
                mixedStrategyService.updateById(strategy);

                redisUtils.del(placeOrderKey, marketBigKey, buyPriceKey, buyInLowPriceKey);
            } else {
                // From 5 buys on, profit types 3 and 0 also reset fully; only other types keep
                // part of the position.
                if (strategy.getProfitType() == 3) {
                    strategy.setBuyInNum(0);
                    strategy.setTakeNum(BigDecimal.ZERO);
                    strategy.setTakeAmount(BigDecimal.ZERO);
                    strategy.setLastPrice(BigDecimal.ZERO);
                    strategy.setAvgPrice(BigDecimal.ZERO);
                    strategy.setTakeAvgPrice(BigDecimal.ZERO);
                    strategy.setFirstPrice(BigDecimal.ZERO);
                    strategy.setLastNum(BigDecimal.ZERO);
                    strategy.setPlaceType(0);
                    strategy.setRose(BigDecimal.ZERO); //盈亏率为零
                    strategy.setLastProfit(BigDecimal.ZERO);
                    strategy.setLastTakeAmount(BigDecimal.ZERO);
                    mixedStrategyService.updateById(strategy);
                    redisUtils.del(placeOrderKey, marketBigKey, buyPriceKey, buyInLowPriceKey);
                } else if (strategy.getProfitType() == 0) {
                    strategy.setBuyInNum(0);//全仓就重新开始
                    strategy.setTakeNum(BigDecimal.ZERO);
                    strategy.setTakeAmount(BigDecimal.ZERO);
                    strategy.setLastPrice(BigDecimal.ZERO);
                    strategy.setAvgPrice(BigDecimal.ZERO);
                    strategy.setTakeAvgPrice(BigDecimal.ZERO);
                    strategy.setFirstPrice(BigDecimal.ZERO);
                    strategy.setLastNum(BigDecimal.ZERO);
                    strategy.setPlaceType(0);
                    strategy.setRose(BigDecimal.ZERO); //盈亏率为零
                    strategy.setLastProfit(BigDecimal.ZERO);
                    strategy.setLastTakeAmount(BigDecimal.ZERO);
                    mixedStrategyService.updateById(strategy);

                    redisUtils.del(placeOrderKey, marketBigKey, buyPriceKey, buyInLowPriceKey);
                } else {
                    //上一次持有数量-此次卖出持有量（+手续费）
                    BigDecimal takeNum = strategy.getTakeNum().subtract(order.getFilledAmount()).add(fee);
                    //此次卖出占用的份额（卖出数量 × (1 + 0.002)）
                    BigDecimal subTake = order.getFilledAmount().multiply(BigDecimal.valueOf(1).add(BigDecimal.valueOf(0.002)));
                    //持有金额 - (均价 × （此次卖出 - 手续费）)
                    BigDecimal takeAvgPrice = strategy.getTakeAmount().subtract(strategy.getTakeAvgPrice().multiply(order.getFilledAmount().subtract(fee)));
                    //剩余持有金额 / 剩余持有数量
                    BigDecimal divide = takeAvgPrice.divide(takeNum, 8, BigDecimal.ROUND_DOWN);

                    // The buy count drops by one for each partial sell, and the record query below
                    // matches on the lowered count.
                    strategy.setBuyInNum(strategy.getBuyInNum() - 1);
                    // The stored held quantity drops by filled × 1.002: 0.05 − 0.01002 = 0.03998,
                    // which differs from the quantity used in the average above.
                    strategy.setTakeNum(strategy.getTakeNum().subtract(subTake));
                    strategy.setTakeAmount(strategy.getTakeAmount().subtract(order.getFilledCashAmount()).setScale(8, BigDecimal.ROUND_DOWN));
                    avgPrice.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002)));
                    strategy.setAvgPrice(avgPrice);

                    strategy.setTakeAvgPrice(divide);

                    LambdaQueryWrapper<MixedRecords> lambda = QueryLambda.getLambda();
                    // Buy records of this strategy and bourse whose buy count equals the lowered
                    // count, newest first.
                    lambda.eq(MixedRecords::getStrageId, strategy.getId())

                            .eq(MixedRecords::getBuyInNum, strategy.getBuyInNum())
                            .eq(MixedRecords::getDirection, 0)
                            .orderByDesc(MixedRecords::getCreateTime)
                            .eq(MixedRecords::getBourseId, strategy.getBourseId());
                    List<MixedRecords> list = mixedRecordsService.list(lambda);
                    if (list.size() > 0) {
                        // Both branches break, so only the newest record is looked at. Its count
                        // equals the lowered count, at least 4 here, so it takes the > 3 path.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getBuyInNum() > 3) {
                                // When the record's net quantity (filled minus fees) is more than
                                // what is still held, the held quantity is used and lastPrice
                                // stays as it was; otherwise that buy's net quantity and price
                                // become the new last trade.
                                if ((list.get(i).getFieldAmount().subtract(list.get(i).getFieldFees())).compareTo(strategy.getTakeNum()) > 0) {

                                    strategy.setLastNum(strategy.getTakeNum());  //指定上一次卖出的数量
                                    strategy.setLastPrice(strategy.getLastPrice());  //指定上一次卖出的价格
                                } else {
                                    strategy.setLastNum(list.get(i).getFieldAmount().subtract(list.get(i).getFieldFees()));  //指定上一次卖出的数量
                                    strategy.setLastPrice(list.get(i).getPrice());  //指定上一次卖出的价格
                                }
                                break;
                            } else {
                                strategy.setLastNum(strategy.getTakeNum());  //指定上一次卖出的数量
                                strategy.setLastPrice(strategy.getAvgPrice());  //指定上一次卖出的价格
                                break;
                            }
                        }
                    } else {
                        // With no matching buy record, the last trade falls back to the held
                        // quantity at the current average price.
                        strategy.setLastNum(strategy.getTakeNum());  //指定上一次卖出的数量
                        strategy.setLastPrice(strategy.getAvgPrice());  //指定上一次卖出的价格
                    }
                    // Partial sells add each sell's profit to lastProfit, and placeType stays 2 so
                    // the next action is another sell.
                    strategy.setLastProfit(profit.add(strategy.getLastProfit()));  //累计利润

                    strategy.setPlaceType(2);
                    mixedStrategyService.updateById(strategy);
                    redisUtils.del(placeOrderKey, marketBigKey, buyPriceKey, buyInLowPriceKey);
                }

            }
            // Only profit types 0, 1 and 3 write a sale log; any other value logs nothing.
            if (!ObjectUtils.isEmpty(strategy.getProfitType())) {
                if (strategy.getProfitType() == 0) {
                    logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型(全仓)：卖出成功 - 数量:" + order.getFilledAmount() + ",成交价格:" + avgPrice, userId, LogEnum.EARNING.getType(), 1L);
                } else if (strategy.getProfitType() == 1) {
                    logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型(分仓)：卖出成功 - 数量:" + order.getFilledAmount() + ",成交价格:" + avgPrice, userId, LogEnum.EARNING.getType(), 1L);
                } else if (strategy.getProfitType() == 3) {
                    logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型(分仓-全部)：卖出成功 - 数量:" + order.getFilledAmount() + ",成交价格:" + avgPrice, userId, LogEnum.EARNING.getType(), 1L);
                }
            }
        }
    }


    //获取用户在这个交易所的账户id
    public Long getAccountId(Long userId, Long bourseId) {
        // The lambda cannot assign a local variable, so the id is held in a reference. When
        // several accounts are "spot", the last one wins; with none, null is returned.
        AtomicReference<Long> accountId = new AtomicReference<>();

        // A missing binding makes the key lookups on mandate throw NullPointerException.
        CurrencyMandate mandate = getMandate(userId, bourseId);
        AccountClient accountClient = AccountClient.create(HuobiOptions.builder()
                .apiKey(mandate.getApikey())
                .secretKey(mandate.getSecretkey())
                .build());
        List<Account> accounts = accountClient.getAccounts();
        accounts.forEach(v -> {
            if (v.getType().equals("spot")) {
                accountId.set(v.getId());
            }
        });

        return accountId.get();
    }

    //获取用户在交易所的授权配置
    public CurrencyMandate getMandate(Long userId, Long bourseId) {
        // bourseId is matched against the currency id column, the column placeOrder matches with a
        // fixed 1.
        LambdaQueryWrapper<CurrencyMandate> lambda = QueryLambda.getLambda();
        lambda.eq(CurrencyMandate::getUserId, userId)
                .eq(CurrencyMandate::getCurrencyId, bourseId);
        return currencyMandateService.getOne(lambda);
    }


    //获取对应市场下usdt的数量
    private BigDecimal getUsdt(Long currencyId, Long userId) {
        // placeOrder calls this with currency id 1, so the balance comes from that exchange's
        // "usdt" holding.
        return userAssetService.getHuoBiUsdt(currencyId, userId, "usdt");
    }
}

/*
 * Places perpetual-swap orders for a user's position-robot strategy, waits until each one fills,
 * and then records the fill, updates the open position row, charges fees and the platform share,
 * and copies the order to followers. placeOrder calls placeOrderPosition. On an open, that method
 * checks the API key, the balance and the order spacing; on a robot close, it checks the profit
 * floor. It then sends the order, and getOrderDetail polls the order until it fills or is canceled
 * before handing it to insertRecords. insertRecords saves a PositionrbtRecord and updates the
 * PositionrbtTake, then calls updateAsset and doPosition, and doPosition feeds each follower's
 * strategy back into placeOrderPosition. Shared state lives in Redis keys built from takeId,
 * userId and symbol, plus a per-user key that serializes balance changes; getLevelRate and
 * updateLevelRate read and set leverage for bourse 3 or 2.
 */
package com.portal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.enums.AssetFlowEnum;
import com.common.enums.LogEnum;
import com.common.result.CommonResult;
import com.common.utils.DateUtils;
import com.common.utils.GenerateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.ubw.RequestOptions;
import com.core.bian.ubw.SyncRequestClient;
import com.core.mapper.PositionrbtStragyMapper;
import com.core.okex.bean.account.param.SetLeverage;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.account.impl.AccountAPIServiceImpl;
import com.core.okex.service.marketData.impl.MarketDataAPIServiceImpl;
import com.core.okex.service.publicData.impl.PublicDataAPIServiceImpl;
import com.core.okex.service.trade.impl.TradeAPIServiceImpl;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.Documentary;
import com.core.pojo.PositionrbtDecline;
import com.core.pojo.PositionrbtRecord;
import com.core.pojo.PositionrbtStragy;
import com.core.pojo.PositionrbtTake;
import com.core.pojo.SysConfig;
import com.core.pojo.UserAsset;
import com.core.pojo.UserAssetFlow;
import com.core.pojo.UserDocumentary;
import com.core.pojo.UserErrors;
import com.core.query.QueryLambda;
import com.portal.service.CurrencyMandateService;
import com.portal.service.DocumentaryService;
import com.portal.service.LogsService;
import com.portal.service.PositionrbtDeclineService;
import com.portal.service.PositionrbtRecordService;
import com.portal.service.PositionrbtService;
import com.portal.service.PositionrbtTakeService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserDocumentaryService;
import com.portal.service.UserErrorsService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * okex合约下单
 */
@Service
public class PositionrbtServiceImpl implements PositionrbtService {

    /**
     * Supplies the CurrencyMandate (apikey, secretkey, passphrase) for a user and bourse; every
     * exchange call in this class starts from it.
     */
    @Autowired
    private UserTradingOnService tradingOnService;

    @Autowired
    private LogsService logsService;

    /**
     * Holds the per-strategy order lock, the long/short price keys cleared after a fill, and the
     * per-user key that updateAsset uses to serialize balance writes.
     */
    @Autowired
    private RedisUtils redisUtils;

    @Autowired
    private UserAssetFlowService flowService;

    @Autowired
    private UserAssetService assetService;

    @Autowired
    private PositionrbtTakeService positionrbtTakeService;

    /**
     * Used directly by doPosition to find, update or insert a follower's copy of the leader's
     * strategy.
     */
    @Autowired
    private PositionrbtStragyMapper positionrbtStragyMapper;

    @Autowired
    private PositionrbtDeclineService positionrbtDeclineService;

    @Autowired
    private PositionrbtRecordService positionrbtRecordService;

    @Autowired
    private SysConfigService configService;

    @Autowired
    private UserErrorsService userErrorsService;

    @Autowired
    private UserDocumentaryService userDocumentaryService;

    @Autowired
    private DocumentaryService documentaryService;

    /**
     * Used only to re-validate a follower's API key before an order is mirrored to that follower.
     */
    @Autowired
    private CurrencyMandateService currencyMandateService;


    /**
     * 下单: type 0 首单, 1 机器人加仓/平仓, 2 手动; switched "open"/"close"
     */
    @Override
    public void placeOrder(PositionrbtStragy strategy, PlaceOrder request, Integer type, String switched) {
        // The result of placeOrderPosition is dropped here; only doPosition uses the returned
        // profit or filled size.
        placeOrderPosition(strategy, request, type, switched);
    }

    /**
     * 下单并返回平仓收益, 开仓返回成交张数(失败为0)
     */
    private BigDecimal placeOrderPosition(PositionrbtStragy strategy, PlaceOrder request, Integer type, String switched) {
        // The key concatenates takeId, userId and symbol with no separator. Every return path of
        // this call chain deletes it, including cancel, failure, early exit and the fill path in
        // insertRecords.
        String placeOrderKey = "contract_place_order_key:" + strategy.getTakeId() + strategy.getUserId() + strategy.getSymbol();
        // Indexed by type, so the open branch needs type 0, 1 or 2. Any other value throws, lands
        // in the outer catch and returns zero.
        String[] names = {" 首单买进", " 加仓买进", " 手动加仓买进"};
        try {
            //生成唯一的客户端订单号
            request.setClOrdId(String.valueOf(GenerateUtils.getId()));
            //拿去每个用户的密钥和秘钥
            CurrencyMandate mandate = tradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
            // A missing mandate for this user and bourse ends the order before any exchange
            // request is made.
            if (ObjectUtils.isEmpty(mandate)) {
                this.logsService.insertLogs(strategy.getSymbol() + " apikey已被删除，下单失败",
                        strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                redisUtils.del(placeOrderKey);
                return BigDecimal.ZERO;
            }
            // A fresh client configuration is built for each order from the user's own keys, so
            // leader and followers each trade on their own accounts.
            APIConfiguration configuration = new APIConfiguration(mandate.getApikey(), mandate.getSecretkey(), mandate.getPassphrase(), "www.okex.com");
            if (switched.equals("open")) {
                //下单金额 = 张数 * 面值 * 最新价格
                BigDecimal last = new MarketDataAPIServiceImpl(configuration).getTicker(request.getInstId())
                        .getJSONArray("data").getJSONObject(0).getBigDecimal("last");
                // Notional cost of the requested size. For example, sz "3" with contract value
                // 0.01 and last price 30000 gives 3 × 0.01 × 30000 = 900.
                BigDecimal buyNum = new BigDecimal(request.getSz()).multiply(getCtVal(configuration, request.getInstId())).multiply(last);
                BigDecimal accountBanlce;
                try {
                    // If the balance lookup fails, the balance counts as zero, so the check below
                    // rejects the order as underfunded.
                    accountBanlce = positionrbtTakeService.getAccountBanlce(strategy.getUserId(), strategy.getBourseId());
                } catch (Exception e) {
                    e.printStackTrace();
                    accountBanlce = BigDecimal.ZERO;
                }
                UserAsset asset = this.assetService.getById(strategy.getUserId());
                // The order is rejected when the notional exceeds the exchange balance, or when
                // the platform USDT asset is below 1. With the example above, a balance of 800 is
                // less than 900 and fails.
                if (buyNum.compareTo(accountBanlce) > 0 || asset.getUsdt().compareTo(BigDecimal.valueOf(1)) < 0) {
                    //余额不足
                    logsService.insertLogs(strategy.getSymbol() + names[type] + "失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    // An underfunded open disables the strategy, so the robot stops retrying until
                    // it is re-enabled.
                    positionrbtTakeService.updateEnable(strategy.getId(), false);
                    redisUtils.del(placeOrderKey);
                    return BigDecimal.ZERO;
                }
                // Reads only the newest record of this strategy, which is enough for the spacing
                // check.
                LambdaQueryWrapper<PositionrbtRecord> lambda = QueryLambda.getLambda();
                lambda.eq(PositionrbtRecord::getStragyId, strategy.getId())
                        .orderByDesc(PositionrbtRecord::getCreateTime).last("limit 1");
                PositionrbtRecord records = positionrbtRecordService.getOne(lambda);
                // A strategy with no records yet skips the spacing check. Otherwise an order is
                // dropped when getSecond gives 10 or less for that record's creation time.
                if (records != null) {
                    //下单间隔 - 防连续下单
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                    if (second <= 10) {
                        redisUtils.del(placeOrderKey);
                        return BigDecimal.ZERO;
                    }
                }
                //买进
                logsService.insertLogs(strategy.getSymbol() + names[type] + " - 金额:" + (type == 0 ? strategy.getFirstOrder() : strategy.getOrderPrice()),
                        strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
            }
            // The profit floor applies only to robot closes (type 1). Manual closes (type 2) go
            // straight to the exchange.
            if (switched.equals("close") && type == 1) {
                JSONObject position = getCrossPosition(configuration, request);
                // getCrossPosition returns an empty object when no cross position matches, so
                // missing upl and uplRatio default to zero here.
                BigDecimal upl = ObjectUtils.isEmpty(position.getBigDecimal("upl")) ? BigDecimal.ZERO : position.getBigDecimal("upl");
                BigDecimal uplRatio = ObjectUtils.isEmpty(position.getBigDecimal("uplRatio")) ? BigDecimal.ZERO : position.getBigDecimal("uplRatio");
                // A close is skipped while unrealized profit is below the strategy's stopProfit.
                // For example, stopProfit 5 and upl 3.2 cancels the close, and the reason is
                // logged.
                if (upl.compareTo(strategy.getStopProfit()) < 0) {
                    redisUtils.del(placeOrderKey);
                    this.logsService.insertLogs(strategy.getSymbol() + " 收益为负取消下单:收益=" + upl + " 收益率=" + uplRatio,
                            strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    return BigDecimal.ZERO;
                }
                // Closes that pass the floor are still written to UserErrors as a record of the
                // upl and ratio at close time.
                this.userErrorsService.save(UserErrors.builder().userId(strategy.getUserId())
                        .text("平仓: - 交易所 " + strategy.getBourseId() + " - 交易对 " + strategy.getSymbol() + " - 收益=" + upl + " 收益率=" + uplRatio)
                        .build());
            }
            TradeAPIServiceImpl tradeService = new TradeAPIServiceImpl(configuration);
            JSONObject order;
            try {
                // Only the first entry of the response data is read. Any exception, including a
                // missing entry, is saved as a user error and releases the lock.
                order = tradeService.placeOrder(request).getJSONArray("data").getJSONObject(0);
            } catch (Exception e) {
                e.printStackTrace();
                this.userErrorsService.save(UserErrors.builder().userId(strategy.getUserId())
                        .text("下单异常: - 交易所 " + strategy.getBourseId() + " - 交易对 " + strategy.getSymbol() + " - 异常信息: " + e.getMessage())
                        .build());
                redisUtils.del(placeOrderKey);
                return BigDecimal.ZERO;
            }
            logsService.insertLogs(request.getInstId() + " 下单:side:" + request.getSide() + " switch:" + switched + " posSide:" + request.getPosSide() + " ",
                    strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());

            //查询该订单最终状态
            return getOrderDetail(strategy, order, tradeService, configuration, type, switched, request);
        } catch (Exception ex) {
            // Any unexpected exception in the whole flow ends here. The lock is released and the
            // method returns zero, which callers treat the same as not filled.
            ex.printStackTrace();
            redisUtils.del(placeOrderKey);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 查询订单直到成交(撤单则释放下单锁)，再写入记录
     */
    private BigDecimal getOrderDetail(PositionrbtStragy strategy, JSONObject order, TradeAPIServiceImpl tradeService,
                                      APIConfiguration configuration, Integer type, String switched, PlaceOrder request) {
        // The order is re-queried with no pause between calls until its state is filled. A
        // canceled state releases the lock and returns zero.
        JSONObject detail;
        do {
            // Only the ordId of the first response entry is used to track the order.
            detail = tradeService.getOrderDetails(request.getInstId(), order.getString("ordId"), null).getJSONArray("data").getJSONObject(0);
            if ("canceled".equals(detail.getString("state"))) {
                redisUtils.del("contract_place_order_key:" + strategy.getTakeId() + strategy.getUserId() + strategy.getSymbol());
                return BigDecimal.ZERO;
            }
        } while (!"filled".equals(detail.getString("state")));
        //写入订单记录
        BigDecimal profit = insertRecords(strategy, detail, type, configuration, switched, request);
        // An open returns its filled size.
        return switched.equals("close") ? profit : detail.getBigDecimal("accFillSz");
    }

    /**
     * 写入订单记录，更新仓位，扣除手续费及平台分成，跟单
     */
    private BigDecimal insertRecords(PositionrbtStragy strategy, JSONObject order, Integer type,
                                     APIConfiguration configuration, String switched, PlaceOrder request) {
        // The four price keys are per strategy and direction. Only the pair for this strategy's
        // direction is deleted after the fill.
        String bigPriceKey = "contract_market_big_price:" + strategy.getTakeId() + strategy.getUserId() + strategy.getSymbol();
        String smallPriceKey = "contract_market_small_price:" + strategy.getTakeId() + strategy.getUserId() + strategy.getSymbol();
        String emptyBigPriceKey = "market_empty_big_price:" + strategy.getTakeId() + strategy.getUserId() + strategy.getSymbol();
        String emptySmallPriceKey = "market_empty_small_price:" + strategy.getTakeId() + strategy.getUserId() + strategy.getSymbol();
        String placeOrderKey = "contract_place_order_key:" + strategy.getTakeId() + strategy.getUserId() + strategy.getSymbol();

        //获取该策略的非平仓仓位
        LambdaQueryWrapper<PositionrbtTake> lambdaTake = QueryLambda.getLambda();
        // Selects the single open (state 0) take of this strategy in its direction; the fill
        // updates that row.
        lambdaTake.eq(PositionrbtTake::getStragyId, strategy.getId())
                .eq(PositionrbtTake::getDirection, strategy.getDirection())
                .eq(PositionrbtTake::getState, 0);
        // The rest of the method uses positionTake without a null check, so an open take must
        // already exist.
        PositionrbtTake positionTake = positionrbtTakeService.getOne(lambdaTake);

        // getOne(null) takes the one SysConfig row that supplies buy/sell fee rates and the
        // platform profit share.
        SysConfig config = configService.getOne(null);
        Integer isFirstOrder = 0;
        //补仓次数
        Integer replenishmentTimes = 0;
        //委托均价
        BigDecimal limitPrice = order.getBigDecimal("avgPx");
        //成交张数
        BigDecimal quantity = order.getBigDecimal("accFillSz");
        //合约面值
        BigDecimal ctVal = getCtVal(configuration, request.getInstId());
        //成交金额 = 均价 * 张数 * 面值
        BigDecimal orderPrice = limitPrice.multiply(quantity).multiply(ctVal);
        // The leverage is copied from the strategy, not from the exchange, into both the take and
        // the record.
        Integer lever = strategy.getLeveRate();
        BigDecimal profit;
        BigDecimal deductPrice;
        // On an open, the take's size, margin, profit and liquidation price are refreshed from the
        // exchange's current cross position, not computed from this fill.
        if (switched.equals("open")) {
            // This is a second position request after the fill, so the figures include this order.
            JSONObject position = getCrossPosition(configuration, request);
            BigDecimal lastPrice = position.getBigDecimal("markPx");
            BigDecimal imr = position.getBigDecimal("imr");
            BigDecimal upl = position.getBigDecimal("upl");
            BigDecimal uplRatio = position.getBigDecimal("uplRatio");
            BigDecimal liqPx = position.getBigDecimal("liqPx");
            BigDecimal pos = position.getBigDecimal("pos");
            BigDecimal avgPrice = position.getBigDecimal("avgPx");
            // Missing exchange fields fall back: margin, profit and liquidation price become zero,
            // and the mark price and average price become this fill's avgPx.
            imr = ObjectUtils.isEmpty(imr) ? BigDecimal.ZERO : imr.setScale(8, BigDecimal.ROUND_DOWN).abs();
            lastPrice = ObjectUtils.isEmpty(lastPrice) ? limitPrice : lastPrice.setScale(8, BigDecimal.ROUND_DOWN);
            avgPrice = ObjectUtils.isEmpty(avgPrice) ? limitPrice : avgPrice.setScale(8, BigDecimal.ROUND_DOWN);
            upl = ObjectUtils.isEmpty(upl) ? BigDecimal.ZERO : upl.setScale(8, BigDecimal.ROUND_DOWN);
            uplRatio = ObjectUtils.isEmpty(uplRatio) ? BigDecimal.ZERO : uplRatio.setScale(4, BigDecimal.ROUND_DOWN);
            liqPx = ObjectUtils.isEmpty(liqPx) ? BigDecimal.ZERO : liqPx.setScale(8, BigDecimal.ROUND_DOWN);
            pos = ObjectUtils.isEmpty(pos) ? BigDecimal.ZERO : pos.abs();
            profit = BigDecimal.ZERO;
            // Example: avgPx 30000 × accFillSz 2 × ctVal 0.01 gives an orderPrice of 600. With
            // buyDeduct 0.001, the fee is 0.6.
            deductPrice = orderPrice.multiply(config.getBuyDeduct()); //买入手续费
            // A first order marks the strategy as started through isFirst = 1 and resets the
            // take's running price sum to zero before this fill is added.
            if (type == 0) {
                logsService.insertLogs(strategy.getSymbol() + " 首单买进成功 - 成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                isFirstOrder = 1; //首单为1
                strategy.setIsFirst(isFirstOrder);
                positionrbtTakeService.updateByStragyId(strategy);
                // AvgPrice is a running sum of fill prices, not an average. The exchange's true
                // average is stored separately in takeAvgPrice.
                positionTake.setAvgPrice(BigDecimal.ZERO);
                positionTake.setOpenPrice(limitPrice);
            }
            if (type == 1) {
                logsService.insertLogs(strategy.getSymbol() + " 加仓买进成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                // The count is the open take's: a follower's strategy is read without the take join.
                strategy.setBuyInNum(positionTake.getBuyInNum());
                // replenishmentTimes stays 0 unless type is 1. For an add, it is the take's
                // previous count plus one; for example, 2 becomes 3.
                replenishmentTimes = strategy.getBuyInNum() + 1;
                // Reaching 7 adds or the strategy's num is only logged here, and the order has
                // already been placed.
                if (strategy.getBuyInNum() == 7 || strategy.getBuyInNum().equals(strategy.getNum())) {
                    logsService.insertLogs(strategy.getSymbol() + " 补仓次数达到上限", strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }
            }
            if (type == 2) {
                logsService.insertLogs(strategy.getSymbol() + " 手动加仓买进成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
            }
            // Guards the addition below for a take whose sum was never set.
            if (ObjectUtils.isEmpty(positionTake.getAvgPrice())) {
                positionTake.setAvgPrice(BigDecimal.ZERO);
            }
            positionTake.setTakeNum(pos);
            positionTake.setTakeAmount(imr);
            positionTake.setBuyInNum(replenishmentTimes);
            // Example: after a first fill at 100 and an add at 90, the sum is 0 + 100 + 90 = 190.
            positionTake.setAvgPrice(positionTake.getAvgPrice().add(limitPrice));
            positionTake.setLastPrice(lastPrice);
            positionTake.setProfit(upl);
            positionTake.setProfitRate(uplRatio);
            positionTake.setLiqPx(liqPx);
            positionTake.setLeveRate(lever);
            positionTake.setTakeAvgPrice(avgPrice);
            positionTake.setOrderType("buy");
        } else {
            //pnl=(卖价-持仓均价)*量, 做空取反
            profit = limitPrice.subtract(positionTake.getTakeAvgPrice()).multiply(quantity.multiply(ctVal));
            // Realized PnL is computed from the exchange average of the take. Example: average
            // 100, close at 110, 2 contracts of face value 10 gives (110 − 100) × 20 = 200, or
            // −200 when the take's direction is 1 (short).
            profit = positionTake.getDirection() == 1 ? profit.negate() : profit;
            deductPrice = orderPrice.multiply(config.getSellDeduct()); //卖出手续费
            // After any close, the strategy waits for a new first order again, because isFirst is
            // set to 0.
            if (type == 1) {
                logsService.insertLogs(strategy.getSymbol() + " 卖出成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());
                strategy.setIsFirst(0);
                positionrbtTakeService.updateByStragyId(strategy);
            }
            if (type == 2) {
                logsService.insertLogs(strategy.getSymbol() + " 手动卖出成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());
                strategy.setEnabled(0);//手动平仓- 策略置为 0
                strategy.setIsFirst(0);
                positionrbtTakeService.updateByStragyId(strategy);
            }
            //策略类型为1时平仓后停用策略
            if (strategy.getType() == 1) {
                // A one-shot strategy (type 1) is disabled after closing. Repeating strategies
                // (type 0) get a fresh take further down instead.
                strategy.setEnabled(0);
                positionrbtTakeService.updateByStragyId(strategy);
            }
            // Setting state true closes this take, so later lookups for state 0 no longer find it.
            positionTake.setState(true);
            positionTake.setOrderType("sell");
            positionTake.setClosePrice(limitPrice);
        }

        String typePlace = "";
        // Direction 0 is long and 1 is short. Any other value leaves the record type empty and
        // deletes no price keys.
        if (strategy.getDirection() == 0) {
            typePlace = "long";
            redisUtils.del(bigPriceKey, smallPriceKey);
        } else if (strategy.getDirection() == 1) {
            typePlace = "short";
            redisUtils.del(emptyBigPriceKey, emptySmallPriceKey);
        }
        // orderId is parsed back from the clOrdId that placeOrderPosition generated, and
        // takeOrderId keeps the exchange's ordId.
        PositionrbtRecord record = PositionrbtRecord.builder().stragyId(strategy.getId())
                .instrumentId(strategy.getSymbol())
                .orderId(order.getLong("clOrdId"))
                .price(limitPrice)
                .orderQty(quantity)
                .fee(deductPrice)
                .orderType(request.getOrdType())
                .state(order.getString("state"))
                .leveRate(lever + "")
                .profit(profit)
                .type(typePlace)
                .orderSide(request.getSide())
                .buyInNum(replenishmentTimes)
                .takeId(positionTake.getId())
                .isFirst(isFirstOrder)
                .entrustNum(new BigDecimal(request.getSz()))
                .takeOrderId(order.getString("ordId"))
                .switched(switched)
                .build();
        // The record is saved before the lock is released, so the spacing check in
        // placeOrderPosition sees it on the next attempt.
        positionrbtRecordService.save(record);

        redisUtils.del(placeOrderKey);

        // The take is written after the record. On close, a new take is then created only for a
        // repeating strategy (type 0).
        positionrbtTakeService.updateById(positionTake);
        if (switched.equals("close")) {//平仓,策略是重复下单,创建新的仓位
            if (strategy.getType() == 0) {
                positionrbtTakeService.createTake(strategy.getId());
            }
        }

        //更新资金
        try {
            // Re-reads the record just saved; its creation time is the key used to detect a flow
            // that was already written.
            LambdaQueryWrapper<PositionrbtRecord> lambda = QueryLambda.getLambda();
            lambda.eq(PositionrbtRecord::getStragyId, strategy.getId()).eq(PositionrbtRecord::getTakeId, positionTake.getId())
                    .orderByDesc(PositionrbtRecord::getCreateTime).last("limit 1");
            PositionrbtRecord records = positionrbtRecordService.getOne(lambda);

            LambdaQueryWrapper<UserAssetFlow> lambdaFl = QueryLambda.getLambda();
            // A UserAssetFlow with the same user, creation time and take means this fill was
            // already charged, so fees and copying are skipped.
            lambdaFl.eq(UserAssetFlow::getUserId, strategy.getUserId())
                    .eq(UserAssetFlow::getCreateTime, records.getCreateTime()).eq(UserAssetFlow::getTakeId, records.getTakeId())
                    .orderByDesc(UserAssetFlow::getCreateTime).last("limit 1");
            //已有资产流水则不重复记录
            if (flowService.getOne(lambdaFl) != null) {
                // Follower copying in doPosition runs only when the fee is charged, so a duplicate
                // call neither charges nor mirrors twice.
                return profit;
            }
            // A record for which getSecond gives more than 10 is also left uncharged and
            // unmirrored.
            Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
            if (second > 10) {
                return profit;
            }
            // The request side decides which fee text is used, and the take id links the flow to
            // this position.
            updateAsset(strategy, request.getSide(), type, deductPrice, profit, config, positionTake.getId());

            // Followers are copied only after the leader's balance has been updated. A failure
            // inside copying lands in the catch below.
            doPosition(request, strategy, limitPrice, switched, type, quantity, orderPrice, ctVal);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures in fee charging or copying do not undo the saved record or take; they are
            // only logged as a user error.
            this.userErrorsService.save(UserErrors.builder().userId(strategy.getUserId())
                    .text("写入资产变动流水异常: " + " - 交易对 " + strategy.getSymbol())
                    .build());
            redisUtils.del(placeOrderKey);
        }
        return profit;
    }

    /**
     * 下单后资产修改: 扣除手续费, 卖出盈利时扣除平台分成
     */
    private void updateAsset(PositionrbtStragy strategy, String side, Integer type, BigDecimal deductPrice, BigDecimal profit, SysConfig config, Long tkId) {
        // The lock key is the bare user id, shared by every strategy of that user, so two fills
        // for one user are applied one after another.
        String redisKey = strategy.getUserId() + "";
        // While another update holds the key, the method sleeps one second and calls itself again,
        // blocking the caller until the key is free or expires.
        if (StringUtils.isNotEmpty(redisUtils.get(redisKey))) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // After an interrupt, the flag is restored and the retry still proceeds.
            updateAsset(strategy, side, type, deductPrice, profit, config, tkId);
            return;
        }
        // The key is set with expiry argument 5, so a crashed holder cannot block the user
        // forever.
        redisUtils.set(redisKey, "true", 5L);

        // The asset is read after the lock is taken, so the before and after balances reflect
        // earlier updates.
        UserAsset asset = this.assetService.getById(strategy.getUserId());
        BigDecimal before = asset.getUsdt();
        //扣除手续费
        asset.setUsdt(asset.getUsdt().subtract(deductPrice));
        BigDecimal after = asset.getUsdt();

        UserAssetFlow flow = new UserAssetFlow();
        flow.setUserId(strategy.getUserId());
        flow.setAmount(deductPrice);
        // For side "buy", type indexes the three open descriptions (0 first order, 1 robot add, 2
        // manual add). Any other side counts as a sell, described as manual for type 2 and robot
        // otherwise.
        flow.setDescribe(strategy.getSymbol() + ("buy".equals(side) ? new String[]{" 首单买进扣除手续费", " 机器人加仓扣除手续费", " 手动加仓扣除手续费"}[type]
                : type == 2 ? " 手动卖出扣除手续费" : " 机器人卖出扣除手续费"));
        flow.setFlowTypeId(AssetFlowEnum.PLATFORM.getType());
        flow.setIsAccount(false);
        flow.setStat(true);
        flow.setBefore(before);
        flow.setAfter(after);
        flow.setTakeId(tkId);
        flowService.save(flow);

        // Only a positive realized profit is shared. Opens pass zero, and losses pay nothing.
        if (profit.compareTo(BigDecimal.ZERO) == 1) {
            //扣除盈利比例
            profit = profit.multiply(config.getProfitAllot());//利润*平台分成比例
            // Example: profit 200 with profitAllot 0.2 deducts 40. The second flow's before value
            // is the balance after the fee.
            asset.setUsdt(asset.getUsdt().subtract(profit));
            flowService.insertFlow(strategy.getUserId(), profit, "平台收益扣除", AssetFlowEnum.PLATFORM.getType(), false, true, after, asset.getUsdt());
        }
        // The fee and the share are saved in one update. The key is released only on success,
        // otherwise it waits out its expiry.
        this.assetService.updateById(asset);
        redisUtils.del(redisKey);
    }

    /**
     * 跟单: 将带单人的订单同步给该策略的每个跟单人
     */
    private void doPosition(PlaceOrder request, PositionrbtStragy stragy, BigDecimal limitPrice, String switched, Integer type,
                            BigDecimal quantity, BigDecimal orderPrice, BigDecimal ctVal) {
        // The leader's decline steps are loaded once and copied only into follower strategies that
        // are newly created.
        LambdaQueryWrapper<PositionrbtDecline> declinLamd = QueryLambda.getLambda();
        declinLamd.eq(PositionrbtDecline::getStragyId, stragy.getId());
        List<PositionrbtDecline> declines = positionrbtDeclineService.list(declinLamd);
        //下单数量
        String sz = request.getSz();
        //查询带单人是否开启带单
        LambdaQueryWrapper<Documentary> lambdaDo = new LambdaQueryWrapper<>();
        // Copying stops unless the leader has at least one Documentary row with state 1 as parent.
        lambdaDo.eq(Documentary::getParentUserId, stragy.getUserId());
        lambdaDo.eq(Documentary::getState, 1);
        if (ObjectUtils.isEmpty(documentaryService.list(lambdaDo))) {
            return;
        }
        //查询该策略的跟单关系
        LambdaQueryWrapper<UserDocumentary> lambdaDoc = new LambdaQueryWrapper<>();
        lambdaDoc.eq(UserDocumentary::getParentUserId, stragy.getUserId()).eq(UserDocumentary::getStragyId, stragy.getId());
        // Followers are the UserDocumentary rows linking this leader and this exact strategy.
        List<UserDocumentary> list = userDocumentaryService.list(lambdaDoc);
        // The same request object is reused for every follower, and its size and posSide are
        // overwritten each time. sz keeps the leader's original size.
        list.forEach(relation -> {
            try {
                //校验apikey有关信息
                CurrencyMandate mandate = tradingOnService.getMandate(Long.valueOf(relation.getChildUserId()), stragy.getBourseId());
                // A follower with no mandate or a failed key check is skipped with a log entry on
                // that follower's account.
                if (ObjectUtils.isEmpty(mandate)) {
                    this.logsService.insertLogs(stragy.getSymbol() + " apikey已被删除，跟单失败", Long.valueOf(relation.getChildUserId()), LogEnum.ERROR.getType(), stragy.getBourseId());
                    return;
                }
                // An empty passphrase is replaced by "" before checkApikey is called.
                if (ObjectUtils.isEmpty(mandate.getPassphrase())) {
                    mandate.setPassphrase("");
                }
                if (!currencyMandateService.checkApikey(mandate.getApikey(), mandate.getSecretkey(), mandate.getCurrencyId(), mandate.getPassphrase())) {
                    this.logsService.insertLogs(stragy.getSymbol() + " apikey校验失效，跟单失败", Long.valueOf(relation.getChildUserId()), LogEnum.ERROR.getType(), stragy.getBourseId());
                    return;
                }
                // The follower must also have an active Documentary row for this leader and this
                // symbol, otherwise the follower is skipped silently.
                LambdaQueryWrapper<Documentary> lambdDoc = new LambdaQueryWrapper<>();
                lambdDoc.eq(Documentary::getParentUserId, stragy.getUserId())
                        .eq(Documentary::getChildUserId, relation.getChildUserId())
                        .eq(Documentary::getCoinType, stragy.getSymbol())
                        .eq(Documentary::getState, 1);
                Documentary userDoc = documentaryService.getOne(lambdDoc);
                if (ObjectUtils.isEmpty(userDoc)) {
                    return;
                }
                //将新跟单信息给子账户
                LambdaQueryWrapper<PositionrbtStragy> stragyLamd = QueryLambda.getLambda();
                // A follower's copy of the strategy is matched by user, trandonId and bourse. When
                // found, it is overwritten with the leader's settings and kept disabled (enabled
                // 0).
                stragyLamd.eq(PositionrbtStragy::getUserId, relation.getChildUserId()).eq(PositionrbtStragy::getTrandonId, stragy.getTrandonId())
                        .eq(PositionrbtStragy::getBourseId, stragy.getBourseId());
                PositionrbtStragy stragyL = positionrbtStragyMapper.selectOne(stragyLamd);
                if (!ObjectUtils.isEmpty(stragyL)) {
                    stragyL.setProfitCallback(stragy.getProfitCallback());
                    stragyL.setSymbol(stragy.getSymbol());
                    stragyL.setDirection(stragy.getDirection());
                    stragyL.setStopProfit(stragy.getStopProfit());
                    stragyL.setStopLessRate(stragy.getStopLessRate());
                    stragyL.setCreateType(stragy.getCreateType());
                    stragyL.setEnabled(0);
                    stragyL.setFirstOrder(stragy.getFirstOrder());
                    stragyL.setLeveRate(stragy.getLeveRate());
                    stragyL.setNum(stragy.getNum());
                    stragyL.setIsDouble(stragy.getIsDouble());
                    stragyL.setIsScale(stragy.getIsScale());
                    stragyL.setType(stragy.getType());
                    positionrbtStragyMapper.updateById(stragyL);
                    // The leader's decline object is attached to the follower copy in memory only,
                    // and its stragyId is re-pointed.
                    PositionrbtDecline decline = stragy.getDecline();
                    if (!ObjectUtils.isEmpty(decline)) {
                        decline.setStragyId(stragyL.getId());
                        stragyL.setDecline(decline);
                    }
                } else {
                    // A new follower copy is created disabled, and the leader's stored decline
                    // steps are saved under the new strategy id.
                    stragyL = PositionrbtStragy.builder().direction(stragy.getDirection())
                            .stopProfit(stragy.getStopProfit())
                            .stopLessRate(stragy.getStopLessRate())
                            .profitCallback(stragy.getProfitCallback())
                            .enabled(0)
                            .createType(stragy.getCreateType())
                            .type(stragy.getType())
                            .symbol(stragy.getSymbol())
                            .decline(stragy.getDecline())
                            .firstOrder(stragy.getFirstOrder())
                            .leveRate(stragy.getLeveRate())
                            .num(stragy.getNum())
                            .isDouble(stragy.getIsDouble())
                            .isScale(stragy.getIsScale())
                            .bourseId(stragy.getBourseId())
                            .trandonId(stragy.getTrandonId())
                            .userId(Long.valueOf(relation.getChildUserId()))
                            .build();
                    positionrbtStragyMapper.insert(stragyL);
                    for (PositionrbtDecline oldDecline : declines) {
                        positionrbtDeclineService.save(PositionrbtDecline.builder().rate(oldDecline.getRate())
                                .multiple(oldDecline.getMultiple())
                                .num(oldDecline.getNum())
                                .stragyId(stragyL.getId())
                                .backRate(oldDecline.getBackRate()).build());
                    }
                    PositionrbtDecline decline = stragy.getDecline();
                    if (!ObjectUtils.isEmpty(decline)) {
                        decline.setStragyId(stragyL.getId());
                        stragyL.setDecline(decline);
                    }
                }
                // A Documentary row without a type still creates or updates the follower copy, but
                // places no order.
                if (ObjectUtils.isEmpty(userDoc.getType())) {
                    return;
                }
                // flag turns false when the follower's daily or total copied amount is already
                // over its limit. These limits are checked only on opens.
                boolean flag = true;
                // On an open, the follower's size follows the Documentary type. Any other type
                // leaves the size the request already holds.
                if (switched.equals("open")) {
                    if (userDoc.getType() == 0) {
                        // Type 0 copies the leader's filled size only when the leader's order
                        // amount is below documentPrice. For example, 600 < 1000 copies "2",
                        // otherwise the size is "0".
                        request.setSz(orderPrice.compareTo(userDoc.getDocumentPrice()) < 0 ? quantity + "" : "0");
                    } else if (userDoc.getType() == 1) {
                        //下单数量 = 父单数量*单位基准
                        BigDecimal orderAmount = new BigDecimal(sz);
                        // Type 1 scales the leader's requested size. Example: sz 3 × unitBenchmark
                        // 0.5 = 1.5 contracts, and 1.5 × 0.01 × 30000 = 450 must be below
                        // onedayPrice.
                        BigDecimal placeNum = orderAmount.multiply(userDoc.getUnitBenchmark());
                        request.setSz(placeNum.multiply(ctVal).multiply(limitPrice).compareTo(userDoc.getOnedayPrice()) < 0 ? placeNum + "" : "0");
                    }
                    // A null onedayPrice skips the daily check, and a null or zero maxPrice skips
                    // the total check.
                    if (!ObjectUtils.isEmpty(userDoc.getOnedayPrice()) && relation.getTodayAmout().compareTo(userDoc.getOnedayPrice()) > 0) {
                        flag = false;
                    }
                    if (!ObjectUtils.isEmpty(userDoc.getMaxPrice()) && userDoc.getMaxPrice().compareTo(BigDecimal.ZERO) != 0
                            && relation.getTotalAmount().compareTo(userDoc.getMaxPrice()) > 0) {
                        flag = false;
                    }
                }
                // This check uses the leader's original size, not the follower's computed size.
                if (!flag || new BigDecimal(sz).compareTo(BigDecimal.ZERO) <= 0) {
                    return;
                }
                //子策略无仓位时创建仓位
                List<PositionrbtTake> byStragyId = positionrbtTakeService.getByStragyId(stragyL.getId());
                // A take is created when the follower copy has none. For createType 2, a take is
                // also created while fewer than two exist.
                if (CollectionUtils.isEmpty(byStragyId) || (stragyL.getCreateType() == 2 && byStragyId.size() < 2)) {
                    positionrbtTakeService.createTake(stragyL.getId());
                }
                if (switched.equals("close")) {
                    //跟单人按自己的持仓平仓
                    LambdaQueryWrapper<PositionrbtTake> takeLamd = QueryLambda.getLambda();
                    // On a close, a follower sells its own open take size in the leader's
                    // direction, or "0" when the follower has none.
                    takeLamd.eq(PositionrbtTake::getStragyId, stragyL.getId()).eq(PositionrbtTake::getDirection, stragy.getDirection()).eq(PositionrbtTake::getState, 0);
                    PositionrbtTake take = positionrbtTakeService.getOne(takeLamd);
                    request.setSz(ObjectUtils.isEmpty(take) ? "0" : take.getTakeNum() + "");
                }
                // posSide is always set from the leader's direction, so the follower's order and
                // position lookups use the same side.
                request.setPosSide(stragy.getDirection() == 0 ? "long" : "short");
                BigDecimal profit = BigDecimal.ZERO;
                // A size of "0" means a limit rejected the order or there is nothing to close; it
                // is logged on the follower and no order is sent.
                if (request.getSz().equals("0")) {
                    logsService.insertLogs(stragyL.getSymbol() + " 单日单笔本金小于下单金额，下单失败", stragyL.getUserId(), LogEnum.ERROR.getType(), stragyL.getBourseId());
                } else {
                    // The recursive call runs the follower through spacing, balance, fill polling,
                    // records, fees and their own followers. It returns realized profit on close
                    // or the filled size on open.
                    profit = placeOrderPosition(stragyL, request, type, switched);
                }
                //成交金额: 委托数量*面值*委托均价
                BigDecimal tradedAmount = new BigDecimal(request.getSz()).multiply(ctVal).multiply(limitPrice).setScale(8, BigDecimal.ROUND_DOWN);
                // Only the fields set below change on the relation row, keyed by its id.
                UserDocumentary build = UserDocumentary.builder().childUserId(relation.getChildUserId().toString()).parentUserId(stragy.getUserId().toString()).id(relation.getId()).build();
                if (switched.equals("close")) {
                    // A close with zero profit (no fill, or exactly zero) updates nothing. A loss
                    // updates the row without adding profit.
                    if (profit.compareTo(BigDecimal.ZERO) == 0) {
                        return;
                    }
                    //平仓后收益计算
                    if (profit.compareTo(BigDecimal.ZERO) > 0) {
                        // Only positive profit is shared with the leader and added to the
                        // relation's running profit.
                        planProfit(Long.valueOf(relation.getChildUserId()), stragy.getUserId(), profit);
                        build.setProfit(profit.add(relation.getProfit()));
                    }
                } else {
                    //开仓未成交不计额度
                    if (profit.compareTo(BigDecimal.ZERO) == 0) {
                        return;
                    }
                    // On open, the returned filled size only gates the update. The amount added
                    // uses the requested size × ctVal × leader fill price, truncated to 8
                    // decimals.
                    build.setTodayAmout(tradedAmount.add(relation.getTodayAmout()));
                    build.setTotalAmount(tradedAmount.add(relation.getTotalAmount()));
                }
                // Only NumberFormatException is caught for each follower. Any other exception
                // leaves forEach and stops the remaining followers.
                userDocumentaryService.updateById(build);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 跟单收益分成: 子账户扣除, 带单人增加
     */
    private void planProfit(Long childId, Long parentId, BigDecimal profit) {
        //跟单收益分成
        BigDecimal share = profit.multiply(configService.list().get(0).getIncomeWithOrder());
        // Example: profit 200 with incomeWithOrder 0.1 moves 20 from the follower to the leader,
        // each recorded as a flow of type 12.
        UserAsset assetChild = this.assetService.getById(childId);
        if (!ObjectUtils.isEmpty(assetChild)) {
            BigDecimal childBefore = assetChild.getUsdt();
            assetChild.setUsdt(childBefore.subtract(share));
            this.assetService.updateById(assetChild);
            // The two sides are independent: a missing follower or leader asset skips only that
            // side's update.
            this.flowService.insertFlow(childId, share, "合约跟单收益扣除:" + share, 12, false, true, childBefore, assetChild.getUsdt());
        }
        UserAsset assetParent = this.assetService.getById(parentId);
        if (!ObjectUtils.isEmpty(assetParent)) {
            BigDecimal parentBefore = assetParent.getUsdt();
            assetParent.setUsdt(parentBefore.add(share));
            this.assetService.updateById(assetParent);
            this.flowService.insertFlow(parentId, share, "合约带单收益:" + share, 12, true, true, parentBefore, assetParent.getUsdt());
        }
    }

    /**
     * 该合约全仓、该方向(posSide)的仓位，没有则为空
     */
    private JSONObject getCrossPosition(APIConfiguration configuration, PlaceOrder request) {
        // Starts as an empty object, so callers get null fields rather than an error when nothing
        // matches.
        JSONObject found = new JSONObject();
        // Queries only SWAP positions for this instrument, with no position id filter.
        JSONArray positions = new AccountAPIServiceImpl(configuration).getPositions("SWAP", request.getInstId(), null).getJSONArray("data");
        for (int i = 0; i < positions.size(); i++) {
            JSONObject position = positions.getJSONObject(i);
            // Keeps the last cross-margin entry whose posSide equals the request's. Isolated
            // positions and the other side are ignored.
            if ("cross".equals(position.getString("mgnMode")) && request.getPosSide().equals(position.getString("posSide"))) {
                found = position;
            }
        }
        return found;
    }

    /**
     * 合约面值(每张合约的币数量)
     */
    private BigDecimal getCtVal(APIConfiguration configuration, String instId) {
        // Each call fetches the full SWAP instrument list and scans it. A placed order triggers
        // this at least twice: in placeOrderPosition on opens, and in insertRecords.
        JSONArray instruments = new PublicDataAPIServiceImpl(configuration).getInstruments("SWAP", null).getJSONArray("data");
        for (int i = 0; i < instruments.size(); i++) {
            // Instrument ids must match exactly. An unknown id returns null, which makes callers'
            // multiplications throw.
            if (instId.equals(instruments.getJSONObject(i).getString("instId"))) {
                return instruments.getJSONObject(i).getBigDecimal("ctVal");
            }
        }
        return null;
    }

    /**
     * 获得杠杆倍数: 参数依调用方为 (userId, instId, mgnMode, bourseId)
     */
    @Override
    public CommonResult<?> getLevelRate(Long userId, String instId, String mgnMode, Long bourseId) {
        // Leverage lookups also require a stored mandate for the user and bourse.
        CurrencyMandate mandate = tradingOnService.getMandate(userId, bourseId);
        if (ObjectUtils.isEmpty(mandate)) {
            return CommonResult.error("apikey已被删除");
        }
        // Bourse 3 uses the SWAP account client and returns the lever string of the first data
        // entry for this instrument and margin mode.
        if (bourseId == 3) {
            APIConfiguration configuration = new APIConfiguration(mandate.getApikey(), mandate.getSecretkey(), mandate.getPassphrase(), "www.okex.com");
            return CommonResult.success(new AccountAPIServiceImpl(configuration).getLeverage(instId, mgnMode).getJSONArray("data").getJSONObject(0).getString("lever"));
        }
        // Bourse 2 uses the other exchange client: dashes are removed from the instrument id (e.g.
        // "BTC-USDT" becomes "BTCUSDT"), and the leverage of the first position-risk entry is
        // returned.
        if (bourseId == 2) {
            SyncRequestClient client = SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(), new RequestOptions());
            return CommonResult.success(client.getPositionRisk(instId.replace("-", ""), null).get(0).getLeverage());
        }
        // Any bourse other than 2 or 3 gets an error result.
        return CommonResult.error("该交易所不存在");
    }

    /**
     * 切换杠杆倍数: 参数依调用方为 (userId, instId, mgnMode, lever, bourseId)
     */
    @Override
    public CommonResult<?> updateLevelRate(Long userId, String instId, String mgnMode, Integer lever, Long bourseId) {
        // Changing leverage also requires the stored mandate for the user and bourse.
        CurrencyMandate mandate = tradingOnService.getMandate(userId, bourseId);
        if (ObjectUtils.isEmpty(mandate)) {
            return CommonResult.error("apikey已被删除");
        }
        // For bourse 3, lever is sent as a string with the instrument and margin mode, and the raw
        // data array of the response is returned.
        if (bourseId == 3) {
            APIConfiguration configuration = new APIConfiguration(mandate.getApikey(), mandate.getSecretkey(), mandate.getPassphrase(), "www.okex.com");
            SetLeverage setLeverage = new SetLeverage();
            setLeverage.setLever(lever + "");
            setLeverage.setInstId(instId);
            setLeverage.setMgnMode(mgnMode);
            return CommonResult.success(new AccountAPIServiceImpl(configuration).setLeverage(setLeverage).getJSONArray("data"));
        }
        if (bourseId == 2) {
            // For bourse 2, mgnMode is not used. The requested lever is echoed back rather than
            // read from the response.
            SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(), new RequestOptions()).changeInitialLeverage(instId.replace("-", ""), lever);
            return CommonResult.success(lever);
        }
        return CommonResult.error("该交易所不存在");
    }
}

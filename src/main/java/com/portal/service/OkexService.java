/*
 * Places spot orders on an exchange for a user's trading strategy and books the outcome in local
 * tables. placeOrder builds an exchange client from the user's stored mandate, checks the USDT
 * balance and a ten-second buy interval, and places the order. getOrderDetail then reads back the
 * filled order. insertRecords turns that fill into a transaction record and an updated position,
 * and updateAsset charges the fee and any platform profit share to the user's USDT balance. A
 * Redis key per pair, user and exchange is freed after a record is saved, on the balance and
 * interval returns, and on an exception. A second per-user key serialises balance changes.
 */
package com.portal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.enums.AssetFlowEnum;
import com.common.enums.LogEnum;
import com.common.utils.DateUtils;
import com.common.utils.RedisUtils;
import com.core.mapper.UserTradingOnMapper;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.trade.impl.TradeAPIServiceImpl;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.SysConfig;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserAsset;
import com.core.pojo.UserErrors;
import com.core.pojo.UserTradingOn;
import com.core.pojo.UserTransactionRecords;
import com.core.query.QueryLambda;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OkexService {


    private Logger log = LoggerFactory.getLogger(OkexService.class);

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
     * Used directly to switch a strategy off by id through updateEnable, apart from the service
     * layer used for reads and full updates.
     */
    @Autowired
    private UserTradingOnMapper userTradingOnMapper;

    @Autowired
    private SysConfigService configService;

    @Autowired
    private UserAssetFlowService flowService;

    @Autowired
    private UserErrorsService userErrorsService;


    /**
     * Places an order on the exchange with the user's mandate keys, then records the fill and the
     * fee. The type argument is 0 for a first order, 1 for a robot order and 2 for a manual one.
     * On an exception the key is freed, the strategy disabled and a UserErrors row stored for the
     * user.
     */
    public void placeOrder(TradingOnStrategy strategy, PlaceOrder request, Integer type) {
        // The parts are joined with no separator. The key is deleted on the balance and interval
        // early returns, after the record is saved and on an exception, but not when the mandate
        // is missing.
        String placeOrderKey = "place_order_key:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
        // The mandate is read outside the try, so an exception from getMandate reaches the caller
        // without disabling the strategy or storing a UserErrors row.
        CurrencyMandate mandate = tradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
        try {
            if (mandate == null) {
                // 增加异常用户
                logsService.insertErrorLog(strategy.getUserId(), strategy.getTradingOn(), strategy.getBourseId());
                userTradingOnMapper.updateEnable(strategy.getId(), false);
                return;
            }
            // A new client is built on every call from the mandate's apikey, secretkey and
            // passphrase, so a changed mandate takes effect on the next order.
            APIConfiguration configuration = new APIConfiguration(mandate.getApikey(),
                    mandate.getSecretkey(), mandate.getPassphrase(), "www.oke.com");
            TradeAPIServiceImpl tradeService = new TradeAPIServiceImpl(configuration);

            // 购买逻辑需要，验证余额信息
            if ("buy".equals(request.getSide())) {
                BigDecimal usdt = assetService.getHuoBiUsdt(strategy.getBourseId(), strategy.getUserId(), "usdt");
                // The order is refused when the stored USDT is below the strategy's orderPrice or
                // the strategy's own usdt is negative. For example, a balance of 40 against an
                // orderPrice of 50 gives compareTo -1, logs the failure and disables the strategy.
                if (usdt.compareTo(strategy.getOrderPrice()) == -1 || strategy.getUsdt().compareTo(BigDecimal.ZERO) == -1) {
                    if (type == 0) {
                        logsService.insertLogs(strategy.getTradingOn() + " 首单买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }

                    if (type == 1) {
                        logsService.insertLogs(strategy.getTradingOn() + " 加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }

                    if (type == 2) {
                        logsService.insertLogs(strategy.getTradingOn() + " 手动加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }

                    userTradingOnMapper.updateEnable(strategy.getId(), false);
                    redisUtils.del(placeOrderKey);
                    return;
                }

                // 判断是否在十秒内有下过单
                LambdaQueryWrapper<UserTransactionRecords> lambda = QueryLambda.getLambda();
                // Finds the newest record of type 0 for this user, pair id and exchange, which is
                // the reference point for the interval check below.
                lambda.eq(UserTransactionRecords::getType, 0)
                        .eq(UserTransactionRecords::getUserId, strategy.getUserId())
                        .eq(UserTransactionRecords::getTradingOnId, strategy.getTradingOnId())
                        .eq(UserTransactionRecords::getBourseId, strategy.getBourseId())
                        .orderByDesc(UserTransactionRecords::getCreateTime).last("limit 1");
                UserTransactionRecords records = recordsService.getOne(lambda);
                if (records != null) {
                    // 判断下单间隔
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                    // A gap of 10 or less returns without placing and without disabling, so the
                    // strategy stays on and can try again on a later call.
                    if (second <= 10) {
                        // 10秒内不重复下单
                        redisUtils.del(placeOrderKey);
                        return;
                    }
                }

                // 打印日志
                if (type == 0) {
                    logsService.insertLogs(strategy.getTradingOn() + " 首单买进 - 金额:" + strategy.getOrderPrice(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }

                if (type == 1) {
                    logsService.insertLogs(strategy.getTradingOn() + " 加仓买进 - 金额:" + strategy.getOrderPrice(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }

                if (type == 2) {
                    logsService.insertLogs(strategy.getTradingOn() + " 手动加仓买进 - 金额:" + strategy.getOrderPrice(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }
            }

            // A failed request, an empty data array or a missing field all throw here and end in
            // the catch below.
            JSONObject jsonObject = tradeService.placeOrder(request);
            log.warn("下单成功 - {}", jsonObject);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Only the first element of data is used; its ordId and clOrdId identify the order for
            // the detail lookup.
            jsonObject = jsonArray.getJSONObject(0);
            getOrderDetail(strategy, jsonObject, tradeService, type);
        } catch (Exception e) {
            redisUtils.del(placeOrderKey);
            userTradingOnMapper.updateEnable(strategy.getId(), false);
            log.error("异常{},异常信息{}", e.getMessage(), e);
            userErrorsService.save(UserErrors.builder().userId(strategy.getUserId())
                    .text("机器人下单异常 - 交易所 " + strategy.getBourseId() + " - 交易对 "
                            + strategy.getTradingOn() + " - 异常信息 " + e.getMessage()).build());
        }
    }

    private void getOrderDetail(TradingOnStrategy strategy, JSONObject jsonObject, TradeAPIServiceImpl tradeService, Integer type) throws InterruptedException {
        // clOrdId is read from the placement reply, not from the detail reply, and becomes the
        // orderId of the saved record.
        String ordId = jsonObject.getString("ordId");
        Long clOrdId = jsonObject.getLong("clOrdId");
        // The details are fetched right after placing, so avgPx and accFillSz reflect the fill at
        // that moment. The exchange has accepted the order: a failed read is tried again a second
        // later, three times at most, before the failure goes to the caller's catch.
        for (int times = 0; ; times++) {
            try {
                // No client order id is passed, so the lookup uses the instrument and exchange
                // order id only.
                JSONObject orderDetails = tradeService.getOrderDetails(strategy.getInstId(), ordId, null);
                log.warn("下单成功，订单详情{}", orderDetails);
                JSONArray jsonArray = orderDetails.getJSONArray("data");
                jsonObject = jsonArray.getJSONObject(0);
                break;
            } catch (Exception e) {
                if (times == 3) throw e;
                Thread.sleep(1000);
            }
        }
        insertRecords(strategy, jsonObject, type, clOrdId);
    }

    /**
     * 记录交易下个人资产流失
     *
     * @param strategy
     * @param jsonObject
     * @param type       0 首单，1 机器人加仓/卖出，2 手动
     */
    private void insertRecords(TradingOnStrategy strategy, JSONObject jsonObject, Integer type, Long clOrdId) throws InterruptedException {

        // 下单 redis key
        String placeOrderKey = "place_order_key:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
        // The position row is loaded by the strategy's id and is written back whole after the
        // record is saved.
        UserTradingOn tradingOn = tradingOnService.getById(strategy.getId());
        // A single SysConfig row supplies the buy and sell fee rates and the profit share used
        // here and in updateAsset.
        SysConfig config = configService.getOne(null);
        Boolean isFirstOrder = false;
        Boolean orderType = true;
        Integer replenishmentTimes = 0;
        BigDecimal limitPrice = jsonObject.getBigDecimal("avgPx");
        BigDecimal quantity = jsonObject.getBigDecimal("accFillSz");   // 成交数量
        BigDecimal takeAmount; // 持仓总金额
        BigDecimal profit; // 利润
        BigDecimal orderPrice;
        BigDecimal deductPrice; // 手续费
        // The side comes from the detail reply, so a buy sets type false and a sell keeps type
        // true on the saved record.
        if ("buy".equals(jsonObject.getString("side"))) {
            orderType = false;
            takeAmount = strategy.getTakeAmount();
            profit = BigDecimal.ZERO;
            orderPrice = jsonObject.getBigDecimal("sz");
            // On a buy, sz is taken as the order amount and the fee is sz times buyDeduct. For
            // example, sz 100 with buyDeduct 0.002 gives a fee of 0.2.
            deductPrice = orderPrice.multiply(config.getBuyDeduct());

            if (type == 0) {
                logsService.insertLogs(strategy.getTradingOn() + " 首单买进成功 - 成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                isFirstOrder = true;
            }

            if (type == 1) {
                logsService.insertLogs(strategy.getTradingOn() + " 加仓买进成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                replenishmentTimes = strategy.getBuyInNum();
                tradingOn.setBuyInNum(strategy.getBuyInNum());
                // Reaching 7 buy-ins, or the strategy's orderQuantity, only writes a log entry
                // here; nothing else changes.
                if (strategy.getBuyInNum() == 7 || strategy.getBuyInNum().intValue() == strategy.getOrderQuantity().intValue()) {
                    logsService.insertLogs(strategy.getTradingOn() + " 补仓次数达到上限", strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }
            }

            if (type == 2) {
                logsService.insertLogs(strategy.getTradingOn() + " 手动加仓买进成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
            }

            // The held quantity grows by the filled size plus the fee value as the exchange
            // reports it, and the held amount grows by sz.
            tradingOn.setTakeNum(tradingOn.getTakeNum().add(quantity).add(jsonObject.getBigDecimal("fee")));
            tradingOn.setTakeAmount(tradingOn.getTakeAmount().add(jsonObject.getBigDecimal("sz")));
        } else {
            String buyInLowPriceKey = "buy_in_low_price:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
            String marketBigKey = "market_big_price:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
            String buyPriceKey = "buy_price:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();
            String hangSellStateKey = "hang_sell_state:" + strategy.getTradingOn() + strategy.getUserId() + strategy.getBourseId();

            // On a sell, the value is average price times sz, and profit is that value minus the
            // strategy's takeAmount. For example, avgPx 2.5 and sz 40 give 100; with takeAmount
            // 90, profit is 10, and sellDeduct 0.002 gives a fee of 0.2.
            orderPrice = jsonObject.getBigDecimal("avgPx").multiply(jsonObject.getBigDecimal("sz"));
            takeAmount = strategy.getTakeAmount();
            profit = orderPrice.subtract(takeAmount);
            deductPrice = orderPrice.multiply(config.getSellDeduct());
            if (type == 1) {
                logsService.insertLogs(strategy.getTradingOn() + " 卖出成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());
            }

            if (type == 2) {
                logsService.insertLogs(strategy.getTradingOn() + " 手动卖出成功 - 数量:" + quantity + ",成交价格:" + limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());
            }

            // A sell clears the whole position, so the next buy starts from zero quantity, amount
            // and buy-in count.
            tradingOn.setTakeNum(BigDecimal.ZERO);
            tradingOn.setTakeAmount(BigDecimal.ZERO);
            tradingOn.setBuyInNum(0);
        }

        // orderQuantity and turnover both hold the filled size, and orderPriceLimit and
        // avgTransactionPrice both hold avgPx.
        UserTransactionRecords records = UserTransactionRecords.builder()
                .userId(strategy.getUserId())
                .bourseId(strategy.getBourseId())
                .brokerage(deductPrice)
                .orderId(clOrdId)
                .isFirstOrder(isFirstOrder)
                .orderQuantity(quantity)
                .orderPriceLimit(limitPrice)
                .turnover(quantity)
                .makePrice(orderPrice)
                .avgTransactionPrice(limitPrice)
                .replenishmentTimes(replenishmentTimes)
                .profit(profit)
                .type(orderType)
                .tradingOnId(strategy.getTradingOnId())
                .symbol(strategy.getTradingOn())
                .orderPrice(orderPrice)
                .buyPrice(takeAmount)
                .build();
        // The record is saved before the position update, so the next interval check in placeOrder
        // already sees this buy.
        recordsService.save(records);
        tradingOnService.updateById(tradingOn); // 修改持仓信息
        // The order key is released before the balance is touched, so a new order for the pair can
        // start while updateAsset is still running.
        redisUtils.del(placeOrderKey); // 删除下单锁
        updateAsset(strategy, jsonObject, type, deductPrice, profit, config);
    }


    /**
     * 修改用户资产
     *
     * @param strategy
     * @param jsonObject 交易所获取订单数据
     * @param type       0 首单，1 机器人，2 手动
     * @param deductPrice
     * @param profit
     * @param config
     */
    private synchronized void updateAsset(TradingOnStrategy strategy, JSONObject jsonObject, Integer type, BigDecimal deductPrice, BigDecimal profit, SysConfig config) throws InterruptedException {
        // The per-user Redis key spans instances, while synchronized only guards this instance. The
        // key is taken in one step, with a timeout of 5; while another holds it, the method waits
        // 100 ms and calls itself again until the key is removed or expires.
        String redisKey = strategy.getUserId() + "";
        if (!redisUtils.setIfAbsent(redisKey, "true", 5L)) {
            Thread.sleep(100);
            updateAsset(strategy, jsonObject, type, deductPrice, profit, config);
            return;
        }
        UserAsset asset = assetService.getById(strategy.getUserId());
        // before and after bracket only the fee, so the fee flow shows the balance change it
        // caused on its own.
        BigDecimal before = asset.getUsdt();
        // Every order pays its fee, buy or sell, whatever its type.
        asset.setUsdt(asset.getUsdt().subtract(deductPrice));
        BigDecimal after = asset.getUsdt();

        if ("buy".equals(jsonObject.getString("side"))) {
            if (type == 0) {
                flowService.insertFlow(strategy.getUserId(), deductPrice, strategy.getTradingOn() + " 首单买进扣除手续费", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            }

            if (type == 1) {
                flowService.insertFlow(strategy.getUserId(), deductPrice, strategy.getTradingOn() + " 机器人加仓扣除手续费", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            }

            if (type == 2) {
                flowService.insertFlow(strategy.getUserId(), deductPrice, strategy.getTradingOn() + " 手动加仓扣除手续费", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            }

        } else {
            // Types 0 and 1 both fall into the robot sell text on the sell side.
            if (type == 2) {
                flowService.insertFlow(strategy.getUserId(), deductPrice, strategy.getTradingOn() + " 手动卖出扣除手续费", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            } else {
                flowService.insertFlow(strategy.getUserId(), deductPrice, strategy.getTradingOn() + " 机器人卖出扣除手续费", AssetFlowEnum.PLATFORM.getType(), false, true, before, after);
            }
        }

        // The share is charged only on a sell with a positive profit. Continuing the example,
        // profit 10 with profitAllot 0.2 removes 2, so a balance of 500 becomes 499.8 after the
        // fee and 497.8 after the share.
        if (profit.compareTo(BigDecimal.ZERO) == 1 && "sell".equals(jsonObject.getString("side"))) {
            profit = profit.multiply(config.getProfitAllot());
            asset.setUsdt(asset.getUsdt().subtract(profit));
            flowService.insertFlow(strategy.getUserId(), profit, "平台收益扣除", AssetFlowEnum.PLATFORM.getType(), false, true, after, asset.getUsdt());
        }

        // A single update writes both deductions, and the per-user key is deleted only after it.
        assetService.updateById(asset);
        redisUtils.del(redisKey);
    }
}

/*
 * Places one market order for a mixed strategy and settles its effects. placeOrder loads the
 * user's API keys for mandate 2, checks balances for buys and, in robot modes, skips when a recent
 * buy exists. It then posts the order and polls it until FILLED. playProfit records the trade,
 * deducts a platform charge from the user's USDT asset, adjusts the position surplus, and rewrites
 * the strategy's holding totals for a buy, a clear-out or a partial sell. Failures are saved as
 * user errors, and the order key is deleted in finally.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.enums.AssetFlowEnum;
import com.common.enums.LogEnum;
import com.common.utils.DateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.client.SyncRequestClient;
import com.core.bian.enums.OrderSide;
import com.core.bian.model.market.TradeFee;
import com.core.bian.model.trade.Order;
import com.core.bian.model.trade.OrderFill;
import com.core.bian.request.OrderRequest;
import com.core.bian.request.RequestOptions;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.MixedRecords;
import com.core.pojo.MixedStrategy;
import com.core.pojo.PositionSet;
import com.core.pojo.SysConfig;
import com.core.pojo.UserAsset;
import com.core.pojo.UserErrors;
import com.core.query.QueryLambda;
import com.portal.service.LogsService;
import com.portal.service.MixedPlaceBianService;
import com.portal.service.MixedRecordsService;
import com.portal.service.MixedStrategyService;
import com.portal.service.PositionSetService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserErrorsService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MixedPlaceBianServiceImpl implements MixedPlaceBianService {

    @Autowired
    UserTradingOnService userTradingOnService;
    @Autowired
    UserAssetService userAssetService;
    @Autowired
    SysConfigService sysConfigService;
    @Autowired
    RedisUtils redisUtils;
    @Autowired
    MixedStrategyService mixedStrategyService;
    @Autowired
    MixedRecordsService mixedRecordsService;
    @Autowired
    LogsService logsService;
    @Autowired
    UserAssetFlowService userAssetFlowService;
    @Autowired
    PositionSetService positionSetService;
    @Autowired
    UserErrorsService userErrorsService;

    /**
     * mode: 0 首单买入, 1 机器人补仓或卖出, 2 手动补仓或手动清仓, 4 手动部分卖出(卖出比例在 rose 中)
     */
    @Override
    public void placeOrder(MixedStrategy strategy, OrderRequest request, int mode) {
        // Symbol, user id and exchange id are joined with no separator; playProfit rebuilds the
        // same key.
        String placeOrderKey = "mixed_place_order_key:" + strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();
        Long userId = strategy.getUserId();
        boolean buy = request.getSide().equals(OrderSide.BUY);
        try {
            CurrencyMandate cur = userTradingOnService.getMandate(userId, 2L);  //币安交易所
            if (ObjectUtils.isEmpty(cur)) {
                logsService.insertLogs(strategy.getTrandon() + " 经典策略-下单失败 - apikey未绑定", userId, LogEnum.ERROR.getType(), strategy.getBourseId());
                return;
            }
            LambdaQueryWrapper<UserAsset> assetLambda = QueryLambda.getLambda();
            UserAsset userAsset = userAssetService.getOne(assetLambda.eq(UserAsset::getUserId, userId));
            List<SysConfig> list = sysConfigService.list();
            // The first config row supplies the buy and sell deduct rates used in playProfit; an
            // empty table leaves null.
            SysConfig sysConfig = list.size() > 0 ? list.get(0) : null;

            //买入时，余额必须足够
            if (buy) {
                // Mode 0 needs the strategy's opening amount and other buys need the order's quote
                // amount, both compared with the USDT balance getHuoBiUsdt reports for mandate 2;
                // the platform USDT asset must also be above zero.
                BigDecimal balance = userAssetService.getHuoBiUsdt(2L, userId, "usdt");
                if (balance.compareTo(mode == 0 ? strategy.getOpenPrice() : request.getQuoteOrderQty()) < 0 || userAsset.getUsdt().compareTo(BigDecimal.ZERO) <= 0) {
                    logsService.insertLogs(strategy.getTrandon() + (mode == 0 ? " 经典策略-首单买进失败 - 余额不足" : " 经典策略-加仓买进失败 - 余额不足"), userId, LogEnum.ERROR.getType(), strategy.getBourseId());
                    return;
                }
            }
            //机器人下单：最近一条买入记录10秒内不再下单
            if (mode < 2) {
                // Only robot modes 0 and 1 run this check; manual modes 2 and 4 always proceed to
                // the order.
                LambdaQueryWrapper<MixedRecords> lambda = QueryLambda.getLambda();
                lambda.eq(MixedRecords::getDirection, 0)
                        .eq(MixedRecords::getUserId, userId)
                        .eq(MixedRecords::getTrandonId, strategy.getTradingOnId())
                        .eq(MixedRecords::getBourseId, strategy.getBourseId())
                        .eq(MixedRecords::getStrageId, strategy.getId())
                        .orderByDesc(MixedRecords::getCreateTime)
                        .last("limit 1");
                MixedRecords records = mixedRecordsService.getOne(lambda);
                // Returning here skips the order, and finally still clears the order key.
                if (records != null && DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime())) <= 10) {
                    return;
                }
            }
            //下单，查询订单直到完全成交
            SyncRequestClient client = SyncRequestClient.create(cur.getApikey(), cur.getSecretkey(), new RequestOptions());
            Order order = client.postOrder(request);
            // Each pass fetches the order again by symbol, order id and client order id; only a
            // FILLED status or an exception leaves the loop.
            while (!order.getStatus().equals("FILLED")) {
                order = client.getOrder(order.getSymbol(), order.getOrderId(), order.getClientOrderId());
            }
            playProfit(strategy, order, mode, buy, userAsset, sysConfig, client);
        } catch (Exception e) {
            // Any failure, including one thrown in playProfit, is saved as a user error carrying
            // the exchange id and pair.
            e.printStackTrace();
            UserErrors userErrors = UserErrors.builder().userId(userId).text("经典策略-卖出异常" + strategy.getBourseId() + " - 交易对 " + strategy.getTrandon() + " - 异常信息 " + e).build();
            userErrorsService.save(userErrors);
            //手动下单的异常由调用方答复
            if (mode > 1) {
                // Manual modes rethrow so their caller sees the failure; robot modes end after the
                // error is saved.
                throw e;
            }
        } finally {
            redisUtils.del(placeOrderKey);
        }
    }

    //保存成交记录，结算资产、仓位和策略
    private void playProfit(MixedStrategy strategy, Order order, int mode, boolean buy, UserAsset userAsset, SysConfig sysConfig, SyncRequestClient client) {
        // Uses the same suffix as placeOrder's key; all four keys are deleted together when a
        // position closes or a robot partial sell completes.
        String suffix = strategy.getSymbol() + strategy.getUserId() + strategy.getBourseId();
        String[] keys = {"mixed_place_order_key:" + suffix, "mixed_market_big_price:" + suffix, "mixed_buy_price:" + suffix, "mixed_buy_in_low_price:" + suffix};
        Long userId = strategy.getUserId();
        boolean manual = mode == 2 || mode == 4;
        // rose is read before any branch below can reset it, because in mode 4 it carries the sell
        // ratio checked later.
        BigDecimal rate = strategy.getRose();

        // filled sums each fill's quantity, cash is the exchange's cumulative quote amount, and
        // fee starts as the summed commissions.
        BigDecimal filled = order.getFills().stream().map(OrderFill::getQty).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal cash = order.getCummulativeQuoteQty();
        BigDecimal fee = order.getFills().stream().map(OrderFill::getCommission).reduce(BigDecimal.ZERO, BigDecimal::add);
        for (OrderFill fill : order.getFills()) {
            //手续费不是以交易对中的币种扣除（或以BNB扣除）时，按挂单费率重新计算手续费
            if (!order.getSymbol().contains(fill.getCommissionAsset()) || fill.getCommissionAsset().contains("BNB")) {
                List<TradeFee> tradeFees = client.tradeFee(order.getSymbol());
                if (tradeFees != null && tradeFees.size() > 0) {
                    fee = tradeFees.get(0).getMakerCommission().multiply(filled);
                }
                break;
            }
        }
        // Average price is cash over quantity, truncated to 8 decimals: 100 for 4 units gives 25.
        // A zero filled total makes this divide throw into placeOrder's catch.
        BigDecimal avgPrice = cash.divide(filled, 8, RoundingMode.DOWN);
        // Takes 0.2% off the average, so 25 becomes 24.95.
        BigDecimal netAvgPrice = avgPrice.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002)));

        //卖出盈亏
        BigDecimal profit = BigDecimal.ZERO;
        if (!buy) {
            // Manual sells measure profit against the holding's cost average over filled less
            // 0.2%, and set place type 2 before the record copies it.
            if (manual) {
                strategy.setPlaceType(2);
                profit = avgPrice.subtract(strategy.getTakeAvgPrice()).multiply(filled.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002))));
            } else if (strategy.getProfitType() == 0 || strategy.getProfitType() == 3) {
                // For profit types 0 and 3, profit is proceeds minus total amount spent, so
                // receiving 1050 on 1000 spent gives 50.
                profit = cash.subtract(strategy.getTakeAmount());
            } else {
                // Other types value the sold lot against the last buy price: selling 2 at 30 after
                // buying at 25 gives 5 × 1.996 = 9.98.
                profit = avgPrice.subtract(strategy.getLastPrice()).multiply(filled.multiply(BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(0.002))));
            }
        }
        // Manual trades store cash net of fee and an unrounded fee; robot trades store cash at 8
        // decimals and the fee truncated to the price precision. buyInNum is null for manual
        // trades, the strategy's count for robot add-on buys, and 0 otherwise.
        MixedRecords record = MixedRecords.builder().userId(userId)
                .amount(filled)
                .fieldAmount(filled)
                .fieldCashAmount(manual ? cash.subtract(fee) : cash.setScale(8, RoundingMode.DOWN))
                .fieldFees(manual ? fee : fee.setScale(strategy.getPricePrecision(), RoundingMode.DOWN))
                .orderId(order.getOrderId().toString())
                .price(avgPrice)
                .state(order.getStatus())
                .symbol(strategy.getSymbol())
                .profit(profit)
                .avgPrice(netAvgPrice)
                .type(strategy.getPlaceType())
                .trandonId(strategy.getTradingOnId())
                .bourseId(strategy.getBourseId())
                .direction(buy ? 0 : 1)
                .strageId(strategy.getId())
                .buyInNum(manual ? null : mode == 1 && buy ? strategy.getBuyInNum() : 0)
                .build();
        mixedRecordsService.insertRecord(record);

        //用户资产中扣除usdt
        BigDecimal before = userAsset.getUsdt();
        // The charge is traded cash times the configured buy or sell deduct rate, truncated to 8
        // decimals; for example, 200 at rate 0.01 deducts 2.
        BigDecimal multiply = cash.multiply(buy ? sysConfig.getBuyDeduct() : sysConfig.getSellDeduct()).setScale(8, RoundingMode.DOWN);
        BigDecimal after = before.subtract(multiply);
        userAsset.setUsdt(after);
        userAssetService.updateById(userAsset);
        // The description is chosen in order: first buy, add-on buy, manual sell, robot sell.
        String des = mode == 0 ? " 经典策略首单买入扣除" : buy ? " 经典策略补仓买入扣除" : manual ? " 经典策略手动卖出扣除" : " 经典策略卖出扣除";
        userAssetFlowService.insertFlow(userId, multiply, strategy.getTrandon() + des, AssetFlowEnum.PLATFORM.getType(), false, true, before, after);

        //更新剩余仓位
        PositionSet position = positionSetService.getPosition(userId);
        // With no position row the surplus is left alone; otherwise buys subtract the traded cash
        // and sells add it.
        if (!ObjectUtils.isEmpty(position)) {
            position.setSurplus(position.getSurplus().add(buy ? cash.negate() : cash).setScale(8, RoundingMode.DOWN));
            positionSetService.updateById(position);
        }

        if (buy) {
            //（成交金额 / 成交价格）扣除手续费
            BigDecimal newTakeNum = cash.divide(avgPrice, 8, RoundingMode.DOWN).multiply(BigDecimal.valueOf(0.998));
            // A first buy resets the running totals to this order alone; later buys add to them.
            if (mode == 0) {
                strategy.setBuyInNum(0);
                strategy.setTakeNum(newTakeNum);
                strategy.setTakeAmount(cash.setScale(8, RoundingMode.DOWN));
                strategy.setLastTakeAmount(newTakeNum);
                strategy.setLastProfit(BigDecimal.ZERO);
            } else {
                strategy.setTakeNum(strategy.getTakeNum().add(newTakeNum));
                strategy.setTakeAmount(strategy.getTakeAmount().add(cash).setScale(8, RoundingMode.DOWN));
                strategy.setLastTakeAmount(strategy.getLastTakeAmount().add(newTakeNum));
            }
            // Cost average is total spent over total held: 100 for 3.992 gives 25.05010020.
            strategy.setTakeAvgPrice(strategy.getTakeAmount().divide(strategy.getTakeNum(), 8, RoundingMode.DOWN));
            strategy.setLastNum(newTakeNum);
            strategy.setLastPrice(avgPrice);
            // Manual add-ons store the net average and clear the hanging flag; robot buys store
            // the gross average as both average and first price and recompute rose from the market
            // price.
            if (manual) {
                strategy.setAvgPrice(netAvgPrice);
                strategy.setIsHanging(false);
                logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型：手动一键补仓,数量:" + filled + ",成交价格:" + avgPrice, userId, LogEnum.EXPEND.getType(), strategy.getBourseId());
            } else {
                strategy.setAvgPrice(avgPrice);
                strategy.setFirstPrice(avgPrice);
                //对比最近成交价 浮盈计算（买入时收益为0）
                BigDecimal marketPrice = userTradingOnService.getBiAnMarketPrice(strategy.getSymbol());
                strategy.setRose(TradingOnServiceImpl.getRose(marketPrice, strategy.getTakeAvgPrice()));
                logsService.insertLogs(strategy.getTrandon() + (mode == 0 ? " 经典策略-交易类型：首单买进 - 金额:" + cash.setScale(8, RoundingMode.DOWN)
                        : " 经典策略-交易类型：加仓买进成功 - 数量:" + filled.setScale(8, RoundingMode.DOWN)) + ",价格:" + avgPrice, userId, LogEnum.EXPEND.getType(), strategy.getBourseId());
            }
        } else if (manual ? mode == 2 : strategy.getBuyInNum() < 5 || strategy.getProfitType() == 3 || strategy.getProfitType() == 0) {
            //清仓：重新开始
            strategy.setBuyInNum(0);
            // Clear-out, reached by a manual mode 2 sell or a robot sell with fewer than 5 add-ons
            // or profit type 0 or 3: every running total returns to zero.
            strategy.setTakeNum(BigDecimal.ZERO);
            strategy.setTakeAmount(BigDecimal.ZERO);
            strategy.setLastPrice(BigDecimal.ZERO);
            strategy.setAvgPrice(BigDecimal.ZERO);
            strategy.setTakeAvgPrice(BigDecimal.ZERO);
            strategy.setFirstPrice(BigDecimal.ZERO);
            strategy.setLastNum(BigDecimal.ZERO);
            strategy.setPlaceType(0);
            strategy.setRose(BigDecimal.ZERO);
            strategy.setLastProfit(BigDecimal.ZERO);
            strategy.setLastTakeAmount(BigDecimal.ZERO);
            // Only a manual clear-out also disables the strategy.
            if (manual) {
                strategy.setEnabled(false);
                strategy.setIsHanging(false);
            }
            redisUtils.del(keys);
        } else {
            //部分卖出：剩余持有数量（+手续费）、剩余持有金额和均价
            BigDecimal takeNum = strategy.getTakeNum().subtract(filled).add(fee);
            BigDecimal subTake = filled.multiply(BigDecimal.valueOf(1).add(BigDecimal.valueOf(0.002)));
            BigDecimal takeAvgPrice = strategy.getTakeAmount().subtract(strategy.getTakeAvgPrice().multiply(filled.subtract(fee)));
            // The stored holding drops by filled plus 0.2%, so selling 4 removes 4.008.
            strategy.setTakeNum(strategy.getTakeNum().subtract(subTake));
            strategy.setTakeAmount(strategy.getTakeAmount().subtract(cash).setScale(8, RoundingMode.DOWN));
            strategy.setAvgPrice(avgPrice);
            strategy.setTakeAvgPrice(takeAvgPrice.divide(takeNum, 8, RoundingMode.DOWN));
            // lastProfit accumulates each partial sell's profit until a first buy or clear-out
            // resets it.
            strategy.setLastProfit(profit.add(strategy.getLastProfit()));
            if (manual) {
                strategy.setIsHanging(false);
                //比例1等于清仓
                if (rate.compareTo(BigDecimal.valueOf(1)) == 0) {
                    // Totals are not zeroed here, unlike the mode 2 clear-out; only the strategy
                    // is disabled and its keys are cleared.
                    strategy.setEnabled(false);
                    redisUtils.del(keys);
                }
            } else {
                // The lowered count is used in the lookup below to pick the matching earlier buy.
                strategy.setBuyInNum(strategy.getBuyInNum() - 1);
                //最近一条同补仓次数的买入记录决定下次卖出的数量和价格
                LambdaQueryWrapper<MixedRecords> lambda = QueryLambda.getLambda();
                lambda.eq(MixedRecords::getStrageId, strategy.getId())
                        .eq(MixedRecords::getBuyInNum, strategy.getBuyInNum())
                        .eq(MixedRecords::getDirection, 0)
                        .eq(MixedRecords::getBourseId, strategy.getBourseId())
                        .orderByDesc(MixedRecords::getCreateTime)
                        .last("limit 1");
                MixedRecords last = mixedRecordsService.getOne(lambda);
                // Only buys recorded with more than 3 add-ons set a lot target: their net quantity
                // and price, or just the whole holding as quantity when the lot exceeds it;
                // otherwise the whole holding at the current average is targeted.
                if (last != null && last.getBuyInNum() > 3) {
                    BigDecimal lastNum = last.getFieldAmount().subtract(last.getFieldFees());
                    if (lastNum.compareTo(strategy.getTakeNum()) > 0) {
                        strategy.setLastNum(strategy.getTakeNum());
                    } else {
                        strategy.setLastNum(lastNum);
                        strategy.setLastPrice(last.getPrice());
                    }
                } else {
                    strategy.setLastNum(strategy.getTakeNum());
                    strategy.setLastPrice(strategy.getAvgPrice());
                }
                // Place type 2 is saved with the strategy and copied into the type of later
                // records.
                strategy.setPlaceType(2);
                redisUtils.del(keys);
            }
        }
        // The strategy is saved once after whichever branch ran, so every change above lands
        // together.
        mixedStrategyService.updateById(strategy);

        if (!buy) {
            // The sell log label depends on manual mode and profit type: 0 full, 1 split, any
            // other split-all.
            String type = manual ? (mode == 2 ? "：手动清仓卖出,数量:" : "：手动部分清仓,数量:") : strategy.getProfitType() == 0 ? "(全仓)：卖出成功 - 数量:" : strategy.getProfitType() == 1 ? "(分仓)：卖出成功 - 数量:" : "(分仓-全部)：卖出成功 - 数量:";
            logsService.insertLogs(strategy.getTrandon() + " 经典策略-交易类型" + type + filled + ",成交价格:" + avgPrice, userId, LogEnum.EARNING.getType(), strategy.getBourseId());
        }
    }
}

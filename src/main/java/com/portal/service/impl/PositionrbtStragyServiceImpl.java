/*
 * Stores each user's position-robot strategy settings and turns its recorded positions into manual
 * market orders. placeSetting inserts or updates one PositionrbtStragy row, found by bourse, user,
 * create type and trandon id, together with its PositionrbtDecline rows; getPlaceSetting reads
 * them back and falls back to a template row whose user, bourse and trandon ids are all 0.
 * switchRbt flips the enabled flag and, when enabling, can ask PositionrbtTakeService to create
 * take records; closePosition and addPosition read those take records and send market orders
 * through PositionrbtService for bourse 3 or BianPositionrbtService for bourse 2. Every method
 * except getPlaceSetting and stragyListByTrandnonId refuses to act while an active Documentary row
 * (state 1) exists for the same symbol and child user.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.bian.ubw.RequestOptions;
import com.core.bian.ubw.SyncRequestClient;
import com.core.bian.ubw.model.enums.OrderSide;
import com.core.bian.ubw.model.enums.OrderType;
import com.core.bian.ubw.model.enums.PositionSide;
import com.core.bian.ubw.model.market.SymbolPrice;
import com.core.mapper.PositionrbtStragyMapper;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.pojo.Documentary;
import com.core.pojo.PositionrbtDecline;
import com.core.pojo.PositionrbtStragy;
import com.core.pojo.PositionrbtTake;
import com.core.query.QueryLambda;
import com.core.response.PositionrbtStragyResp;
import com.portal.form.BianOrderPositionRbt;
import com.portal.form.PositionrbtDeclineForm;
import com.portal.form.PositionrbtStragyForm;
import com.portal.service.BianPositionrbtService;
import com.portal.service.CurrencyMandateService;
import com.portal.service.DocumentaryService;
import com.portal.service.PositionrbtDeclineService;
import com.portal.service.PositionrbtService;
import com.portal.service.PositionrbtStragyService;
import com.portal.service.PositionrbtTakeService;
import com.portal.service.UserDocumentaryService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * <p>
 * 自定义交易-策略 服务实现类
 * </p>
 */
@Service
public class PositionrbtStragyServiceImpl extends ServiceImpl<PositionrbtStragyMapper, PositionrbtStragy> implements PositionrbtStragyService {

    /**
     * Holds the decline rows, linked to a strategy through stragyId, that placeSetting writes and
     * getPlaceSetting lists.
     */
    @Autowired
    private PositionrbtDeclineService positionrbtDeclineService;

    @Autowired
    private UserTradingOnService tradingOnService;

    /**
     * Supplies the take records of a strategy that closePosition and addPosition size and direct
     * their orders from, and creates them when switchRbt enables a strategy.
     */
    @Autowired
    private PositionrbtTakeService positionrbtTakeService;

    /**
     * Receives the bourse-3 orders built from the PlaceOrder builder in closePosition and
     * addPosition.
     */
    @Autowired
    private PositionrbtService positionrbtService;

    /**
     * Queried before each change for an active Documentary row, which blocks the change.
     */
    @Autowired
    private DocumentaryService documentaryService;

    @Autowired
    private UserDocumentaryService userDocumentaryService;

    /**
     * Receives the bourse-2 orders built as BianOrderPositionRbt in closePosition and addPosition.
     */
    @Autowired
    private BianPositionrbtService bianPositionrbtService;

    @Autowired
    private CurrencyMandateService currencyMandateService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult<?> placeSetting(PositionrbtStragyForm form) {
        // Any exception is logged and rethrown as a RuntimeException, so the rollbackFor setting
        // undoes the strategy and decline writes already made and the caller gets an exception,
        // not an error result.
        try {
            //是否跟单
            LambdaQueryWrapper<Documentary> docLambda = QueryLambda.getLambda();
            // Copy-trading guard: a Documentary whose coinType equals the form symbol, whose
            // childUserId equals the user and whose state is 1 blocks the change before anything
            // is written.
            docLambda.eq(Documentary::getCoinType, form.getSymbol())
                    .eq(Documentary::getChildUserId, form.getUserId())
                    .eq(Documentary::getState, 1);
            Documentary docment = documentaryService.getOne(docLambda);
            if (!ObjectUtils.isEmpty(docment)) {
                //跟单无法操作
                return CommonResult.error("正在进行跟单，无法操作");
            }
            // The create type is part of the key that finds an existing strategy below, so it must
            // be present before the lookup.
            if (ObjectUtils.isEmpty(form.getCreateType())) {
                return CommonResult.error("建仓类型不能为空");
            }
            LambdaQueryWrapper<PositionrbtStragy> lambdaStragy = QueryLambda.getLambda();
            // An existing strategy is matched on four columns; symbol is not among them.
            // MyBatis-Plus getOne throws when several rows match, and that exception becomes the
            // rollback above.
            lambdaStragy.eq(PositionrbtStragy::getBourseId, form.getBourseId())
                    .eq(PositionrbtStragy::getUserId, form.getUserId())
                    .eq(PositionrbtStragy::getCreateType, form.getCreateType())
                    .eq(PositionrbtStragy::getTrandonId, form.getTrandonId());
            PositionrbtStragy stragy = this.getOne(lambdaStragy);
            // The new values come straight from the form; enabled is not set here, because in this
            // class only switchRbt changes it.
            PositionrbtStragy build = PositionrbtStragy.builder()
                    .userId(form.getUserId())
                    .bourseId(form.getBourseId())
                    .trandonId(form.getTrandonId())
                    .firstOrder(form.getFirstOrder())
                    .isDouble(form.getIsDouble())
                    .stopProfit(form.getStopProfit())
                    .profitCallback(form.getProfitCallback())
                    .leveRate(form.getLeveRate())
                    .isScale(form.getIsScale())
                    .stopLessRate(form.getStopLessRate())
                    .type(form.getType())
                    .createType(form.getCreateType())
                    .symbol(form.getSymbol())
                    .num(form.getNum())
                    .build();
            // Each decline form becomes one PositionrbtDecline row tied to the strategy id.
            List<PositionrbtDeclineForm> declines = form.getDeclines();
            if (ObjectUtils.isEmpty(stragy)) {
                // MyBatis-Plus save fills the generated id into build, which is why build.getId()
                // can be used as stragyId for the new decline rows.
                this.save(build);
                for (PositionrbtDeclineForm decline : declines) {
                    PositionrbtDecline dec = PositionrbtDecline.builder()
                            .stragyId(build.getId())
                            .multiple(decline.getMultiple())
                            .num(decline.getNum())
                            .backRate(decline.getBackRate())
                            .rate(decline.getRate())
                            .build();
                    positionrbtDeclineService.save(dec);
                }
            } else {
                // Reusing the stored id makes updateById overwrite the existing row instead of
                // inserting a second strategy for the same key.
                build.setId(stragy.getId());
                this.updateById(build);
                for (PositionrbtDeclineForm decline : declines) {
                    // An existing decline is matched by strategy id and num, so num acts as the
                    // level key: a form num with a row is updated, a new num is inserted, and
                    // stored levels missing from the form are left in place.
                    LambdaQueryWrapper<PositionrbtDecline> lambda = QueryLambda.getLambda();
                    lambda.eq(PositionrbtDecline::getStragyId, stragy.getId())
                            .eq(PositionrbtDecline::getNum, decline.getNum());
                    PositionrbtDecline one = positionrbtDeclineService.getOne(lambda);
                    if (!ObjectUtils.isEmpty(one)) {
                        PositionrbtDecline dec = PositionrbtDecline.builder()
                                .stragyId(build.getId())
                                .num(decline.getNum())
                                .id(one.getId())
                                .backRate(decline.getBackRate())
                                .rate(decline.getRate())
                                .build();
                        // multiple is copied onto an update only for bourse 3, while newly
                        // inserted levels take it for every bourse; for example bourse 2 with an
                        // existing level num 1 sends the update without a multiple value.
                        if (form.getBourseId() == 3) {
                            dec.setMultiple(decline.getMultiple());
                        }
                        positionrbtDeclineService.updateById(dec);
                    } else {
                        PositionrbtDecline dec = PositionrbtDecline.builder()
                                .stragyId(build.getId())
                                .multiple(decline.getMultiple())
                                .num(decline.getNum())
                                .backRate(decline.getBackRate())
                                .rate(decline.getRate())
                                .build();
                        positionrbtDeclineService.save(dec);
                    }
                }
            }
        } catch (Exception e) {
            // The message is logged before the generic failure is thrown, so the original cause
            // only appears in the log.
            log.error(e.getMessage());
            throw new RuntimeException("交易设置失败");
        }
        return CommonResult.success();
    }

    @Override
    public CommonResult<?> getPlaceSetting(Long userId, Long bourseId, Long trandonId, Integer createType) {
        // Returns the matching strategy with its declines; when the user has none, a template row
        // is returned instead and only the direct match fills stragyId.
        try {
            PositionrbtStragyResp response = new PositionrbtStragyResp();
            LambdaQueryWrapper<PositionrbtStragy> lambda = QueryLambda.getLambda();
            lambda.eq(PositionrbtStragy::getUserId, userId)
                    .eq(PositionrbtStragy::getBourseId, bourseId)
                    .eq(PositionrbtStragy::getTrandonId, trandonId)
                    .eq(PositionrbtStragy::getCreateType, createType);
            PositionrbtStragy one = this.getOne(lambda);
            if (ObjectUtils.isEmpty(one)) {
                // The wrapper is rebuilt rather than extended, so the template query uses only the
                // three zero ids and does not filter on create type.
                lambda = QueryLambda.getLambda();
                lambda.eq(PositionrbtStragy::getUserId, 0L)
                        .eq(PositionrbtStragy::getBourseId, 0L)
                        .eq(PositionrbtStragy::getTrandonId, 0L);
                PositionrbtStragy two = this.getOne(lambda);
                // The template's own values are copied, so a fallback response carries user,
                // bourse and trandon id 0, not the ids that were asked for.
                response.setUserId(two.getUserId());
                response.setBourseId(two.getBourseId());
                response.setTrandonId(two.getTrandonId());
                response.setFirstOrder(two.getFirstOrder());
                response.setIsDouble(two.getIsDouble());
                response.setStopProfit(two.getStopProfit());
                response.setProfitCallback(two.getProfitCallback());
                response.setStopLessRate(two.getStopLessRate());
                response.setLeveRate(two.getLeveRate());
                response.setIsScale(two.getIsScale());
                response.setNum(two.getNum());
                response.setEnabled(two.getEnabled());
                response.setType(two.getType());
                LambdaQueryWrapper<PositionrbtDecline> lambdaDecline = QueryLambda.getLambda();
                // The template's decline levels are listed by its own id, giving the user the
                // default levels.
                lambdaDecline.eq(PositionrbtDecline::getStragyId, two.getId());
                List<PositionrbtDecline> declines = positionrbtDeclineService.list(lambdaDecline);

                response.setDeclines(declines);
                return CommonResult.success(response);
            }
            response.setUserId(one.getUserId());
            response.setBourseId(one.getBourseId());
            response.setTrandonId(one.getTrandonId());
            response.setFirstOrder(one.getFirstOrder());
            response.setIsDouble(one.getIsDouble());
            response.setStopProfit(one.getStopProfit());
            response.setProfitCallback(one.getProfitCallback());
            response.setStopLessRate(one.getStopLessRate());
            response.setLeveRate(one.getLeveRate());
            response.setIsScale(one.getIsScale());
            response.setNum(one.getNum());
            response.setEnabled(one.getEnabled());
            response.setType(one.getType());
            // stragyId is filled only in this branch, so switchRbt, closePosition and addPosition
            // can be given a real id only after the user has saved settings.
            response.setStragyId(one.getId());
            LambdaQueryWrapper<PositionrbtDecline> lambdaDecline = QueryLambda.getLambda();
            lambdaDecline.eq(PositionrbtDecline::getStragyId, one.getId());
            List<PositionrbtDecline> declines = positionrbtDeclineService.list(lambdaDecline);
            response.setDeclines(declines);
            return CommonResult.success(response);
        } catch (Exception e) {
            // Any exception becomes a generic error result; nothing is rethrown because this
            // method writes nothing.
            log.error(e.getMessage());
            return CommonResult.error("error");
        }
    }

    /**
     * 开启/关闭策略
     *
     * @param stragyId 策略id
     * @param enabled  状态
     */
    @Override
    public CommonResult<?> switchRbt(Long stragyId, Integer enabled, Long userId) {
        // A missing strategy and one owned by another user both get the same reply asking the user
        // to configure trading first.
        PositionrbtStragy byId = this.getById(stragyId);
        if (ObjectUtils.isEmpty(byId) || !byId.getUserId().equals(userId)) {
            return CommonResult.error("请先进行交易设置");
        }
        //是否跟单
        LambdaQueryWrapper<Documentary> docLambda = QueryLambda.getLambda();
        // The copy-trading guard uses the stored symbol and user of the strategy, not values from
        // the request.
        docLambda.eq(Documentary::getCoinType, byId.getSymbol())
                .eq(Documentary::getChildUserId, byId.getUserId())
                .eq(Documentary::getState, 1);
        Documentary docment = documentaryService.getOne(docLambda);
        if (!ObjectUtils.isEmpty(docment)) {
            //跟单无法操作
            return CommonResult.error("正在进行跟单，无法操作");
        }

        // Only one enabled strategy is allowed per user, trandon id and bourse, whatever its
        // create type; because the query does not exclude this strategy, enabling one that is
        // already enabled is also refused.
        if (enabled == 1) {
            LambdaQueryWrapper<PositionrbtStragy> stagyLambd = QueryLambda.getLambda();
            stagyLambd.eq(PositionrbtStragy::getUserId, byId.getUserId())
                    .eq(PositionrbtStragy::getEnabled, 1)
                    .eq(PositionrbtStragy::getTrandonId, byId.getTrandonId())
                    .eq(PositionrbtStragy::getBourseId, byId.getBourseId());
            List<PositionrbtStragy> list = this.list(stagyLambd);
            if (!CollectionUtils.isEmpty(list)) {
                return CommonResult.error("一个币种只能开启一个策略");
            }
        }
        // Any value other than 1 skips both checks and is stored as given.
        byId.setEnabled(enabled);
        this.updateById(byId);
        // When enabling, take records are created if none exist, or for create type 2 if fewer
        // than two exist; for example type 2 with one take calls createTake, while type 0 with one
        // take does not.
        if (enabled == 1) {
            List<PositionrbtTake> byStragyId = positionrbtTakeService.getByStragyId(stragyId);
            if (CollectionUtils.isEmpty(byStragyId) || (byId.getCreateType() == 2 && byStragyId.size() < 2)) {
                positionrbtTakeService.createTake(stragyId);
            }
        }
        return CommonResult.success();
    }

    @Override
    public List<PositionrbtStragy> stragyListByTrandnonId(Long userId) {
        // Delegates to a custom mapper query for the user's strategies; the filtering is defined
        // in the mapper.
        return baseMapper.stragyListByTrandnonId(userId);
    }

    @Override
    public CommonResult<?> closePosition(Long stragyId, Long bourseId, Long userId) {
        try {
            // Only the owner may close; a mismatch returns the failure message before any order is
            // built.
            PositionrbtStragy byId = this.getById(stragyId);
            if (!byId.getUserId().equals(userId)) {
                return CommonResult.error("平仓失败");
            }
            //是否跟单
            LambdaQueryWrapper<Documentary> docLambda = QueryLambda.getLambda();
            docLambda.eq(Documentary::getCoinType, byId.getSymbol())
                    .eq(Documentary::getChildUserId, byId.getUserId())
                    .eq(Documentary::getState, 1);
            Documentary docment = documentaryService.getOne(docLambda);
            if (!ObjectUtils.isEmpty(docment)) {
                //跟单无法操作
                return CommonResult.error("正在进行跟单，无法操作");
            }
            // "close" and the constant 2 go to both placeOrder services with every order this
            // method sends; their meaning is defined in those services.
            String switched = "close";
            // The strategy is read again, and this second instance is the one whose direction is
            // changed and passed with each order.
            PositionrbtStragy stragy = this.getById(stragyId);
            List<PositionrbtTake> takes = positionrbtTakeService.getByStragyId(stragy.getId());
            // Without take records there is nothing to close, so no order is sent.
            if (ObjectUtils.isEmpty(takes) || takes.size() == 0) {
                return CommonResult.error("暂无持仓");
            }
            // The bourse comes from the request argument, not from the strategy row; a value other
            // than 2 or 3 sends no order and still returns success.
            if (bourseId == 3) {
                //okex
                if (stragy.getCreateType() < 2) {
                    String posSide = "";
                    String side = "";
                    PositionrbtTake positionTake = takes.get(0);
                    if (stragy.getCreateType() == 0) {
                        stragy.setDirection(0);
                        posSide = "long";
                        side = "sell";
                    } else if (stragy.getCreateType() == 1) {
                        posSide = "short";
                        side = "buy";
                        stragy.setDirection(1);
                    }
                    // A zero quantity is refused before an order is built.
                    if (positionTake.getTakeNum().compareTo(BigDecimal.ZERO) == 0) {
                        return CommonResult.error("持仓为0");
                    }
                    // Cross-margin market order for the whole recorded quantity, sent as the
                    // BigDecimal text; for example a take of 12.5 gives sz "12.5".
                    PlaceOrder plorder = PlaceOrder.builder().instId(stragy.getSymbol())
                            .tdMode("cross")
                            .side(side)
                            .ordType("market")
                            .sz(positionTake.getTakeNum() + "")
                            .posSide(posSide)
                            .build();
                    positionrbtService.placeOrder(stragy, plorder, 2, switched);
                } else if (stragy.getCreateType() == 2) {
                    // Create type 2 can hold takes in both directions, so each take gets its own
                    // order; direction on the shared strategy is overwritten before each call, so
                    // each placeOrder sees the side of the take being closed.
                    takes.forEach(
                            v -> {
                                String side1 = "";
                                String posSide2 = "";
                                if (v.getDirection().intValue() == 0) {
                                    stragy.setDirection(0);
                                    side1 = "sell";
                                    posSide2 = "long";
                                } else if (v.getDirection().intValue() == 1) {
                                    posSide2 = "short";
                                    side1 = "buy";
                                    stragy.setDirection(1);
                                }
                                PlaceOrder plorder1 = PlaceOrder.builder().instId(stragy.getSymbol())
                                        .tdMode("cross")
                                        .side(side1)
                                        .ordType("market")
                                        .sz(v.getTakeNum() + "")
                                        .posSide(posSide2)
                                        .build();
                                positionrbtService.placeOrder(stragy, plorder1, 2, switched);
                            }
                    );
                } else if(stragy.getCreateType()==3){
                    // Create type 3 is closed take by take like type 2; the initial direction 0 is
                    // replaced by each take's direction before its order.
                    stragy.setDirection(0);
                    takes.forEach(
                            v -> {
                                String side1 = "";
                                String posSide2 = "";
                                if (v.getDirection().intValue() == 0) {
                                    stragy.setDirection(0);
                                    posSide2 = "long";
                                    side1 = "sell";
                                } else if (v.getDirection().intValue() == 1) {
                                    posSide2 = "short";
                                    side1 = "buy";
                                    stragy.setDirection(1);
                                }
                                PlaceOrder plorder1 = PlaceOrder.builder().instId(stragy.getSymbol())
                                        .tdMode("cross")
                                        .side(side1)
                                        .ordType("market")
                                        .sz(v.getTakeNum() + "")
                                        .posSide(posSide2)
                                        .build();
                                positionrbtService.placeOrder(stragy, plorder1, 2, switched);
                            }
                    );
                }
            } else if (bourseId == 2) {
                //币安
                RequestOptions options = new RequestOptions();
                // The same options object is built once and passed into every bourse-2 order
                // below.
                SyncRequestClient syncRequestClient = SyncRequestClient.create("", "", options);

                List<SymbolPrice> bianTickes = syncRequestClient.getSymbolPriceTicker("");
                // Builds a symbol-to-price map from the returned tickers; Collectors.toMap throws
                // on a repeated symbol, which the catch turns into the failure result.
                Map<String, BigDecimal> marketMap2 = bianTickes.stream().collect(Collectors.toMap(SymbolPrice::getSymbol, SymbolPrice::getPrice));
                if (stragy.getCreateType() < 2) {
                    PositionrbtTake positionTake = takes.get(0);
                    // Type 0 closes a long with a sell, any other single-direction type closes a
                    // short with a buy, and direction is stored as 0 or 1 to match.
                    PositionSide positionSide = stragy.getCreateType() == 0 ? PositionSide.LONG : PositionSide.SHORT;
                    OrderSide orderSide = stragy.getCreateType() == 0 ? OrderSide.SELL : OrderSide.BUY;
                    stragy.setDirection(stragy.getCreateType() == 0 ? 0 : 1);
                    if (positionTake.getTakeNum().compareTo(BigDecimal.ZERO) == 0) {
                        return CommonResult.error("持仓为0");
                    }
                    // The stored symbol is rewritten for this bourse: "BTC-USDT-SWAP" becomes
                    // "BTCUSDT" both through replace for the price lookup and through split plus
                    // "USDT" for the order symbol; the price is null when the ticker map lacks
                    // that symbol.
                    BianOrderPositionRbt order = BianOrderPositionRbt.builder().options(options).orderType(OrderType.MARKET)
                            .quantity(positionTake.getTakeNum() + "").positionSide(positionSide)
                            .side(orderSide).price(marketMap2.get(stragy.getSymbol().replace("-USDT-SWAP", "USDT")))
                            .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                            .build();
                    bianPositionrbtService.placeOrder(stragy, order, 2, switched);
                } else if (stragy.getCreateType() == 2) {
                    takes.forEach(
                            v -> {
                                // Here direction 0 means long and any other value is treated as
                                // short, unlike the bourse-3 branch, which handles only 0 and 1;
                                // each take is closed for its full quantity.
                                PositionSide positionSide1 = v.getDirection() == 0 ? PositionSide.LONG : PositionSide.SHORT;
                                OrderSide orderSide1 = v.getDirection() == 0 ? OrderSide.SELL : OrderSide.BUY;
                                stragy.setDirection(v.getDirection() == 0 ? 0 : 1);
                                BianOrderPositionRbt order1 = BianOrderPositionRbt.builder().options(options)
                                        .orderType(OrderType.MARKET)
                                        .quantity(v.getTakeNum() + "").positionSide(positionSide1)
                                        .side(orderSide1).price(marketMap2.get(stragy.getSymbol().replace("-USDT-SWAP", "USDT")))
                                        .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                        .build();
                                bianPositionrbtService.placeOrder(stragy, order1, 2, switched);
                            }
                    );
                }else if(stragy.getCreateType()==3){
                    // Create type 3 follows the type 2 handling, with direction reset per take.
                    stragy.setDirection(0);
                    takes.forEach(
                            v -> {
                                PositionSide positionSide1 = v.getDirection() == 0 ? PositionSide.LONG : PositionSide.SHORT;
                                OrderSide orderSide1 = v.getDirection() == 0 ? OrderSide.SELL : OrderSide.BUY;
                                stragy.setDirection(v.getDirection() == 0 ? 0 : 1);
                                BianOrderPositionRbt order1 = BianOrderPositionRbt.builder().options(options)
                                        .orderType(OrderType.MARKET)
                                        .quantity(v.getTakeNum() + "").positionSide(positionSide1)
                                        .side(orderSide1).price(marketMap2.get(stragy.getSymbol().replace("-USDT-SWAP", "USDT")))
                                        .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                        .build();
                                bianPositionrbtService.placeOrder(stragy, order1, 2, switched);
                            }
                    );
                }
            }
            // The method is not transactional and orders go out one by one, so if a later order
            // throws, earlier ones stay placed and the catch only turns the error into the failure
            // result.
            return CommonResult.success();
        } catch (Exception e) {
            e.printStackTrace();
            return CommonResult.error("平仓失败");
        }
    }

    @Override
    public CommonResult<?> addPosition(Long stragyId, Integer num, Long bourseId, Long userId) {
        try {
            PositionrbtStragy byId = this.getById(stragyId);
            // Only the owner may add to a position; the checks mirror closePosition, with "open"
            // passed as the marker instead of "close".
            if (!byId.getUserId().equals(userId)) {
                return CommonResult.error("补仓失败");
            }
            //是否跟单
            LambdaQueryWrapper<Documentary> docLambda = QueryLambda.getLambda();
            docLambda.eq(Documentary::getCoinType, byId.getSymbol())
                    .eq(Documentary::getChildUserId, byId.getUserId())
                    .eq(Documentary::getState, 1);
            Documentary docment = documentaryService.getOne(docLambda);
            if (!ObjectUtils.isEmpty(docment)) {
                //跟单无法操作
                return CommonResult.error("正在进行跟单，无法操作");
            }

            String switched = "open";
            PositionrbtStragy stragy = this.getById(stragyId);
            List<PositionrbtTake> takes = positionrbtTakeService.getByStragyId(stragy.getId());
            // Adding is allowed only onto an existing position, so a strategy with no take records
            // is refused.
            if (ObjectUtils.isEmpty(takes) || takes.size() == 0) {
                return CommonResult.error("暂无持仓，无法补仓");
            }
            if (bourseId == 3) {
                //okex
                if (stragy.getCreateType() < 2) {
                    PositionrbtTake positionTake = takes.get(0);
                    String side = "";
                    String posSide = "";
                    if (stragy.getCreateType() == 0) {
                        stragy.setDirection(0);
                        posSide = "long";
                        side = "buy";
                    } else if (stragy.getCreateType() == 1) {
                        posSide = "short";
                        side = "sell";
                        stragy.setDirection(1);
                    }
                    // The take quantity is checked only to refuse adding onto an empty position;
                    // the order size comes from num, not from the take.
                    if (positionTake.getTakeNum().compareTo(BigDecimal.ZERO) == 0) {
                        return CommonResult.error("持仓为0");
                    }
                    // The order size is the requested num as text, for example num 5 gives sz "5",
                    // regardless of the recorded take quantity.
                    PlaceOrder plorder = PlaceOrder.builder().instId(stragy.getSymbol())
                            .tdMode("cross")
                            .side(side)
                            .ordType("market")
                            .sz(num + "")
                            .posSide(posSide)
                            .build();
                    positionrbtService.placeOrder(stragy, plorder, 2, switched);
                } else if (stragy.getCreateType() == 2) {
                    // For create type 2 every take gets an order of num in its own direction, so a
                    // long take and a short take with num 5 produce two orders of 5 each.
                    takes.forEach(
                            v -> {
                                String side1 = "";
                                String posSide1 = "";
                                if (v.getDirection().intValue() == 0) {
                                    stragy.setDirection(0);
                                    posSide1 = "long";
                                    side1 = "buy";
                                } else if (v.getDirection().intValue() == 1) {
                                    posSide1 = "short";
                                    side1 = "sell";
                                    stragy.setDirection(1);
                                }
                                PlaceOrder plorder1 = PlaceOrder.builder().instId(stragy.getSymbol())
                                        .tdMode("cross")
                                        .side(side1)
                                        .ordType("market")
                                        .sz(num + "")
                                        .posSide(posSide1)
                                        .build();
                                positionrbtService.placeOrder(stragy, plorder1, 2, switched);
                            }
                    );
                }else if(stragy.getCreateType()==3){
                    // Create type 3 adds num to each take the same way; direction is set only
                    // inside the loop.
                    takes.forEach(
                            v -> {
                                String side1 = "";
                                String posSide1 = "";
                                if (v.getDirection().intValue() == 0) {
                                    stragy.setDirection(0);
                                    posSide1 = "long";
                                    side1 = "buy";
                                } else if (v.getDirection().intValue() == 1) {
                                    posSide1 = "short";
                                    side1 = "sell";
                                    stragy.setDirection(1);
                                }
                                PlaceOrder plorder1 = PlaceOrder.builder().instId(stragy.getSymbol())
                                        .tdMode("cross")
                                        .side(side1)
                                        .ordType("market")
                                        .sz(num + "")
                                        .posSide(posSide1)
                                        .build();
                                positionrbtService.placeOrder(stragy, plorder1, 2, switched);
                            }
                    );
                }
            } else if (bourseId == 2) {
                //币安
                RequestOptions options = new RequestOptions();
                // Bourse-2 adds use the same price map and symbol rewriting as closePosition, with
                // one shared options object for every order.
                SyncRequestClient syncRequestClient = SyncRequestClient.create("", "", options);
                List<SymbolPrice> bianTickes = syncRequestClient.getSymbolPriceTicker("");
                Map<String, BigDecimal> marketMap2 = bianTickes.stream().collect(Collectors.toMap(SymbolPrice::getSymbol, SymbolPrice::getPrice));
                if (stragy.getCreateType() < 2) {
                    PositionrbtTake positionTake = takes.get(0);
                    PositionSide positionSide = stragy.getCreateType() == 0 ? PositionSide.LONG : PositionSide.SHORT;
                    // Adding buys for a long (type 0) and sells for a short, the reverse of the
                    // close sides.
                    OrderSide orderSide = stragy.getCreateType() == 0 ? OrderSide.BUY : OrderSide.SELL;
                    stragy.setDirection(stragy.getCreateType() == 0 ? 0 : 1);

                    // As on bourse 3, a zero take quantity blocks the add even though num sets the
                    // order size.
                    if (positionTake.getTakeNum().compareTo(BigDecimal.ZERO) == 0) {
                        return CommonResult.error("持仓为0,补仓失败");
                    }
                    BianOrderPositionRbt order = BianOrderPositionRbt.builder().options(options).orderType(OrderType.MARKET)
                            .quantity(num + ""
                            ).positionSide(positionSide)
                            .side(orderSide).price(marketMap2.get(stragy.getSymbol().replace("-USDT-SWAP", "USDT")))
                            .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                            .build();
                    bianPositionrbtService.placeOrder(stragy, order, 2, switched);
                } else if (stragy.getCreateType() == 2) {
                    takes.forEach(
                            v -> {
                                // Each take gets an order of num; direction 0 is a long bought,
                                // any other value a short sold.
                                PositionSide positionSide1 = v.getDirection() == 0 ? PositionSide.LONG : PositionSide.SHORT;
                                OrderSide orderSide1 = v.getDirection() == 0 ? OrderSide.BUY : OrderSide.SELL;
                                stragy.setDirection(v.getDirection() == 0 ? 0 : 1);
                                BianOrderPositionRbt order1 = BianOrderPositionRbt.builder().options(options)
                                        .orderType(OrderType.MARKET)
                                        .quantity(num + ""
                                        ).positionSide(positionSide1)
                                        .side(orderSide1).price(marketMap2.get(stragy.getSymbol().replace("-USDT-SWAP", "USDT")))
                                        .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                        .build();
                                bianPositionrbtService.placeOrder(stragy, order1, 2, switched);
                            }
                    );
                }else if(stragy.getCreateType()==3){
                    takes.forEach(
                            v -> {
                                // Create type 3 repeats the per-take add of type 2, each order
                                // sized by num.
                                PositionSide positionSide1 = v.getDirection() == 0 ? PositionSide.LONG : PositionSide.SHORT;
                                OrderSide orderSide1 = v.getDirection() == 0 ? OrderSide.BUY : OrderSide.SELL;
                                stragy.setDirection(v.getDirection() == 0 ? 0 : 1);
                                BianOrderPositionRbt order1 = BianOrderPositionRbt.builder().options(options)
                                        .orderType(OrderType.MARKET)
                                        .quantity(num + ""
                                        ).positionSide(positionSide1)
                                        .side(orderSide1).price(marketMap2.get(stragy.getSymbol().replace("-USDT-SWAP", "USDT")))
                                        .symbol(stragy.getSymbol().split("-USDT-SWAP")[0] + "USDT")
                                        .build();
                                bianPositionrbtService.placeOrder(stragy, order1, 2, switched);
                            }
                    );
                }
            }
            // Success only means that no exception reached this point; orders already placed stay
            // placed if a later one throws, and the catch returns the failure message.
            return CommonResult.success();
        } catch (Exception e) {
            e.printStackTrace();
            return CommonResult.error("补仓失败");
        }
    }
}

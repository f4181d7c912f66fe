/*
 * Lets the logged-in user switch strategy type, start or stop a trading setting, close the robot,
 * and manually sell out or buy more. cutStrategy, setEnabled and close only forward to
 * UserTradingOnService. The two manual-order endpoints first find a UserTradingOn row and then a
 * TradingOnStrategy row through UserTradingOnMapper, and branch on bourseId. Bourse 1 builds a
 * CreateOrderRequest priced from a MarketClient close and hands it to
 * userTradingOnService.manualPlaceOrder. Bourse 2 builds an OrderRequest for orderService, and any
 * other id builds a PlaceOrder for okexService. Before any sell, the newest type-1
 * UserTransactionRecords row for the same user, pair and bourse is read, and a sell within 10
 * seconds of it is refused or skipped.
 */
package com.portal.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.common.result.CommonResult;
import com.common.utils.DateUtils;
import com.common.utils.GenerateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.request.OrderRequest;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.constant.enums.OrderTypeEnum;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.mapper.UserTradingOnMapper;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.pojo.TradingOn;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserTradingOn;
import com.core.pojo.UserTransactionRecords;
import com.core.query.QueryLambda;
import com.portal.annotation.LoginUser;
import com.portal.service.BiAnOrderService;
import com.portal.service.OkexService;
import com.portal.service.TradingOnService;
import com.portal.service.UserTradingOnService;
import com.portal.service.UserTransactionRecordsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "交易")
@RestController
@RequestMapping("/api/user-trading-on")
public class UserTradingOnController {

    /**
     * Reads UserTradingOn rows by id or by wrapper, and places bourse-1 orders through
     * manualPlaceOrder.
     */
    @Autowired
    private UserTradingOnService userTradingOnService;

    /**
     * Supplies the joined TradingOnStrategy rows; its two queries take their arguments in
     * different orders (bourseId first in getByIdAndUserIdAndBourseId, last in getByIdAndUserId).
     */
    @Autowired
    private UserTradingOnMapper userTradingOnMapper;

    /**
     * Gives the symbol and the price and amount precisions of a pair, used only on the bourse 1
     * path.
     */
    @Autowired
    private TradingOnService tradingOnService;

    /**
     * Places bourse-2 orders built as OrderRequest.
     */
    @Autowired
    private BiAnOrderService orderService;

    @Autowired
    private RedisUtils redisUtils;

    /**
     * Used here only to read the newest sell record for the 10-second repeat check.
     */
    @Autowired
    private UserTransactionRecordsService userTransactionRecordsService;

    /**
     * Places orders for every bourse id other than 1 and 2, built as PlaceOrder.
     */
    @Autowired
    private OkexService okexService;

    /**
     * The service receives ids, strategyType, userId in that order, which differs from the
     * parameter order of this method.
     */
    @ApiOperation("切换策略")
    @PostMapping("/cutStrategy")
    public CommonResult cutStrategy(@ApiParam(value = "交易id数组", required = true) @RequestParam("ids") List<Long> ids,
                                    @LoginUser Long userId,
                                    @ApiParam("策略类型 0.循环 1.单次 ") @RequestParam("strategyType") Integer strategyType){
        return userTradingOnService.cutStrategy(ids, strategyType, userId);
    }

    @ApiOperation("启动/停止交易")
    @PostMapping("/setEnabled")
    public CommonResult setEnabled(@ApiParam(value = "策略id" ,required = true) @RequestParam("strategyId") Long strategyId, 
                                   @LoginUser Long userId){
        // Start and stop share one endpoint; the service decides which one happens from the
        // strategy's current state.
        return userTradingOnService.setEnabled(strategyId,userId);
    }

    /**
     * Type 0 sells the whole takeNum of the strategy at market; type 1 buys at market for
     * placeNum. strategyId is a UserTradingOn id, unlike manualPlaceOrderMany, which takes
     * TradingOn ids.
     */
    @ApiOperation("手动清仓/补仓")
    @PostMapping("/manualPlaceOrder")
    public CommonResult manualPlaceOrder(@ApiParam(value = "策略id" ,required = true) @RequestParam("strategyId") Long strategyId,
                                         @ApiParam(value = "清仓或者补仓，0清仓，1补仓" ,required = true) @RequestParam("type") Integer type,
                                         @ApiParam(value = "买入usdt数量") @RequestParam(name = "placeNum",required = false) BigDecimal placeNum,
                                         @ApiParam(value = "交易所id" ,required = true) @RequestParam("bourseId") Long bourseId,
                                         @LoginUser Long userId){
        // Runs before any lookup and for every bourse: a buy needs placeNum of at least 10, so
        // 9.99 is refused and 10 passes because compareTo gives 0. A sell ignores placeNum.
        if(type==1 && (placeNum == null || placeNum.compareTo(new BigDecimal(10))<0)){
            return CommonResult.error("买入数量需要大于10");
        }
        UserTradingOn one = userTradingOnService.getById(strategyId);
        if(ObjectUtils.isEmpty(one)){
            return CommonResult.error("请先进行交易设置");
        }
        // Bourse 1 needs a live price, so a new MarketClient is built for each request and the
        // merged detail is fetched for the symbol stored in TradingOn.tradingOn.
        if(bourseId == 1){
            MarketClient marketClient = MarketClient.create(new HuobiOptions());
            TradingOn tradingOn = tradingOnService.getById(one.getTradingOnId());
            // The close price is cut down to pricePrecision and takeNum to amountPrecision, e.g.
            // 1.23456 at precision 2 gives 1.23. ROUND_DOWN keeps the sold amount from exceeding
            // the held amount.
            MarketDetailMerged marketDetailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder()
                    .symbol(tradingOn.getTradingOn()).build());
            //查询当前价
            BigDecimal close = marketDetailMerged.getClose().setScale(tradingOn.getPricePrecision(), BigDecimal.ROUND_DOWN);
            //数量
            BigDecimal takeNum = one.getTakeNum().setScale(tradingOn.getAmountPrecision(), BigDecimal.ROUND_DOWN);
            TradingOnStrategy tradingOnStrategy = null;
            // Only the first row is used; an empty list ends the request before any order is
            // built.
            List<TradingOnStrategy> strategyList = userTradingOnMapper.getByIdAndUserIdAndBourseId(bourseId,one.getId(), userId);
            if(ObjectUtils.isEmpty(strategyList) || strategyList.size()==0) {
                return CommonResult.error("策略未启动");
            }
            tradingOnStrategy = strategyList.get(0);
            if(ObjectUtils.isEmpty(tradingOnStrategy)){
                return CommonResult.error("系统异常");
            }
            // The price is set for both sides even though both order types are market orders.
            CreateOrderRequest createOrderRequest = new CreateOrderRequest();
            createOrderRequest.setPrice(close);
            if(type==1){//补仓
                // Here the enabled flag is read from the UserTradingOn row as a number, whereas
                // the other bourses read a Boolean from the TradingOnStrategy row.
                if(one.getEnabled()==0){
                    return CommonResult.error("请启动再加仓");
                }
                // For a buy the amount is placeNum as given, without rounding to a precision.
                createOrderRequest.setAmount(placeNum);
                createOrderRequest.setType(OrderTypeEnum.BUY_MARKET);
            }
            if(type==0){//清仓
                LambdaQueryWrapper<UserTransactionRecords> recordWrapper = QueryLambda.getLambda();
                // Finds the newest type-1 record for the strategy's user, pair and bourse: it
                // sorts by createTime descending and appends "limit 1" as raw SQL.
                recordWrapper.eq(UserTransactionRecords::getType, 1)
                        .eq(UserTransactionRecords::getUserId, tradingOnStrategy.getUserId())
                        .eq(UserTransactionRecords::getTradingOnId, tradingOnStrategy.getTradingOnId())
                        .eq(UserTransactionRecords::getBourseId, tradingOnStrategy.getBourseId()).orderByDesc(UserTransactionRecords::getCreateTime).last("limit 1");
                UserTransactionRecords records = userTransactionRecordsService.getOne(recordWrapper);
                // 距上次卖出不足10秒视为重复清仓
                if(records != null){
                    // The value is used as seconds since that record: 8 gives 8 <= 10 and a
                    // refusal, 10 is also refused, and 11 lets the sell go on.
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                    if(second <= 10){
                        return CommonResult.error("请勿重复清仓");
                    }
                }
                createOrderRequest.setType(OrderTypeEnum.SELL_MARKET);
                // A sell's amount is the coin quantity takeNum, while a buy's amount is the USDT
                // placeNum.
                createOrderRequest.setAmount(takeNum);
            }
            // Exceptions on this path are not caught here, unlike the other bourses, and success
            // is returned without looking at any result from the service.
            userTradingOnService.manualPlaceOrder(createOrderRequest, tradingOnStrategy);
            return CommonResult.success();
        }else {
            // The third argument is passed as null, and the bourse filter goes last.
            List<TradingOnStrategy> strategyList = userTradingOnMapper.getByIdAndUserId(one.getId(), userId, null, bourseId);
            if (strategyList!=null&&strategyList.size()>0){
                // One try covers both sells and buys. Any exception, including unboxing a null
                // enabled flag, prints the stack trace and answers 系统异常.
                try{
                    TradingOnStrategy strategy = strategyList.get(0);
                    if(type==0){//清仓
                        LambdaQueryWrapper<UserTransactionRecords> recordWrapper = QueryLambda.getLambda();
                        recordWrapper.eq(UserTransactionRecords::getType, 1)
                                .eq(UserTransactionRecords::getUserId, strategy.getUserId())
                                .eq(UserTransactionRecords::getTradingOnId, strategy.getTradingOnId())
                                .eq(UserTransactionRecords::getBourseId, strategy.getBourseId()).orderByDesc(UserTransactionRecords::getCreateTime).last("limit 1");
                        UserTransactionRecords records = userTransactionRecordsService.getOne(recordWrapper);
                        // 距上次卖出不足10秒视为重复清仓
                        if(records != null){
                            Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                            if(second <= 10){
                                return CommonResult.error("请勿重复清仓");
                            }
                        }
                        if(bourseId == 2){
                            // Market sell of takeNum cut down to amountPrecision, with a fresh
                            // client order id from GenerateUtils.getId(). The trailing 2 is passed
                            // to placeOrder in the same way in every call here.
                            OrderRequest request= OrderRequest.builder().symbol(strategy.getSymbol()).orderType(OrderType.MARKET).quantity(strategy.getTakeNum().setScale(strategy.getAmountPrecision(),BigDecimal.ROUND_DOWN)).side(OrderSide.SELL).newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                            orderService.placeOrder(strategy,request,2);
                        }else{
                            // Same sell for the remaining bourses: cash mode, with sz as the
                            // string of the truncated takeNum.
                            PlaceOrder order = PlaceOrder.builder().instId(strategy.getInstId()).tdMode("cash")
                                    .clOrdId(GenerateUtils.getId().toString()).side("sell").ordType("market").sz(strategy.getTakeNum().setScale(strategy.getAmountPrecision(),BigDecimal.ROUND_DOWN).toString()).build();
                            okexService.placeOrder(strategy,order,2);
                        }
                    }
                    if(type==1){
                        if(!strategy.getEnabled()){
                            return CommonResult.error("请启动再加仓");
                        }
                        if(bourseId == 2){
                            // quoteOrderQty makes placeNum the amount to spend, not a coin
                            // quantity, and it is sent unrounded. orderPrice is set to placeNum
                            // before the call so the service sees the spend.
                            OrderRequest request= OrderRequest.builder().symbol(strategy.getSymbol()).orderType(OrderType.MARKET).quoteOrderQty(placeNum).side(OrderSide.BUY).newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                            strategy.setOrderPrice(placeNum);
                            orderService.placeOrder(strategy,request,2);
                        }else{
                            strategy.setOrderPrice(placeNum);
                            // Unlike bourse 2, sz here is placeNum cut down to amountPrecision,
                            // e.g. 15.678 at precision 2 gives "15.67".
                            PlaceOrder order = PlaceOrder.builder().instId(strategy.getInstId()).tdMode("cash")
                                    .clOrdId(GenerateUtils.getId().toString()).side("buy").ordType("market").sz(placeNum.setScale(strategy.getAmountPrecision(),BigDecimal.ROUND_DOWN).toString()).build();
                            okexService.placeOrder(strategy,order,2);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return CommonResult.error("系统异常");
                }
            }
        }
        // Also reached for bourses other than 1 when no strategy row was found, in which case no
        // order was placed.
        return CommonResult.success();
    }

    @ApiOperation("多选手动清仓")
    @PostMapping("/manualPlaceOrderMany")
    public CommonResult manualPlaceOrderMany(@ApiParam(value = "交易对id", required = true) @RequestParam("tradingOnIds") int[] tradingOnIds
            , @ApiParam(value = "交易所id", required = true) @RequestParam("bourseId") Long bourseId
            , @LoginUser Long userId) {
        // Built once, before the loop, and used only by the bourse 1 branch.
        MarketClient marketClient = MarketClient.create(new HuobiOptions());
        if (ObjectUtils.isEmpty(tradingOnIds) || tradingOnIds.length <= 0) {
            return CommonResult.error("交易对id数组为空");
        } else {
            // Ids are handled in order. An id with no setting or no strategy, or sold within the
            // last 10 seconds, is skipped and the next id handled. An exception on a bourse other
            // than 1 answers 系统异常; orders already placed for earlier ids stand.
            for (int i = 0; i < tradingOnIds.length; i++) {
                // Each row is found by pair, user and bourse instead of by primary key, so the ids
                // sent are TradingOn ids.
                LambdaQueryWrapper<UserTradingOn> wrapper = new QueryWrapper<UserTradingOn>().lambda();
                wrapper.eq(UserTradingOn::getTradingOnId ,tradingOnIds[i])
                        .eq(UserTradingOn::getUserId, userId)
                        .eq(UserTradingOn::getBourseId, bourseId);
                UserTradingOn one = userTradingOnService.getOne(wrapper);
                // Bourse 2 sells through orderService and any other through okexService, as in
                // manualPlaceOrder.
                if (bourseId == 1L) {
                    if (ObjectUtils.isEmpty(one)) {
                        continue;
                    }
                    TradingOn tradingOn = tradingOnService.getById(one.getTradingOnId());
                    // One market-detail call is made per id, before the strategy is known.
                    MarketDetailMerged marketDetailMerged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder().symbol(tradingOn.getTradingOn()).build());
                    TradingOnStrategy tradingOnStrategy = null;
                    List<TradingOnStrategy> strategyList = userTradingOnMapper.getByIdAndUserIdAndBourseId(bourseId, one.getId(), userId);
                    if (ObjectUtils.isEmpty(strategyList) && strategyList.size() == 0) {
                        continue;
                    }
                    tradingOnStrategy = strategyList.get(0);
                    LambdaQueryWrapper<UserTransactionRecords> recordWrapper = QueryLambda.getLambda();
                    recordWrapper.eq(UserTransactionRecords::getType, 1)
                            .eq(UserTransactionRecords::getUserId, tradingOnStrategy.getUserId())
                            .eq(UserTransactionRecords::getTradingOnId, tradingOnStrategy.getTradingOnId())
                            .eq(UserTransactionRecords::getBourseId, tradingOnStrategy.getBourseId()).orderByDesc(UserTransactionRecords::getCreateTime).last("limit 1");
                    // Same newest-sell lookup as in manualPlaceOrder, but a sell within 10 seconds
                    // skips only this id.
                    UserTransactionRecords records = userTransactionRecordsService.getOne(recordWrapper);
                    // 距上次卖出不足10秒则跳过该交易对
                    if (records != null) {
                        Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                        if (second <= 10) {
                            continue;
                        }
                    }
                    if (!ObjectUtils.isEmpty(tradingOnStrategy)) {
                        // Builds the same order as the single sell: the close cut to
                        // pricePrecision and takeNum cut to amountPrecision. An exception here is
                        // not caught and leaves the method.
                        CreateOrderRequest createOrderRequest = new CreateOrderRequest();
                        createOrderRequest.setPrice(marketDetailMerged.getClose().setScale(tradingOn.getPricePrecision(), BigDecimal.ROUND_DOWN));
                        createOrderRequest.setType(OrderTypeEnum.SELL_MARKET);
                        createOrderRequest.setAmount(one.getTakeNum().setScale(tradingOn.getAmountPrecision(), BigDecimal.ROUND_DOWN));
                        userTradingOnService.manualPlaceOrder(createOrderRequest, tradingOnStrategy);
                    }
                } else {
                    try {
                        if (ObjectUtils.isEmpty(one)) {
                            continue;
                        }
                        List<TradingOnStrategy> strategyList = userTradingOnMapper.getByIdAndUserId(one.getId(), userId, null, bourseId);
                        // An id with no strategy row places nothing and the loop goes on.
                        if(strategyList!=null&&strategyList.size()>0) {
                            TradingOnStrategy strategy = strategyList.get(0);
                            LambdaQueryWrapper<UserTransactionRecords> recordWrapper = QueryLambda.getLambda();
                            recordWrapper.eq(UserTransactionRecords::getType, 1)
                                    .eq(UserTransactionRecords::getUserId, strategy.getUserId())
                                    .eq(UserTransactionRecords::getTradingOnId, strategy.getTradingOnId())
                                    .eq(UserTransactionRecords::getBourseId, strategy.getBourseId()).orderByDesc(UserTransactionRecords::getCreateTime).last("limit 1");
                            UserTransactionRecords records = userTransactionRecordsService.getOne(recordWrapper);
                            // 距上次卖出不足10秒则跳过该交易对
                            if (records != null) {
                                Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                                if (second <= 10) {
                                    continue;
                                }
                            }
                            // Bourse 2 sells through orderService and other bourses through
                            // okexService, with the same truncated quantity as the single sell.
                            if (bourseId == 2) {
                                OrderRequest request = OrderRequest.builder().symbol(strategy.getSymbol()).orderType(OrderType.MARKET).quantity(strategy.getTakeNum().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN)).side(OrderSide.SELL).newClientOrderId(String.valueOf(GenerateUtils.getId())).build();
                                orderService.placeOrder(strategy, request, 2);
                            } else {
                                PlaceOrder order = PlaceOrder.builder().instId(strategy.getInstId()).tdMode("cash")
                                        .clOrdId(GenerateUtils.getId().toString()).side("sell").ordType("market").sz(strategy.getTakeNum().setScale(strategy.getAmountPrecision(), BigDecimal.ROUND_DOWN).toString()).build();
                                okexService.placeOrder(strategy, order, 2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return CommonResult.error("系统异常");
                    }
                }
            }
            // Returned even when every id was skipped.
            return CommonResult.success();
        }
    }

    @ApiOperation("关闭机器人")
    @PostMapping("/close")
    public CommonResult close(@ApiParam(value = "交易所id", required = true) @RequestParam("id") Long id,
                              @LoginUser Long userId) {
        // The parameter bound as "id", labelled 交易所id, is passed with the user id to the service.
        return  userTradingOnService.close(id,userId);
    }
}

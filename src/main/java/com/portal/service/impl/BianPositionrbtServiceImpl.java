/*
 * Places market futures orders for a user's position robot strategy through SyncRequestClient and
 * books each fill in the database. placeOrder (the leader's path) and placeOrderPosition (a
 * follower's path) run the same pre-checks and post the order. getOrderDetail then polls the order
 * until it is FILLED and hands it to insertRecords. insertRecords writes a PositionrbtRecord,
 * updates the open PositionrbtTake, calls updateAsset for fees and the platform's profit share,
 * and calls doPosition, which repeats the order for each follower through placeOrderPosition.
 * These steps share a Redis key, contract_place_order_key: plus takeId, userId and symbol; they
 * delete it on their exits and never set it here. updateAsset serialises balance changes per user
 * with a Redis marker, and planProfit moves part of a follower's closing profit to its leader.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.enums.AssetFlowEnum;
import com.common.enums.LogEnum;
import com.common.utils.DateUtils;
import com.common.utils.GenerateUtils;
import com.common.utils.RedisUtils;
import com.core.bian.ubw.RequestOptions;
import com.core.bian.ubw.SyncRequestClient;
import com.core.bian.ubw.model.enums.OrderSide;
import com.core.bian.ubw.model.enums.OrderType;
import com.core.bian.ubw.model.enums.PositionSide;
import com.core.bian.ubw.model.trade.AccountInformation;
import com.core.bian.ubw.model.trade.Order;
import com.core.bian.ubw.model.trade.Position;
import com.core.bian.ubw.model.trade.PositionRisk;
import com.core.mapper.PositionrbtStragyMapper;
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
import com.portal.form.BianOrderPositionRbt;
import com.portal.service.BianPositionrbtService;
import com.portal.service.CurrencyMandateService;
import com.portal.service.DocumentaryService;
import com.portal.service.LogsService;
import com.portal.service.PositionrbtDeclineService;
import com.portal.service.PositionrbtRecordService;
import com.portal.service.PositionrbtTakeService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserDocumentaryService;
import com.portal.service.UserErrorsService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 币安合约下单
 */
@Service
public class BianPositionrbtServiceImpl implements BianPositionrbtService {

    /**
     * Supplies the leader's CurrencyMandate (API key and secret) for the strategy's user and
     * exchange id.
     */
    @Autowired
    private UserTradingOnService tradingOnService;

    /**
     * Writes the per-user trading log lines that report refusals, orders and fills.
     */
    @Autowired
    private LogsService logsService;

    /**
     * Holds the order key, the per-strategy price keys cleared after a fill, and the per-user
     * balance marker used by updateAsset.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Writes UserAssetFlow rows for fees and profit shares, and is queried so one fill is not
     * booked twice.
     */
    @Autowired
    private UserAssetFlowService flowService;

    /**
     * Reads and updates the user's platform USDT balance, from which fees and shares are deducted.
     */
    @Autowired
    private UserAssetService assetService;

    /**
     * Reads the exchange account balance, toggles a strategy's enabled flag, and reads, updates
     * and creates PositionrbtTake rows.
     */
    @Autowired
    private PositionrbtTakeService positionrbtTakeService;

    /**
     * Used directly by doPosition to find, update or insert each follower's copy of the leader's
     * strategy.
     */
    @Autowired
    private PositionrbtStragyMapper positionrbtStragyMapper;

    /**
     * Lists the leader's decline rows and saves copies of them for a newly created follower
     * strategy.
     */
    @Autowired
    private PositionrbtDeclineService positionrbtDeclineService;

    /**
     * Reads the latest record for the 10 second spacing checks and saves one record per fill.
     */
    @Autowired
    private PositionrbtRecordService positionrbtRecordService;

    /**
     * Supplies the buy and sell fee rates, the platform profit share and the follower income
     * share.
     */
    @Autowired
    private SysConfigService configService;

    /**
     * Stores diagnostic text rows for closes, order errors and order key anomalies, one per event.
     */
    @Autowired
    private UserErrorsService userErrorsService;

    /**
     * Follow relations between a leader strategy and child users, with running today, total and
     * profit amounts.
     */
    @Autowired
    UserDocumentaryService userDocumentaryService;

    /**
     * Tells whether a leader has following switched on (state 1) for a child and symbol.
     */
    @Autowired
    DocumentaryService documentaryService;

    /**
     * Looks up and validates each follower's stored API key before its order is mirrored.
     */
    @Autowired
    CurrencyMandateService currencyMandateService;



    /**
     * type 0 is a first order, 1 a robot add or close, 2 a manual add or close; switched is "open"
     * or "close". Every refusal logs and returns without posting. A posted order is followed
     * through getOrderDetail and insertRecords before this method returns.
     */
    @Override
    public void placeOrder(PositionrbtStragy strategy, BianOrderPositionRbt request, Integer type, String switched) {

        // The parts are joined with no separator: takeId 12, userId 3 and symbol ETHUSDT give
        // "contract_place_order_key:123ETHUSDT". getOrderDetail and insertRecords rebuild the same
        // string from the same strategy.
        String placeOrderKey = "contract_place_order_key:" + strategy.getTakeId()+strategy.getUserId()+strategy.getSymbol();
        // Any exception not handled below reaches the outer catch, which releases the order key
        // and logs nothing for the user.
        try {
            //生成唯一的客户端订单号
            request.setNewClientOrderId(String.valueOf(GenerateUtils.getId()));
            //拿去每个用户的密钥和秘钥
            CurrencyMandate mandate = tradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
            //检验用户是否删除了密钥和秘钥
            if(ObjectUtils.isEmpty(mandate)){
                // Without stored credentials no client can be built, so the key is released and
                // nothing is sent to the exchange.
                this.logsService.insertLogs(strategy.getSymbol()+" apikey已被删除，下单失败",
                        strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                redisUtils.del(placeOrderKey);
                return;
            }
            //合约的请求对象
            SyncRequestClient client = SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(), request.getOptions());
            if (mandate == null) {
                //密钥及买卖方向设置异常
                logsService.insertErrorLog(strategy.getUserId(), strategy.getSymbol(), strategy.getBourseId());
                //停用策略
                positionrbtTakeService.updateEnable(strategy.getId(), false);
                return;
            }
            // switched is compared directly, so a null value throws here and ends in the outer
            // catch.
            if (switched.equals("open")) {
                // The notional is quantity times request price, compared with the exchange balance
                // as is, with no leverage applied. Example: quantity "0.5" at price 2000 gives
                // 1000; a balance of 800 refuses the order.
                BigDecimal buyNum = new BigDecimal(request.getQuantity());
                buyNum = buyNum.multiply(request.getPrice());
                BigDecimal accountBanlce = null;
                // A failed balance lookup counts as zero, so any positive notional is then
                // refused.
                try {
                    accountBanlce = positionrbtTakeService.getAccountBanlce(strategy.getUserId(), strategy.getBourseId());
                } catch (Exception e) {
                    e.printStackTrace();
                    accountBanlce = BigDecimal.ZERO;
                }
                // A refusal also disables the strategy, so the robot places no further orders for
                // it until it is enabled again.
                if (buyNum.compareTo(accountBanlce) > 0) {
                    //余额不足
                    if(type == 0){
                        logsService.insertLogs(strategy.getSymbol()+" 首单买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    if(type == 1){
                        logsService.insertLogs(strategy.getSymbol()+" 加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    if(type ==2){
                        logsService.insertLogs(strategy.getSymbol()+" 手动加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    positionrbtTakeService.updateEnable(strategy.getId(), false);
                    redisUtils.del(placeOrderKey);
                    return;
                }
                // Separate from the exchange balance: the user's platform USDT must be at least 1,
                // since updateAsset deducts fees and profit shares from it. A missing asset row
                // throws and ends in the outer catch.
                UserAsset asset = this.assetService.getById(strategy.getUserId());
                if(asset.getUsdt().compareTo(BigDecimal.valueOf(1))<0) {
                    //余额不足
                    if(type == 0){
                        logsService.insertLogs(strategy.getSymbol()+" 首单买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    if(type == 1){
                        logsService.insertLogs(strategy.getSymbol()+" 加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    if(type ==2){
                        logsService.insertLogs(strategy.getSymbol()+" 手动加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    positionrbtTakeService.updateEnable(strategy.getId(), false);
                    redisUtils.del(placeOrderKey);
                    return;
                }
                // Latest record of this strategy by creation time, used to space out consecutive
                // opens.
                LambdaQueryWrapper<PositionrbtRecord> lambda = QueryLambda.getLambda();
                lambda.eq(PositionrbtRecord::getStragyId, strategy.getId())
                        .orderByDesc(PositionrbtRecord::getCreateTime).last("limit 1");
                PositionrbtRecord records = positionrbtRecordService.getOne(lambda);
                if (records != null) {
                    //下单间隔 - 防连续下单
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                    // An open is dropped silently, with no log, when getSecond on the latest
                    // record's time gives 10 or less. insertRecords uses the same 10 second test
                    // before booking assets.
                    if (second <= 10) {
                        redisUtils.del(placeOrderKey);
                        return;
                    }
                }
                //买进
                if(type == 0){
                    // The logged amounts are the strategy's configured first order and order
                    // price, not the computed notional.
                    logsService.insertLogs(strategy.getSymbol()+ " 首单买进 - 金额:"+strategy.getFirstOrder(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }
                if(type == 1){
                    logsService.insertLogs(strategy.getSymbol()+ " 加仓买进 - 金额:"+strategy.getOrderPrice(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }
                if(type ==2){
                    logsService.insertLogs(strategy.getSymbol()+ " 手动加仓买进 - 金额:"+strategy.getOrderPrice(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());

                }

            }
            // Only robot closes (type 1) pass through this profit check; manual closes (type 2) go
            // straight to the order.
            if(switched.equals("close") && type == 1){
                BigDecimal upl = BigDecimal.ZERO;
                BigDecimal uplRatio = BigDecimal.ZERO;
                // Of the returned entries only cross-margin ones on the requested side count; when
                // several match, the last one decides upl.
                List<PositionRisk> positionRisk2 = client.getPositionRisk( request.getSymbol(),request.getPositionSide());
                for(int i =0;i<positionRisk2.size();i++){
                    String marginType = positionRisk2.get(i).getMarginType();
                    String positionSide2 = positionRisk2.get(i).getPositionSide();
                    if(marginType.equals("cross")&&positionSide2.equals(request.getPositionSide().toString())){
                        upl = positionRisk2.get(i).getUnrealizedProfit();
                        if(upl.compareTo(BigDecimal.ZERO)!=0) {
                             uplRatio = upl.multiply(BigDecimal.valueOf(1).subtract(upl)).divide(upl, 4, BigDecimal.ROUND_DOWN);//PnL*(1-PnL)/PnL
                        }
                    }
                }
                // upl and uplRatio start at ZERO, so this test is false only when the exchange
                // returned a null unrealized profit.
                if(!ObjectUtils.isEmpty(upl)&&!ObjectUtils.isEmpty(uplRatio)) {

                    // The close is cancelled while unrealized profit is below the strategy's
                    // stopProfit. Example: stopProfit 5 cancels at upl 3 and proceeds at 7. If no
                    // entry matched, upl stays 0 and any positive stopProfit cancels.
                    if(upl.compareTo(strategy.getStopProfit())<0){
                        redisUtils.del(placeOrderKey);
                        this.logsService.insertLogs(strategy.getSymbol() + " 收益为负取消下单:收益="+upl+" 收益率="+uplRatio,
                                strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                        return;
                    }

                }
                // A close that passes the check is also stored as a UserErrors row with its profit
                // figures; the else branch runs only for a null profit.
                if (!ObjectUtils.isEmpty(upl)){
                    UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId())
                            .text("平仓: - 交易所 "+strategy.getBourseId()+" - 交易对 "+strategy.getSymbol()+" - 收益="+upl+" 收益率="+uplRatio)
                            .build();

                    this.userErrorsService.save(userErrors);
                }else {

                    UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId())
                            .text("平仓: - 交易所 "+strategy.getBourseId()+" - 交易对 "+strategy.getSymbol()+" - 收益=0.0 收益率=0.0")
                            .build();

                    this.userErrorsService.save(userErrors);
                }
            }
            // The order is MARKET with no price, so the fill price is set by the exchange. The
            // side and position side come unchanged from the request, and the generated client
            // order id later becomes the record's orderId.
            Order order = null;
            try {
                order = client.postOrder(request.getSymbol(), request.getSide(), request.getPositionSide(), OrderType.MARKET, null, request.getQuantity(),
                        null, null, request.getNewClientOrderId(), null, null, null);
            }catch (Exception e){
                e.printStackTrace();
                // A null message makes the contains call below throw; the outer catch then
                // releases the key.
                String message = e.getMessage();

                UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId())
                        .text("下单异常: - 交易所 "+strategy.getBourseId()+" - 交易对 "+strategy.getSymbol()+" - 异常信息: "+message)
                        .build();

                this.userErrorsService.save(userErrors);

                // On an exception whose message holds this marker, the account's position mode is
                // switched with changePositionSide(true) and the whole method runs again,
                // repeating every check with a new client order id.
                if(message.contains("[Executing] -4061")){

                    try {
                        client.changePositionSide(true);
                        placeOrder(strategy,request,type,switched);
                        // Returning skips the key deletion below; the nested call releases the key
                        // on its own exits.
                        return;
                    }catch (Exception e1){
                        e1.printStackTrace();
                        String message1 = e.getMessage();

                        UserErrors userErrors1 = UserErrors.builder().userId(strategy.getUserId())
                                .text("币安切换持仓方向失败: - 交易所 "+strategy.getBourseId()+" - 交易对 "+strategy.getSymbol()+" - 异常信息: "+message1)
                                .build();

                        this.userErrorsService.save(userErrors1);

                        redisUtils.del(placeOrderKey);
                    }

                }

                // Every other posting error releases the key and stops here, with only the
                // UserErrors row saved above.
                redisUtils.del(placeOrderKey);
                return;
            }
            // Logged as EARNING type for opens and closes alike, before the order's final state is
            // known.
            logsService.insertLogs(request.getSymbol() + " 下单:side:"+request.getSide()+" switch:"+switched+" posSide:"+request.getPositionSide()+" ",
                    strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());

            //查询该订单最终状态
            getOrderDetail(strategy,order,client,type,switched,request);
        } catch (Exception ex) {
            // Errors thrown by getOrderDetail or insertRecords also end here, after any steps they
            // completed.
            ex.printStackTrace();

            redisUtils.del(placeOrderKey);

        }
    }



    /**
     * Same flow as placeOrder, used for follower accounts. It returns the realised profit of a
     * close, the filled quantity of an open, and zero for any refusal or failure.
     */
    public BigDecimal placeOrderPosition(PositionrbtStragy strategy, BianOrderPositionRbt request, Integer type, String switched) {

        // doPosition sets the quantity to exactly "0" when a follower's size or limits fail; the
        // string test matches only that text. The return comes before the order key is built, so
        // the key is not touched.
        if(request.getQuantity().equals("0")){
            logsService.insertLogs(strategy.getSymbol() + " 单日单笔本金小于下单金额，下单失败", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
            return BigDecimal.ZERO;
        }

        // Built from the follower strategy's takeId, userId and symbol, so each follower has its
        // own key.
        String placeOrderKey = "contract_place_order_key:" + strategy.getTakeId()+strategy.getUserId()+strategy.getSymbol();
        try {
            //生成唯一的客户端订单号
            request.setNewClientOrderId(String.valueOf(GenerateUtils.getId()));
            //拿去每个用户的密钥和秘钥
            CurrencyMandate mandate = this.tradingOnService.getMandate(strategy.getUserId(), strategy.getBourseId());
            //检验用户是否删除了密钥和秘钥
            if(ObjectUtils.isEmpty(mandate)){
                // Unlike placeOrder, this refusal leaves the order key in place.
                this.logsService.insertLogs(strategy.getSymbol()+" apikey已被删除，下单失败",
                        strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                return BigDecimal.ZERO;
            }
            //合约的请求对象
            SyncRequestClient client = SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(), request.getOptions());
            // A quantity that is not a number throws NumberFormatException here; the outer catch
            // turns it into zero.
            String entrustNum = request.getQuantity();
            //下单数量
            BigDecimal placeNum = new BigDecimal(entrustNum);
            if (mandate == null) {
                //密钥及买卖方向设置异常
                logsService.insertErrorLog(strategy.getUserId(), strategy.getSymbol(), strategy.getBourseId());
                //停用策略
                positionrbtTakeService.updateEnable(strategy.getId(), false);
                return BigDecimal.ZERO;
            }

            // The open checks match placeOrder's, but each refusal returns zero so doPosition adds
            // nothing to the follow totals.
            if (switched.equals("open")) {
                BigDecimal buyNum = new BigDecimal(request.getQuantity());
                buyNum = buyNum.multiply(request.getPrice());
                BigDecimal accountBanlce = null;
                try {
                    accountBanlce = positionrbtTakeService.getAccountBanlce(strategy.getUserId(), strategy.getBourseId());
                } catch (Exception e) {
                    e.printStackTrace();
                    accountBanlce = BigDecimal.ZERO;
                }
                // The strategy disabled here is the follower's copy, not the leader's.
                if (buyNum.compareTo(accountBanlce) > 0) {
                    //余额不足
                    if(type == 0){
                        logsService.insertLogs(strategy.getSymbol()+" 首单买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    if(type == 1){
                        logsService.insertLogs(strategy.getSymbol()+" 加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    if(type ==2){
                        logsService.insertLogs(strategy.getSymbol()+" 手动加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    positionrbtTakeService.updateEnable(strategy.getId(), false);
                    redisUtils.del(placeOrderKey);
                    return BigDecimal.ZERO;
                }
                UserAsset asset = this.assetService.getById(strategy.getUserId());
                if(asset.getUsdt().compareTo(BigDecimal.valueOf(1))<0) {
                    //余额不足
                    if(type == 0){
                        logsService.insertLogs(strategy.getSymbol()+" 首单买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    if(type == 1){
                        logsService.insertLogs(strategy.getSymbol()+" 加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    if(type ==2){
                        logsService.insertLogs(strategy.getSymbol()+" 手动加仓买进失败 - 余额不足", strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                    }
                    positionrbtTakeService.updateEnable(strategy.getId(), false);
                    redisUtils.del(placeOrderKey);
                    return BigDecimal.ZERO;
                }
                LambdaQueryWrapper<PositionrbtRecord> lambda = QueryLambda.getLambda();
                lambda.eq(PositionrbtRecord::getStragyId, strategy.getId())
                        .orderByDesc(PositionrbtRecord::getCreateTime).last("limit 1");
                // The 10 second spacing uses the follower strategy's own latest record.
                PositionrbtRecord records = positionrbtRecordService.getOne(lambda);
                if (records != null) {
                    //下单间隔 - 防连续下单
                    Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
                    if (second <= 10) {
                        redisUtils.del(placeOrderKey);
                        return BigDecimal.ZERO;
                    }
                }
                //买进
                if(type == 0){
                    logsService.insertLogs(strategy.getSymbol()+ " 首单买进 - 金额:"+strategy.getFirstOrder(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }
                if(type == 1){
                    logsService.insertLogs(strategy.getSymbol()+ " 加仓买进 - 金额:"+strategy.getOrderPrice(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }
                if(type ==2){
                    logsService.insertLogs(strategy.getSymbol()+ " 手动加仓买进 - 金额:"+strategy.getOrderPrice(), strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());

                }

            }
            // A follower's stopProfit is copied from the leader in doPosition, so both apply the
            // same threshold.
            if(switched.equals("close") && type == 1){
                BigDecimal upl = BigDecimal.ZERO;
                BigDecimal uplRatio = BigDecimal.ZERO;
                List<PositionRisk> positionRisk2 = client.getPositionRisk( request.getSymbol(),request.getPositionSide());
                for(int i =0;i<positionRisk2.size();i++){
                    String marginType = positionRisk2.get(i).getMarginType();
                    String positionSide2 = positionRisk2.get(i).getPositionSide();
                    if(marginType.equals("cross")&&positionSide2.equals(request.getPositionSide().toString())){
                        upl = positionRisk2.get(i).getUnrealizedProfit();
                        if(upl.compareTo(BigDecimal.ZERO)!=0) {
                            uplRatio = upl.multiply(BigDecimal.valueOf(1).subtract(upl)).divide(upl, 4, BigDecimal.ROUND_DOWN);//PnL*(1-PnL)/PnL
                        }
                    }
                }
                if(!ObjectUtils.isEmpty(upl)&&!ObjectUtils.isEmpty(uplRatio)) {

                    if(upl.compareTo(strategy.getStopProfit())<0){
                        redisUtils.del(placeOrderKey);
                        this.logsService.insertLogs(strategy.getSymbol() + " 收益为负取消下单:收益="+upl+" 收益率="+uplRatio,
                                strategy.getUserId(), LogEnum.ERROR.getType(), strategy.getBourseId());
                        // A cancelled close returns zero, and doPosition then skips the relation
                        // update.
                        return BigDecimal.ZERO;
                    }

                }
                if (!ObjectUtils.isEmpty(upl)){
                    UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId())
                            .text("平仓: - 交易所 "+strategy.getBourseId()+" - 交易对 "+strategy.getSymbol()+" - 收益="+upl+" 收益率="+uplRatio)
                            .build();

                    this.userErrorsService.save(userErrors);
                }else {

                    UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId())
                            .text("平仓: - 交易所 "+strategy.getBourseId()+" - 交易对 "+strategy.getSymbol()+" - 收益=0.0 收益率=0.0")
                            .build();

                    this.userErrorsService.save(userErrors);
                }
            }
            Order order = null;
            try {
                // The request object is the one doPosition shares among followers, already changed
                // for this follower's quantity and side.
                order = client.postOrder(request.getSymbol(), request.getSide(), request.getPositionSide(), OrderType.MARKET, null, request.getQuantity(),
                        null, null, request.getNewClientOrderId(), null, null, null);
            }catch (Exception e){
                e.printStackTrace();
                String message = e.getMessage();

                UserErrors userErrors = UserErrors.builder().userId(strategy.getUserId())
                        .text("下单异常: - 交易所 "+strategy.getBourseId()+" - 交易对 "+strategy.getSymbol()+" - 异常信息: "+message)
                        .build();

                this.userErrorsService.save(userErrors);

                if(message.contains("[Executing] -4061")){

                    try {
                        client.changePositionSide(true);
                        // The retry goes through this method again, so the caller gets its result.
                        return placeOrderPosition(strategy,request,type,switched);
                    }catch (Exception e1){
                        e1.printStackTrace();
                        String message1 = e.getMessage();

                        UserErrors userErrors1 = UserErrors.builder().userId(strategy.getUserId())
                                .text("币安切换持仓方向失败: - 交易所 "+strategy.getBourseId()+" - 交易对 "+strategy.getSymbol()+" - 异常信息: "+message1)
                                .build();

                        this.userErrorsService.save(userErrors1);

                        redisUtils.del(placeOrderKey);
                    }

                }

                // Errors other than the position-mode marker, and failed switches, both end with
                // zero.
                redisUtils.del(placeOrderKey);
                return BigDecimal.ZERO;
            }

            // On an open this empty object is never read; only the close branch replaces it with
            // the stored take.
            PositionrbtTake positionTake = new PositionrbtTake();
            if(switched.equals("close")) {
                LambdaQueryWrapper<PositionrbtTake> lambdaTake = QueryLambda.getLambda();
                lambdaTake.eq(PositionrbtTake::getStragyId, strategy.getId())
                        .eq(PositionrbtTake::getDirection, strategy.getDirection())
                        .eq(PositionrbtTake::getState, 0); //获取该策略的非平仓仓位
                // This lookup has to run before getOrderDetail. insertRecords marks the open take
                // as closed and, for type 0 strategies, creates a fresh one, so a later query
                // would no longer find the take whose average open price the profit below needs.
                positionTake = positionrbtTakeService.getOne(lambdaTake);
            }

            // The log goes to the follower's user id, since strategy is the follower's copy.
            logsService.insertLogs(request.getSymbol() + " 下单:side:"+request.getSide()+" switch:"+switched+" posSide:"+request.getPositionSide()+" ",
                    strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());


            //查询该订单最终状态
            getOrderDetail(strategy,order,client,type,switched,request);
            // If no open take was found, positionTake is null and reading its average price below
            // throws; the outer catch turns that into zero.
            BigDecimal pnl = BigDecimal.ZERO;
            // Uses the same profit formula as insertRecords, but on the postOrder response.
            // Example: cumQuote 1000 and executedQty 0.5 give an average of 2000; with an average
            // open price of 1900, (2000 - 1900) * 0.5 = 50 on a long and -50 on a short. A zero
            // executedQty makes the division throw, which is caught below and yields zero.
            if(switched.equals("close")) {
                //计算收益
                BigDecimal limitPrice = order.getCumQuote().divide(order.getExecutedQty(),8,BigDecimal.ROUND_DOWN);//委托均价market
                //pnl=(卖价格-买入价格) *量
                pnl = limitPrice.subtract(positionTake.getTakeAvgPrice());
                pnl = pnl.multiply(order.getExecutedQty());
                return positionTake.getDirection()==1 ? pnl.negate() : pnl;
            }
            // An open placed returns its filled quantity.
            return order.getExecutedQty();

        } catch (Exception ex) {
            // Any error after the order was posted, including one from getOrderDetail, also yields
            // zero although the exchange order may have filled.
            ex.printStackTrace();

            redisUtils.del(placeOrderKey);

        }
        // Reached after any exception caught above.
        return BigDecimal.ZERO;
    }
    /**
     * Stand-alone check of the client: it builds a client from literal strings, reads position
     * risk for LINKUSDT, keeps cross LONG entries, and prints "4061" when the error carries the
     * marker that placeOrder retries on.
     */
    public static void main(String[] args) {
        RequestOptions options = new RequestOptions();
        SyncRequestClient client = SyncRequestClient.create("YOUR_API_KEY", "YOUR_SECRET_KEY", options);
        try {
            List<PositionRisk> positionRisk = client.getPositionRisk("LINKUSDT",null);
            List<PositionRisk> collect = positionRisk.stream().filter(item -> {
                return item.getMarginType().equals("cross") && item.getPositionSide().equals("LONG");
            }).collect(Collectors.toList());
            // get(0) throws when no cross LONG entry exists; the catch below then prints the stack
            // trace.
            BigDecimal positionamt = collect.get(0).getPositionAmt();
        }catch (Exception e){
            e.printStackTrace();
            String message = e.getMessage();
            if(message.contains("[Executing] -4061")){
               System.out.println("4061");
            }
        }


    }

    /**
     * Follows a posted order to its final state. CANCELED, EXPIRED or REJECTED releases the order
     * key, and FILLED writes the record.
     */
    @Async
    public void getOrderDetail(PositionrbtStragy strategy,
                               Order order,
                               SyncRequestClient client,
                               Integer type,String switched,BianOrderPositionRbt request){
        // Rebuilt from the same strategy fields as the caller, so it names the key that placeOrder
        // or placeOrderPosition would release.
        String placeOrderKey = "contract_place_order_key:" + strategy.getTakeId()+strategy.getUserId()+strategy.getSymbol();
        // A missing order means nothing can be polled, so only the key is released.
        if (ObjectUtils.isEmpty(order)) {
            redisUtils.del(placeOrderKey);
            return;
        }
        //查询订单详情
        Order detail = client.getOrder(request.getSymbol(), order.getOrderId(), null);

        // These three statuses are final without a fill, so no record is written and the key is
        // freed for a new attempt.
        if(detail.getStatus().equals("CANCELED") || detail.getStatus().equals("EXPIRED") || detail.getStatus().equals("REJECTED")){
            redisUtils.del(placeOrderKey);
            return;
        }
        // Any other status than FILLED queries the exchange again after a pause of 1 s.
        if (!detail.getStatus().equals("FILLED")) {
            try {
                // An interrupt restores the flag and the poll continues anyway.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Each poll is a nested call, so an order that stays in a non-final status keeps this
            // thread looping, one call per second.
            getOrderDetail(strategy,order,client,type,switched,request);
            return;
        }
        //写入订单记录
        insertRecords(strategy,detail,type,order.getClientOrderId(),order.getOrderId(),client,switched,request);

    }


    /**
     * Books one FILLED order: computes price and quantity, refreshes the open take from the
     * exchange's position data, saves a record, releases the order key, then books fees and profit
     * share and mirrors the order to followers. An exception before the record is saved leaves no
     * record and reaches the caller.
     */
    private void insertRecords(PositionrbtStragy strategy, Order order, Integer type,
                               String clientOrderId, Long ordId,SyncRequestClient client,
                               String switched,BianOrderPositionRbt request) {
        // Long strategies (direction 0) clear the first pair and short ones (direction 1) the
        // second pair once the fill is recorded; all four share the suffix takeId+userId+symbol.
        String bigPriceKey = "contract_market_big_price:"+strategy.getTakeId()+strategy.getUserId()+strategy.getSymbol();
        String smallPriceKey = "contract_market_small_price:"+strategy.getTakeId()+strategy.getUserId()+strategy.getSymbol();

        String emptyBigPriceKey = "market_empty_big_price:"+strategy.getTakeId()+strategy.getUserId()+strategy.getSymbol();
        String emptySmallPriceKey = "market_empty_small_price:"+strategy.getTakeId()+strategy.getUserId()+strategy.getSymbol();

        //获取该策略的非平仓仓位
        LambdaQueryWrapper<PositionrbtTake> lambdaTake = QueryLambda.getLambda();
        // The open take (state 0) of this strategy and direction; both branches write to it, so a
        // missing take throws a NullPointerException.
        lambdaTake.eq(PositionrbtTake::getStragyId, strategy.getId())
                .eq(PositionrbtTake::getDirection, strategy.getDirection())
                .eq(PositionrbtTake::getState, 0);
        PositionrbtTake positionTake = positionrbtTakeService.getOne(lambdaTake);


        String placeOrderKey = "contract_place_order_key:" + strategy.getTakeId()+strategy.getUserId()+strategy.getSymbol();

        // The configuration row with buyDeduct, sellDeduct and profitAllot used for this fill.
        SysConfig config = configService.getOne(null);

        // isFirstOrder becomes 1 only on a type 0 open and replenishmentTimes is set only on a
        // type 1 open; otherwise both stay 0, and an open of type 0 or 2 writes that 0 into the
        // take's count.
        Integer isFirstOrder = 0;
        //补仓次数
        Integer replenishmentTimes = 0;
        BigDecimal limitPrice = BigDecimal.ZERO;
        BigDecimal quantity = BigDecimal.ZERO;
        //订单类型
        String ordType = request.getOrderType().toString();
        //订单状态
        String state = order.getStatus();
        //杠杆率
        Integer lever = strategy.getLeveRate();
        String side = request.getSide().toString();
        BigDecimal pnl = BigDecimal.ZERO;

        // An executedQty of zero makes the division throw. Example: cumQuote 301.5 and executedQty
        // 3 give an average price of 100.50000000.
        if (state.equals("FILLED") || state.equals("NEW")) {
            //成交量
            quantity = order.getExecutedQty();
            //委托均价
            limitPrice = order.getCumQuote().divide(order.getExecutedQty(),8,BigDecimal.ROUND_DOWN);
        }
        BigDecimal profit ;
        BigDecimal deductPrice;
        // An open takes its position figures from the exchange after the fill, not from the order.
        if (switched.equals("open")) {

            //position
            BigDecimal lastPrice = BigDecimal.ZERO;//最新价格
            BigDecimal imr = BigDecimal.ZERO;//保证金
            BigDecimal upl = BigDecimal.ZERO;//盈亏
            BigDecimal uplRatio = BigDecimal.ZERO;//收益率
            BigDecimal liqPx = BigDecimal.ZERO;//预计爆仓价格
            BigDecimal pos = BigDecimal.ZERO;//持仓数量
            BigDecimal avgPrice = BigDecimal.ZERO;//买入均价
            String requestedSide = request.getPositionSide().toString();
            String marginType = "";
            String positionSide2 = "";

            // As in placeOrder, the last cross entry on the requested side supplies mark price,
            // entry price, unrealized profit, liquidation price and amount.
            List<PositionRisk> positionRisk2 = client.getPositionRisk( request.getSymbol(),request.getPositionSide());
            for(int i =0;i<positionRisk2.size();i++){

                marginType = positionRisk2.get(i).getMarginType();
                positionSide2 = positionRisk2.get(i).getPositionSide();
                if(marginType.equals("cross")&&positionSide2.equals(requestedSide)){
                    lastPrice = positionRisk2.get(i).getMarkPrice();
                    avgPrice = positionRisk2.get(i).getEntryPrice();
                    upl = positionRisk2.get(i).getUnrealizedProfit();
                    liqPx = positionRisk2.get(i).getLiquidationPrice();
                    pos = positionRisk2.get(i).getPositionAmt();
                }
            }

            //通过账号信息取出保证金
            AccountInformation positions = client.getAccountInformation();
            List<Position> posList = positions.getPositions();
            // Keeps cross-margin positions (isolated false) on the requested side for this symbol;
            // get(0) below throws if none remains.
            List<Position> collect = posList.stream().filter(item -> {
                return item.getIsolated() == false && item.getPositionSide().equals(requestedSide) && item.getSymbol().equals(request.getSymbol());
            }).collect(Collectors.toList());
            Position position = collect.get(0);
            BigDecimal initialMargin = position.getInitialMargin();
            if(initialMargin.compareTo(BigDecimal.ZERO)!=0){
                // The ratio is unrealized profit over initial margin, as a percentage with 4
                // decimals. Example: profit 12 on margin 200 gives 0.06, then 6.0000; a zero
                // margin keeps both ratio and margin at zero.
                uplRatio = position.getUnrealizedProfit().divide(initialMargin,8,BigDecimal.ROUND_DOWN).multiply(BigDecimal.valueOf(100)).setScale(4,BigDecimal.ROUND_DOWN);
                imr = initialMargin;
            }else {
                uplRatio = BigDecimal.ZERO;
                imr = BigDecimal.ZERO;
            }

            // Null fallbacks: mark and entry price fall back to this fill's average price, profit
            // to pnl, which is zero on an open, and the rest to zero.
            imr = ObjectUtils.isEmpty(imr) ? BigDecimal.ZERO : imr.setScale(8,BigDecimal.ROUND_DOWN);
            lastPrice = ObjectUtils.isEmpty(lastPrice) ? limitPrice : lastPrice.setScale(8,BigDecimal.ROUND_DOWN);
            avgPrice = ObjectUtils.isEmpty(avgPrice) ? limitPrice : avgPrice.setScale(8,BigDecimal.ROUND_DOWN);
            upl = ObjectUtils.isEmpty(upl) ? pnl : upl.setScale(8,BigDecimal.ROUND_DOWN);
            uplRatio = ObjectUtils.isEmpty(uplRatio) ? BigDecimal.ZERO : uplRatio.setScale(4,BigDecimal.ROUND_DOWN);
            liqPx = ObjectUtils.isEmpty(liqPx) ? BigDecimal.ZERO : liqPx.setScale(8,BigDecimal.ROUND_DOWN);
            liqPx = ObjectUtils.isEmpty(liqPx) ? BigDecimal.ZERO : liqPx.setScale(8,BigDecimal.ROUND_DOWN);
            pos = ObjectUtils.isEmpty(pos) ? BigDecimal.ZERO : pos;
            profit = BigDecimal.ZERO;
            // The quote amount actually traded, which is the base for the fee.
            BigDecimal orderPrice = order.getCumQuote();//cumquote
            // The open fee is the traded amount (cumQuote) times buyDeduct, as the close fee below.
            // Example: 0.5 filled at 2000 is 1000, and buyDeduct 0.001 gives 1.
            deductPrice = orderPrice.multiply(config.getBuyDeduct()); //买入手续费
            // A first order marks the strategy with isFirst 1 and saves it, and restarts the
            // take's accumulated avgPrice at zero before this fill is added.
            if(type == 0){
                logsService.insertLogs(strategy.getSymbol()+ " 首单买进成功 - 成交价格:"+limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                isFirstOrder = 1; //首单为1
                strategy.setIsFirst(isFirstOrder);
                positionrbtTakeService.updateByStragyId(strategy);
                positionTake.setAvgPrice(BigDecimal.ZERO); //仓位当前的买入均价
                positionTake.setOpenPrice(limitPrice);
            }
            if(type == 1){
                logsService.insertLogs(strategy.getSymbol()+ " 加仓买进成功 - 数量:"+quantity+",成交价格:"+limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                // The count is the open take's: a follower's strategy is read without the take join.
                strategy.setBuyInNum(positionTake.getBuyInNum());
                // The follower's strategy is read without the take join, so the count comes from
                // the take. Example: a take count of 3 gives 4 for the record and the take.
                replenishmentTimes = strategy.getBuyInNum() + 1;
                // The limit is only logged, when the count before this add equals 7 or the
                // strategy's num; nothing here blocks further adds.
                if(strategy.getBuyInNum() == 7 || strategy.getBuyInNum() == strategy.getNum()){
                    logsService.insertLogs(strategy.getSymbol()+ " 补仓次数达到上限", strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
                }
            }
            if(type ==2){
                logsService.insertLogs(strategy.getSymbol()+ " 手动加仓买进成功 - 数量:"+quantity+",成交价格:"+limitPrice, strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());
            }
            // Guards the addition below, which sums each fill's average price into avgPrice.
            if(ObjectUtils.isEmpty(positionTake.getAvgPrice())){
                positionTake.setAvgPrice(BigDecimal.ZERO);
            }
            //合约量负数兼容
            if(pos.compareTo(BigDecimal.ZERO) < 0){
                // A short position reports a negative amount, so it is stored as its absolute
                // value: -0.5 becomes 0.5.
                pos = pos.multiply(BigDecimal.valueOf(-1));
            }
            //信号占用兼容
            if(imr.compareTo(BigDecimal.ZERO) < 0){
                // The margin is stored as an absolute value for the same reason.
                imr = imr.multiply(BigDecimal.valueOf(-1));
            }
            //合约量
            positionTake.setTakeNum(pos);
            //信号占用 堆仓时
            positionTake.setTakeAmount(imr);
            //补仓次数
            positionTake.setBuyInNum(replenishmentTimes);
            //买入均价 此为多个订单的累计数
            positionTake.setAvgPrice(positionTake.getAvgPrice().add(limitPrice));
            //最新价格
            positionTake.setLastPrice(lastPrice);
            //未实现盈亏
            positionTake.setProfit(upl);
            //收益率
            positionTake.setProfitRate(uplRatio);
            //预计爆仓价
            positionTake.setLiqPx(liqPx);
            //杠杠率
            positionTake.setLeveRate(lever);
            //单量的委托均价
            positionTake.setTakeAvgPrice(avgPrice);
            // The take keeps "buy" for any open, long or short.
            positionTake.setOrderType("buy");

        } else {
            // On a close, profit is based on the take's average open price (takeAvgPrice), not on
            // avgPrice.
            BigDecimal orderPrice = order.getCumQuote();//cumquote
            // Profit is (average close price - the position's average open price) * executed
            // quantity, negated for a short. Example: average 100, close 110, quantity 2 gives 20
            // on a long and -20 on a short.
            pnl = limitPrice.subtract(positionTake.getTakeAvgPrice());//委托均价market - 买入均价open
            //pnl=(卖价-买价)*量（做多） (平多时)
            pnl = pnl.multiply(quantity);
            profit = positionTake.getDirection()==1 ? pnl.negate() : pnl;
            // The close fee uses sellDeduct on the traded amount, as the open fee uses buyDeduct.
            deductPrice =orderPrice.multiply(config.getSellDeduct()); //卖出手续费
            // A robot close clears isFirst, so the strategy's next cycle starts again with a first
            // order.
            if(type == 1){
                logsService.insertLogs(strategy.getSymbol()+ " 卖出成功 - 数量:"+quantity+",成交价格:"+limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());
                strategy.setIsFirst(0);
                positionrbtTakeService.updateByStragyId(strategy);
            }

            // A manual close also disables the strategy besides clearing isFirst.
            if(type == 2){
                logsService.insertLogs(strategy.getSymbol()+ " 手动卖出成功 - 数量:"+quantity+",成交价格:"+limitPrice, strategy.getUserId(), LogEnum.EARNING.getType(), strategy.getBourseId());
                strategy.setEnabled(0);//手动平仓- 策略置为 0
                strategy.setIsFirst(0);
                positionrbtTakeService.updateByStragyId(strategy);
            }
            //策略类型为1时平仓后停用策略
            if(strategy.getType()==1){
                // Strategies of type 1 stop after any close; type 0 strategies get a new take
                // further down instead.
                strategy.setEnabled(0);
                positionrbtTakeService.updateByStragyId(strategy);
            }


            // State true marks the take closed, so the state 0 queries no longer find it.
            positionTake.setState(true);
            positionTake.setOrderType("sell");
            positionTake.setClosePrice(limitPrice);
        }

        /**
         * 订单记录
         */
        String typePlace = "";
        // Directions other than 0 and 1 leave the record's type empty and clear no price keys.
        if(strategy.getDirection()==0){
            typePlace = "long";
            redisUtils.del(bigPriceKey,smallPriceKey);
        }else if(strategy.getDirection()==1){
            typePlace = "short";
            redisUtils.del(emptyBigPriceKey,emptySmallPriceKey);
        }

        // orderId parses the client order id as a Long, so it must be the numeric id generated in
        // placeOrder or placeOrderPosition.
        PositionrbtRecord record = PositionrbtRecord.builder().stragyId(strategy.getId())
                //交易对
                .instrumentId(strategy.getSymbol())
                //客户端订单号
                .orderId(Long.valueOf(order.getClientOrderId()))
                //委托均价
                .price(limitPrice)
                //成交数量
                .orderQty(quantity)
                //手续费
                .fee(deductPrice)
                //订单类型
                .orderType(ordType)
                //订单状态  FILLED
                .state(state)
                //杠杆率
                .leveRate(lever + "")
                //盈亏
                .profit(profit)
                //下单方向
                .type(typePlace)
                //买卖方向
                .orderSide(side)
                //加单次数
                .buyInNum(replenishmentTimes)
                //仓位ID
                .takeId(positionTake.getId())
                //是否首单
                .isFirst(isFirstOrder)
                //委托数量
                .entrustNum(new BigDecimal(request.getQuantity()))
                //平台订单号
                .takeOrderId(ordId + "")
                //开平仓
                .switched(switched)
                .build();
        // The record is saved before the order key is released, so the latest-record spacing check
        // already sees this fill.
        positionrbtRecordService.save(record);

        // The key is released once here; the read that follows checks whether it still holds
        // content after the delete.
        redisUtils.del(placeOrderKey);

        //获取orderKey信息
        String content = redisUtils.get(placeOrderKey);

        //删除后仍存在则再次删除
        if(!ObjectUtils.isEmpty(content)) {

            // A key that still holds content is stored as a diagnostic row, deleted again, and
            // checked once more by delOrderKey.
            UserErrors userErrors1 = UserErrors.builder().userId(strategy.getUserId())
                    .text("第二次获取orderKey" + " - 内容: "+content+" - 交易对 " + strategy.getSymbol()+ " key："+placeOrderKey)
                    .build();

            this.userErrorsService.save(userErrors1);

            redisUtils.del(placeOrderKey);

            delOrderKey(placeOrderKey,strategy);

        }

        // Saves the take's figures or its closed state after the record exists.
        positionrbtTakeService.updateById(positionTake);
        if(switched.equals("close")) {//平仓,策略是重复下单,创建新的仓位
            // A repeating strategy (type 0) gets a fresh open take after each close, which the
            // next first order will fill.
            if(strategy.getType()==0){
                positionrbtTakeService.createTake(strategy.getId());
            }
        }


        //更新资金
        try {

            // Latest record for this strategy and take, which is normally the one saved above.
            LambdaQueryWrapper<PositionrbtRecord> lambda = QueryLambda.getLambda();
            lambda.eq(PositionrbtRecord::getStragyId, strategy.getId()).eq(PositionrbtRecord::getTakeId,positionTake.getId())
                    .orderByDesc(PositionrbtRecord::getCreateTime).last("limit 1");
            PositionrbtRecord records = positionrbtRecordService.getOne(lambda);

            LambdaQueryWrapper<UserAssetFlow> lambdaFl = QueryLambda.getLambda();
            // A flow row for the same user and take with exactly the record's creation time means
            // this fill was already booked, so assets are not charged twice.
            lambdaFl.eq(UserAssetFlow::getUserId,strategy.getUserId())
                    .eq(UserAssetFlow::getCreateTime,records.getCreateTime()).eq(UserAssetFlow::getTakeId,records.getTakeId())
                    .orderByDesc(UserAssetFlow::getCreateTime).last("limit 1");
            //已有资产流水则不重复记录
            if(flowService.getOne(lambdaFl) != null){
                return;
            }

            // Assets and followers are handled only while the record is at most 10 seconds old.
            Long second = DateUtils.getSecond(DateUtils.localDateToDate(records.getCreateTime()));
            if (second > 10) {
                return;
            }

            // Fees and profit share are booked for this user before any follower is mirrored.
            updateAsset(strategy, order, type, deductPrice, profit, config,positionTake.getId());

            // doPosition treats this strategy's user as a leader, so a follower's own fill also
            // mirrors to that follower's followers.
            doPosition(request, strategy, limitPrice, switched, type, order);
        }catch (Exception e){
            // Errors from updateAsset or doPosition end here, including any that stop the follower
            // loop midway; the order key is released again.
            e.printStackTrace();

            UserErrors userErrors1 = UserErrors.builder().userId(strategy.getUserId())
                    .text("写入资产变动流水异常: "+" - 交易对 " + strategy.getSymbol())
                    .build();
            this.userErrorsService.save(userErrors1);
            redisUtils.del(placeOrderKey);
        }
    }

    /**
     * Second check and delete for an order key that still holds content after an earlier delete;
     * each time it is found, a diagnostic row is written.
     */
    public void delOrderKey(String key,PositionrbtStragy stragy){
        String content = redisUtils.get(key);

        //key仍存在则再次删除
        if(!ObjectUtils.isEmpty(content)) {
            redisUtils.del(key);
            UserErrors userErrors1 = UserErrors.builder().userId(stragy.getUserId())
                    .text("重复删除orderKey" + " - 内容: "+content+" - 交易对 " + stragy.getSymbol()+ " key："+key)
                    .build();

            this.userErrorsService.save(userErrors1);
        }
    }

    /**
     * 下单后资产修改
     *
     * @param strategy
     * @param order
     * @param type
     * @param deductPrice
     * @param profit
     * @param config
     */
    private void updateAsset(PositionrbtStragy strategy, Order order, Integer type, BigDecimal deductPrice, BigDecimal profit, SysConfig config, Long tkId) {
        // The marker is the user id alone, so a user's fee and profit booking runs one at a time
        // for all their strategies.
        String redisKey = strategy.getUserId()+"";


        // The bare user id serves as a per-user marker while the balance is changed. While the
        // marker is present, the method waits 1 s, calls itself again and returns.
        if(StringUtils.isNotEmpty(redisUtils.get(redisKey))){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            updateAsset(strategy, order, type, deductPrice, profit, config,tkId);
            return;
        }

        // The marker is set with an expiry argument of 5, so a holder that never reaches the
        // delete below blocks other calls only until it lapses.
        redisUtils.set(redisKey,"true",5L);


        // The asset is read after the marker is set, so no other booking for this user changes it
        // meanwhile.
        UserAsset asset = this.assetService.getById(strategy.getUserId());

        //资产修改前-记录
        BigDecimal before = asset.getUsdt();
        //扣除手续费
        asset.setUsdt(asset.getUsdt().subtract(deductPrice));

        //资产修改后-记录
        BigDecimal after = asset.getUsdt();

        // The fee is already deducted above for every fill; the side and type choose only the
        // flow's description, and an open with a type other than 0, 1 or 2 gets no fee flow.
        if (OrderSide.BUY.equals(order.getSide())) {
            if(type == 0){
                UserAssetFlow flow = new UserAssetFlow();
                flow.setUserId(strategy.getUserId());
                flow.setAmount(deductPrice);
                flow.setDescribe(strategy.getSymbol()+" 首单买进扣除手续费");
                flow.setFlowTypeId(AssetFlowEnum.PLATFORM.getType());
                flow.setIsAccount(false);
                flow.setStat(true);
                flow.setBefore(before);
                flow.setAfter(after);
                flow.setTakeId(tkId);

                flowService.save(flow);
            }
            if(type ==1){
                UserAssetFlow flow = new UserAssetFlow();
                flow.setUserId(strategy.getUserId());
                flow.setAmount(deductPrice);
                flow.setDescribe(strategy.getSymbol()+" 机器人加仓扣除手续费");
                flow.setFlowTypeId(AssetFlowEnum.PLATFORM.getType());
                flow.setIsAccount(false);
                flow.setStat(true);
                flow.setBefore(before);
                flow.setAfter(after);
                flow.setTakeId(tkId);

                flowService.save(flow);
            }

            if(type ==2){
                UserAssetFlow flow = new UserAssetFlow();
                flow.setUserId(strategy.getUserId());
                flow.setAmount(deductPrice);
                flow.setDescribe(strategy.getSymbol()+" 手动加仓扣除手续费");
                flow.setFlowTypeId(AssetFlowEnum.PLATFORM.getType());
                flow.setIsAccount(false);
                flow.setStat(true);
                flow.setBefore(before);
                flow.setAfter(after);
                flow.setTakeId(tkId);

                flowService.save(flow);
            }
        } else {
            // On the sell side only type 2 is called manual; every other type is described as a
            // robot sale.
            if(type ==2){
                UserAssetFlow flow = new UserAssetFlow();
                flow.setUserId(strategy.getUserId());
                flow.setAmount(deductPrice);
                flow.setDescribe(strategy.getSymbol() + " 手动卖出扣除手续费");
                flow.setFlowTypeId(AssetFlowEnum.PLATFORM.getType());
                flow.setIsAccount(false);
                flow.setStat(true);
                flow.setBefore(before);
                flow.setAfter(after);
                flow.setTakeId(tkId);

                flowService.save(flow);
            }else {
                UserAssetFlow flow = new UserAssetFlow();
                flow.setUserId(strategy.getUserId());
                flow.setAmount(deductPrice);
                flow.setDescribe(strategy.getSymbol() + " 机器人卖出扣除手续费");
                flow.setFlowTypeId(AssetFlowEnum.PLATFORM.getType());
                flow.setIsAccount(false);
                flow.setStat(true);
                flow.setBefore(before);
                flow.setAfter(after);
                flow.setTakeId(tkId);
                flowService.save(flow);
            }
        }

        // The platform share is taken on a close, long or short, with positive profit (an open's
        // profit is zero). Example: profit 20 and profitAllot 0.2 deduct 4. The flow's before
        // value is the balance after the fee.
        if (profit.compareTo(BigDecimal.ZERO) == 1) {//平仓盈利
            //扣除盈利比例
            profit = profit.multiply(config.getProfitAllot());//利润*平台分成比例
            // Uses the share computed above, not the full profit.
            asset.setUsdt(asset.getUsdt().subtract(profit));
            // The share's flow runs from the balance after the fee to the balance after the share.
            flowService.insertFlow(strategy.getUserId(), profit, "平台收益扣除", AssetFlowEnum.PLATFORM.getType(), false, true, after, asset.getUsdt());
        }
        // One update writes both the fee and the share deduction.
        this.assetService.updateById(asset);

        // The marker is removed only on this path; an exception before it leaves the marker until
        // it expires.
        redisUtils.del(redisKey);
    }

    /**
     * Moves a share of a follower's closing profit from the child's USDT balance to the parent's,
     * writing one flow for each side.
     */
    public void planProfit(Long childId, Long parentId, BigDecimal price, UserDocumentary userDoc, BigDecimal profit) {
        //子资产
        UserAsset assetChild = this.assetService.getById(childId);
        //父资产
        UserAsset assetParent = this.assetService.getById(parentId);
        // The first configuration row supplies the share rate; with an empty list sysConfig stays
        // null and reading the rate throws.
        List<SysConfig> list = configService.list();
        SysConfig sysConfig = null ;
        if(list.size()>0&&!ObjectUtils.isEmpty(list)){
            sysConfig = list.get(0);
        }
        // Example: profit 50 and incomeWithOrder 0.1 move 5 from child to parent.
        BigDecimal incomeWithOrder = sysConfig.getIncomeWithOrder();
        //跟单收益分成
        BigDecimal share = profit.multiply(incomeWithOrder);

        //1.子账户扣
        if (!ObjectUtils.isEmpty(assetChild)) {
            // The child's balance is reduced with no floor, so it can go below zero.
            BigDecimal childBefore = assetChild.getUsdt();
            assetChild.setUsdt(childBefore.subtract(share));
            BigDecimal childAfter = assetChild.getUsdt();
            this.assetService.updateById(assetChild);
            // Both flows use flow type 12; the child's is marked false and the parent's true in
            // the same argument position.
            this.flowService.insertFlow(childId, share, "合约跟单收益扣除:" + share, 12, false, true, childBefore, childAfter);

        }
        //2.父账户加
        if (!ObjectUtils.isEmpty(assetParent)) {
            BigDecimal parentBefore = assetParent.getUsdt();
            assetParent.setUsdt(parentBefore.add(share));
            BigDecimal parentAfter = assetParent.getUsdt();
            this.assetService.updateById(assetParent);
            // The parent's credit equals the child's debit exactly.
            this.flowService.insertFlow(parentId, share, "合约带单收益:" + share, 12, true, true, parentBefore, parentAfter);

        }
    }


    /**
     * Mirrors a leader's fill to each child user: syncs or creates the child's strategy copy,
     * sizes the child's order, places it with placeOrderPosition, and updates the relation's
     * totals. Each child is handled in turn, and a return inside the loop skips only that child.
     */
    public void doPosition(BianOrderPositionRbt request, PositionrbtStragy stragy, BigDecimal limitPrice, String switched,Integer type,Order order){
        // The leader's decline rows are read once and copied to every child strategy that is
        // created below.
        LambdaQueryWrapper<PositionrbtDecline> declinLamd = QueryLambda.getLambda();
        declinLamd.eq(PositionrbtDecline::getStragyId,stragy.getId());
        List<PositionrbtDecline> declines = positionrbtDeclineService.list(declinLamd);
        //下单数量
        String sz = request.getQuantity();
        //查询带单人是否开启带单
        LambdaQueryWrapper<Documentary> lambdaDo = new LambdaQueryWrapper<>();
        // Any active following for this leader opens the loop; the per-symbol check for each child
        // comes later.
        lambdaDo.eq(Documentary::getParentUserId,stragy.getUserId());
        lambdaDo.eq(Documentary::getState,1);
        List<Documentary> docList = documentaryService.list(lambdaDo);

        if(!ObjectUtils.isEmpty(docList)){

            //查询该策略的跟单关系
            LambdaQueryWrapper<UserDocumentary> lambdaDoc = new LambdaQueryWrapper<>();
            // Relations that link this leader strategy to child users.
            lambdaDoc.eq(UserDocumentary::getParentUserId, stragy.getUserId()).eq(UserDocumentary::getStragyId, stragy.getId());
            List<UserDocumentary> list = userDocumentaryService.list(lambdaDoc);

            list.forEach(relation -> {
                // Only NumberFormatException is caught per child; any other exception stops the
                // remaining children and reaches insertRecords' catch.
                try {
                    //校验apikey有关信息
                    LambdaQueryWrapper<CurrencyMandate> mandateLambda = QueryLambda.getLambda();
                    mandateLambda.eq(CurrencyMandate::getUserId,relation.getChildUserId())
                            .eq(CurrencyMandate::getCurrencyId,stragy.getBourseId());
                    CurrencyMandate mandate = currencyMandateService.getOne(mandateLambda);
                    if(!ObjectUtils.isEmpty(mandate)){
                        // An empty passphrase is passed instead of null when the key is checked.
                        if(ObjectUtils.isEmpty(mandate.getPassphrase())){
                            mandate.setPassphrase("");
                        }
                        // A key that fails validation skips this child with a log line, before any
                        // strategy change.
                        if(!currencyMandateService.checkApikey(mandate.getApikey(), mandate.getSecretkey(), mandate.getCurrencyId(), mandate.getPassphrase())){
                            this.logsService.insertLogs(stragy.getSymbol()+" apikey校验失效，跟单失败", Long.valueOf(relation.getChildUserId()), LogEnum.ERROR.getType(), stragy.getBourseId());
                            return;
                        }
                    }else {
                        this.logsService.insertLogs(stragy.getSymbol()+" apikey已被删除，跟单失败", Long.valueOf(relation.getChildUserId()), LogEnum.ERROR.getType(), stragy.getBourseId());
                        return;
                    }


                    if(!ObjectUtils.isEmpty(relation.getChildUserId())){

                        LambdaQueryWrapper<Documentary> lambdDoc = new LambdaQueryWrapper<>();
                        // Following must be active for this exact child and symbol; otherwise the
                        // child is skipped.
                        lambdDoc.eq(Documentary::getParentUserId,stragy.getUserId())
                                .eq(Documentary::getChildUserId,relation.getChildUserId())
                                .eq(Documentary::getCoinType,stragy.getSymbol())
                                .eq(Documentary::getState,1);
                        Documentary userDoc = documentaryService.getOne(lambdDoc);

                        if(!ObjectUtils.isEmpty(userDoc)){
                            //将新跟单信息给子账户:

                            LambdaQueryWrapper<PositionrbtStragy> stragyLamd = QueryLambda.getLambda();
                            // A child's copy is found by child user, trandonId and exchange id.
                            stragyLamd.eq(PositionrbtStragy::getUserId,relation.getChildUserId()).eq(PositionrbtStragy::getTrandonId,stragy.getTrandonId())
                                    .eq(PositionrbtStragy::getBourseId, stragy.getBourseId());
                            PositionrbtStragy stragyL = positionrbtStragyMapper.selectOne(stragyLamd);

                            if(!ObjectUtils.isEmpty(stragyL)){

                                // An existing copy is overwritten with the leader's settings and
                                // saved with enabled 0 each time.
                                stragyL.setProfitCallback(stragy.getProfitCallback());
                                stragyL.setLeveRate(stragy.getLeveRate());
                                stragyL.setSymbol(stragy.getSymbol());
                                stragyL.setDirection(stragy.getDirection());
                                stragyL.setStopProfit(stragy.getStopProfit());
                                stragyL.setStopLessRate(stragy.getStopLessRate());
                                stragyL.setProfitCallback(stragy.getProfitCallback());
                                stragyL.setCreateType(stragy.getCreateType());
                                stragyL.setEnabled(0);
                                stragyL.setFirstOrder(stragy.getFirstOrder());
                                stragyL.setLeveRate(stragy.getLeveRate());
                                stragyL.setNum(stragy.getNum());
                                stragyL.setIsDouble(stragy.getIsDouble());
                                stragyL.setIsScale(stragy.getIsScale());
                                stragyL.setType(stragy.getType());
                                stragyL.setBourseId(stragy.getBourseId());
                                stragyL.setTrandonId(stragy.getTrandonId());
                                stragyL.setUserId(Long.valueOf(relation.getChildUserId()));

                                positionrbtStragyMapper.updateById(stragyL);

                                // The decline is attached after the update, so it only travels in
                                // memory with stragyL; the leader's decline object itself gets the
                                // child's strategy id.
                                PositionrbtDecline decline = stragy.getDecline();
                                if(!ObjectUtils.isEmpty(decline)) {
                                    decline.setStragyId(stragyL.getId());
                                    stragyL.setDecline(decline);
                                }
                            }else {
                                // A new copy takes the leader's settings, enabled 0 and the
                                // child's user id.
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
                                // After the insert stragyL carries its new id, which the copied
                                // decline rows point to.
                                positionrbtStragyMapper.insert(stragyL);
                                for (PositionrbtDecline oldDecline : declines) {
                                    PositionrbtDecline decline = PositionrbtDecline.builder().rate(oldDecline.getRate())
                                            .multiple(oldDecline.getMultiple())
                                            .num(oldDecline.getNum())
                                            .stragyId(stragyL.getId())
                                            .backRate(oldDecline.getBackRate()).build();
                                    positionrbtDeclineService.save(decline);
                                }
                                PositionrbtDecline decline = stragy.getDecline();
                                if(!ObjectUtils.isEmpty(decline)) {
                                    decline.setStragyId(stragyL.getId());
                                    stragyL.setDecline(decline);
                                }
                            }

                            // A relation with no type skips sizing and order placement for this
                            // child.
                            if(!ObjectUtils.isEmpty(userDoc)&&!ObjectUtils.isEmpty(userDoc.getType())){

                                BigDecimal onedayPrice = userDoc.getOnedayPrice();

                                //1.判断跟单类型
                                //2.判断跟单一次金额是否满足需求
                                //3.判断单日额度金额是否满足需求
                                boolean flag = true;
                                // Sizing and the daily and total limits apply only to opens;
                                // closes always proceed.
                                if(switched.equals("open")){

                                    // Type 0 copies the leader's filled quantity while the
                                    // leader's traded amount is below documentPrice. Example:
                                    // documentPrice 500 copies at cumQuote 300, while 600 sets
                                    // "0", which placeOrderPosition refuses.
                                    if(userDoc.getType()==0){

                                        BigDecimal documentPrice = userDoc.getDocumentPrice();
                                        if(order.getCumQuote().compareTo(documentPrice)<0){
                                            request.setQuantity(order.getExecutedQty()+"");
                                        }else {
                                            request.setQuantity("0");
                                        }
                                    }else if(userDoc.getType()==1){

                                        //下单数量 = 父单数量*单位基准
                                        BigDecimal unitBenchmark = userDoc.getUnitBenchmark();
                                        BigDecimal orderAmount = new BigDecimal(sz);
                                        // Example: leader quantity 2 and unitBenchmark 0.5 give
                                        // placeNum 1. The amount compared with onedayPrice is 1 *
                                        // the leader's average price.
                                        BigDecimal placeNum = orderAmount.multiply(unitBenchmark);
                                        // A size at or above onedayPrice also becomes "0".
                                        if(placeNum.multiply(limitPrice).compareTo(onedayPrice)<0){
                                            request.setQuantity(placeNum+"");
                                        }else {
                                            request.setQuantity("0");
                                        }
                                    }

                                    // Today's amount above onedayPrice blocks the open for this
                                    // child.
                                    if(!ObjectUtils.isEmpty(userDoc.getOnedayPrice()))
                                        if(relation.getTodayAmout().compareTo(userDoc.getOnedayPrice())>0){
                                            flag = false;
                                        }

                                    if(!ObjectUtils.isEmpty(userDoc.getMaxPrice())) {
                                        if(!ObjectUtils.isEmpty(userDoc.getMaxPrice())){
                                            // A zero maxPrice means no total cap; otherwise a
                                            // total above it blocks the open.
                                            if (userDoc.getMaxPrice().compareTo(BigDecimal.ZERO) != 0){
                                                if(relation.getTotalAmount().compareTo(userDoc.getMaxPrice())>0){
                                                    flag = false;
                                                }
                                            }

                                        }

                                    }
                                }
                                if(flag){
                                    // sz is the leader's original quantity, so a zero leader
                                    // quantity skips the child whatever its own sizing gave.
                                    if(new BigDecimal(sz).compareTo(BigDecimal.ZERO)>0){

                                        //子策略无仓位时创建仓位
                                        List<PositionrbtTake> byStragyId = positionrbtTakeService.getByStragyId(stragyL.getId());
                                        // A take is created when the child strategy has none, or
                                        // when its createType is 2 and it has fewer than two.
                                        if (CollectionUtils.isEmpty(byStragyId)||(stragyL.getCreateType()==2&&byStragyId.size()<2)) {
                                            positionrbtTakeService.createTake(stragyL.getId());
                                        }

                                        // The request object is shared by all followers and is
                                        // changed in place. sz keeps the leader's original
                                        // quantity for sizing. On close each follower closes what
                                        // its own open take on this side holds.
                                        if(switched.equals("close")){
                                            LambdaQueryWrapper<PositionrbtTake> takeLamd = QueryLambda.getLambda();
                                            takeLamd.eq(PositionrbtTake::getStragyId, stragyL.getId())
                                                    .eq(PositionrbtTake::getDirection, stragy.getDirection())
                                                    .eq(PositionrbtTake::getState, 0);
                                            PositionrbtTake take = positionrbtTakeService.getOne(takeLamd);
                                            request.setQuantity(ObjectUtils.isEmpty(take) ? "0" : take.getTakeNum() + "");
                                        }
                                        // The child trades the leader's direction: 0 gives LONG
                                        // and anything else SHORT; the buy or sell side is kept
                                        // from the leader's request.
                                        request.setPositionSide(stragy.getDirection()==0 ? PositionSide.LONG:PositionSide.SHORT);
                                        // Zero means refused or failed; otherwise a close gives
                                        // profit and an open gives the filled quantity.
                                        BigDecimal profit = placeOrderPosition(stragyL, request, type, switched);
                                        BigDecimal volume = new BigDecimal(request.getQuantity());
                                        //成交金额: 委托数量*委托均价
                                        BigDecimal tradedAmount = volume.multiply(limitPrice).setScale(8,BigDecimal.ROUND_DOWN);

                                        // The update entity carries the relation's id and user ids
                                        // plus only the totals changed below.
                                        UserDocumentary build = UserDocumentary.builder().childUserId(relation.getChildUserId().toString()).parentUserId(stragy.getUserId().toString()).id(relation.getId()).build();
                                        if(switched.equals("close")){
                                            // A close with zero result, refused, failed or exactly
                                            // flat, changes nothing on the relation.
                                            if(profit.compareTo(BigDecimal.ZERO)==0){
                                                return;
                                            }

                                            //平仓后收益计算
                                            if(!ObjectUtils.isEmpty(profit)&&profit.compareTo(BigDecimal.ZERO)>0) {
                                                planProfit(Long.valueOf(relation.getChildUserId()), stragy.getUserId(), tradedAmount, relation, profit);
                                                build.setProfit(profit.add(relation.getProfit()));
                                            }
                                        }else {
                                            // An open that was refused or failed returns zero and
                                            // adds nothing.
                                            if(profit.compareTo(BigDecimal.ZERO)==0){
                                                return;
                                            }
                                            //单金额记录
                                            build.setTodayAmout(tradedAmount.add(relation.getTodayAmout()));
                                            build.setTotalAmount(tradedAmount.add(relation.getTotalAmount()));
                                        }
                                        userDocumentaryService.updateById(build);

                                    }

                                }
                            }

                        }
                    }
                } catch (NumberFormatException e) {
                    // A quantity or id that is not a number is printed and skips only this child.
                    e.printStackTrace();
                }

            });
        }
    }



}

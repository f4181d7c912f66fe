/*
 * Places perpetual-swap orders on the exchange with each user's stored keys (the CurrencyMandate
 * row with currency id 1) and books the outcome locally: a current position row, one record per
 * order, the USDT balance and fee flows. placeOrder picks isolated or cross margin and a limit,
 * post_only or plan order. The chosen helper sends it and hands any miss to retry; getOrderInfo
 * then books the order, and doPosition splits profit and copies the order to followers through
 * placeOrderPosition. lightningLiquidation, doPositionForType and cancelOrder act for the user
 * first, then call themselves once per follower. The remaining methods only read exchange data.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.common.enums.AssetFlowEnum;
import com.common.result.CommonResult;
import com.common.utils.JsonUtils;
import com.core.huobiusdt.enums.DirectionEnum;
import com.core.huobiusdt.enums.OffsetEnum;
import com.core.huobiusdt.request.SwapCancelRequest;
import com.core.huobiusdt.request.SwapCrossCancelRequest;
import com.core.huobiusdt.request.SwapCrossLightningClosePositionRequest;
import com.core.huobiusdt.request.SwapCrossOrderInfoRequest;
import com.core.huobiusdt.request.SwapCrossOrderRequest;
import com.core.huobiusdt.request.SwapCrossTriggerCancelRequest;
import com.core.huobiusdt.request.SwapCrossTriggerOpenordersRequest;
import com.core.huobiusdt.request.SwapCrossTriggerOrderRequest;
import com.core.huobiusdt.request.SwapLightningClosePositionRequest;
import com.core.huobiusdt.request.SwapOrderInfoRequest;
import com.core.huobiusdt.request.SwapOrderRequest;
import com.core.huobiusdt.request.SwapTpslCancelRequest;
import com.core.huobiusdt.request.SwapTpslOpenordersRequest;
import com.core.huobiusdt.request.SwapTpslOrderRequest;
import com.core.huobiusdt.request.SwapTriggerCancelRequest;
import com.core.huobiusdt.request.SwapTriggerOpenordersRequest;
import com.core.huobiusdt.request.SwapTriggerOrderRequest;
import com.core.huobiusdt.response.SwapAvailableLevelRateResponse;
import com.core.huobiusdt.response.SwapContractInfoResponse;
import com.core.huobiusdt.response.SwapCrossAvailableLevelRateResponse;
import com.core.huobiusdt.response.SwapCrossLightningClosePositionResponse;
import com.core.huobiusdt.response.SwapCrossOrderInfoResponse;
import com.core.huobiusdt.response.SwapCrossOrderResponse;
import com.core.huobiusdt.response.SwapCrossPositionInfoResponse;
import com.core.huobiusdt.response.SwapCrossTriggerOpenordersResponse;
import com.core.huobiusdt.response.SwapCrossTriggerOrderResponse;
import com.core.huobiusdt.response.SwapFeeResponse;
import com.core.huobiusdt.response.SwapFundingRateResponse;
import com.core.huobiusdt.response.SwapIndexResponse;
import com.core.huobiusdt.response.SwapLightningClosePositionResponse;
import com.core.huobiusdt.response.SwapOrderInfoResponse;
import com.core.huobiusdt.response.SwapOrderResponse;
import com.core.huobiusdt.response.SwapPositionInfoResponse;
import com.core.huobiusdt.response.SwapTpslOpenordersResponse;
import com.core.huobiusdt.response.SwapTriggerOpenordersResponse;
import com.core.huobiusdt.response.SwapTriggerOrderResponse;
import com.core.huobiusdt.service.MarketAPIService;
import com.core.huobiusdt.service.TradeAPIService;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.Documentary;
import com.core.pojo.SysConfig;
import com.core.pojo.UserAsset;
import com.core.pojo.UserDocumentary;
import com.core.pojo.UserErrors;
import com.core.pojo.UserPositionRecords;
import com.core.pojo.UserPositionTradingon;
import com.portal.form.PositionPlaceOrderForm;
import com.portal.form.ProfitAndLossForm;
import com.portal.query.LightningLiquidationRuquest;
import com.portal.service.CurrencyMandateService;
import com.portal.service.DocumentaryService;
import com.portal.service.LogsService;
import com.portal.service.PositionService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserDocumentaryService;
import com.portal.service.UserErrorsService;
import com.portal.service.UserPositionRecordsService;
import com.portal.service.UserPositionTradingonService;
import com.portal.service.UserService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Spring registers this as a singleton bean by default, so the synchronized methods lock one
 * shared instance. placeOrder, getOrderId and insertFlowAndUpdateAsset therefore take turns across
 * all request threads. Because the lock is reentrant, the nested calls that placeOrder makes into
 * getOrderId or insertFlowAndUpdateAsset run on the same thread without blocking.
 */
@Service
public class PositionServiceImpl implements PositionService {


    @Autowired
    UserService userService;
    /**
     * Signed trading calls take the user's apikey and secretkey on every call. The public calls
     * used here, funding rate and contract info, take only the contract code.
     */
    @Autowired
    TradeAPIService tradeAPIService;
    /**
     * CurrencyMandate rows hold each user's exchange keys. Every lookup in this class filters on
     * the user id and currency id 1, and getOrderInfo also uses the mandate's currency id as the
     * bourse id of the position row.
     */
    @Autowired
    CurrencyMandateService currencyMandateService;
    @Autowired
    LogsService logsService;
    /**
     * Order records. getOrderInfo adds one row per booked order, keyed by the exchange order id;
     * lightningLiquidation and cancelOrder later move rows out of status 3.
     */
    @Resource
    UserPositionRecordsService userPositionRecordsService;
    /**
     * Market-side calls used here are: position info, for the leverage check before an order and
     * for the available amount; available leverage levels; and the index price that doPosition
     * sizes follower orders with.
     */
    @Autowired
    MarketAPIService marketAPIService;
    /**
     * UserAsset rows are fetched with the user id as key. insertFlowAndUpdateAsset and planProfit
     * change their usdt balance and write a matching flow through userAssetFlowService, with the
     * balance before and after.
     */
    @Autowired
    UserAssetService userAssetService;
    @Autowired
    UserAssetFlowService userAssetFlowService;
    /**
     * Only the first config row listed is read, for buyDeduct, sellDeduct and incomeWithOrder.
     */
    @Autowired
    SysConfigService sysConfigService;
    /**
     * Failures that are swallowed rather than returned are saved as UserErrors rows holding the
     * user id and the form text.
     */
    @Autowired
    UserErrorsService errorsService;
    /**
     * Current positions. The queries in this class read them through getOne, so they expect at
     * most one row per user and contract with state 0; getOrderInfo also matches the mandate's
     * currency id as bourse id.
     */
    @Autowired
    UserPositionTradingonService userPositionTradingonService;
    /**
     * UserDocumentary rows carry the running totals per leader and follower (todayAmout,
     * totalAmount, profit) that doPosition checks and grows.
     */
    @Autowired
    UserDocumentaryService userDocumentaryService;
    /**
     * Documentary rows are the leader-follower links. State 1 marks the ones acted on, and each
     * row carries the copy limits: type, documentPrice, unitBenchmark, onedayPrice, maxPrice and
     * proportion.
     */
    @Autowired
    DocumentaryService documentaryService;


    /**
     * 合约下单
     *
     * @param form
     * @param userId
     * @return
     */
    @Override
    public synchronized CommonResult placeOrder(PositionPlaceOrderForm form, Long userId) {

        // The lock is held for the whole call. That covers the leverage switch, the retry pauses,
        // the order-info polling and every follower copy started by doPosition, so a slow exchange
        // answer holds up every other placeOrder caller.
        try {
            //仓位类型 逐仓（0） 全仓（1）
            String placeType = form.getPlaceType();
            //订单方式 (0)限价委托（limit） （2）只做maker单（post_only）(1) 计划委托
            String orderPriceType = form.getOrderPriceType();
            //查询用户绑定的密钥信息
            LambdaQueryWrapper<CurrencyMandate> currentLam = new LambdaQueryWrapper();
            // Each user is expected to have one mandate for currency id 1. MyBatis-Plus getOne is
            // used, which expects at most one matching row.
            currentLam.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
            // A missing mandate makes one null.
            CurrencyMandate one = currencyMandateService.getOne(currentLam);
            // placeType arrives as text: "0" for isolated, "1" for cross. Position info is read
            // first only to align leverage. When the exchange reports a position for the contract
            // and its leverRate differs from the form's, a switch is requested before the order is
            // sent. With no position data, the order goes out at the form's rate.
            if (placeType.equals("0")) {
                //查询起杠倍数
                SwapPositionInfoResponse positionInfo = marketAPIService.getSwapPositionInfo(form.getContractCode(), one.getApikey(), one.getSecretkey());
                List<SwapPositionInfoResponse.DataBean> data = positionInfo.getData();
                if (!ObjectUtils.isEmpty(data)) {
                    if (form.getLeverRate() != data.get(0).getLeverRate()) {
                        //倍数不同,调用火币接口去切换倍数
                        tradeAPIService.getSwapSwitchLeverRate(form.getContractCode(), form.getLeverRate(), one.getApikey(), one.getSecretkey());
                    }
                }
                //限价委托下单
                if (orderPriceType.equals("0") || orderPriceType.equals("2")) {
                    //生成随机订单号
                    // getRequest and getCrossRequest do not send this random id. The field is
                    // overwritten with the exchange's order id once the order is accepted, and
                    // getOrderInfo and the records use that id.
                    form.setClientOrderId(getOrderId());
                    // The realised profit this returns is not used here; only placeOrderPosition
                    // passes it back up to doPosition.
                    orderByWarehouse(form, one);
                } else if (orderPriceType.equals("1")) {
                    form.setClientOrderId(getOrderId());
                    // orderPriceType "1" is a plan (trigger) order. Any value other than "0", "1"
                    // and "2" places nothing, and the method still returns success.
                    planPlaceOrder(form, one);
                }
            } else if (placeType.equals("1")) {
                //查询起杠倍数
                SwapCrossPositionInfoResponse positionInfo = marketAPIService.getSwapCrossPositionInfo(form.getContractCode(), one.getApikey(), one.getSecretkey());
                List<SwapCrossPositionInfoResponse.DataBean> data = positionInfo.getData();
                if (!ObjectUtils.isEmpty(data)) {
                    if (form.getLeverRate() != data.get(0).getLeverRate()) {
                        //倍数不同,调用火币接口去切换倍数
                        tradeAPIService.getSwapCrossSwitchLeverRate(form.getContractCode(), form.getLeverRate(), one.getApikey(), one.getSecretkey());
                    }
                }
                // Cross follows the isolated branch step for step, using the cross position-info
                // and leverage endpoints.
                if (orderPriceType.equals("0") || orderPriceType.equals("2")) {
                    //生成随机订单号
                    form.setClientOrderId(getOrderId());
                    orderByAllWarehouse(form, one);
                } else if (orderPriceType.equals("1")) {
                    form.setClientOrderId(getOrderId());
                    planAllPlaceOrder(form, one);
                }
            } else {
                // An unknown placeType is rejected only after the mandate lookup, and no exchange
                // call is made for it.
                return CommonResult.error("仓位类型错误");
            }
        } catch (Exception e) {
            // Every failure lands here, including the IllegalStateException that retry throws
            // after its last attempt. The form and the exception text are saved before the message
            // is parsed.
            e.printStackTrace();
            UserErrors build = UserErrors.builder().userId(userId).text("合约下单异常:from-" + form + "\ne:" + e).build();
            errorsService.save(build);
            String errMsg = "";
            String  message  = e.getMessage();
            // 解析异常信息中的返回数据
            Map map = JsonUtils.jsonToPojo(message, Map.class);
            // The exchange error body is expected as JSON carrying an integer err_code. Each
            // listed code maps to a Chinese message for the client; the codes differ, so at most
            // one of the independent checks matches.
            if (!ObjectUtils.isEmpty(map.get("err_code"))){
                Integer code = (Integer)map.get("err_code");
                if (code == 1014){
                    errMsg = "合约不存在";
                }
                if (code == 1041){
                    errMsg = "下单数量超出限制 ({0}张),请修改后下单";
                }
                if (code == 1017){
                    errMsg = "查询订单不存在";
                }
                if (code == 1047){
                    errMsg = "可用担保资产不足";
                }
                if (code == 1069){
                    errMsg = "价格不合理";
                }
                if (code == 1085){
                    errMsg = "计划委托下单失败,请修改价格再次下单或联系客服";
                }
                if (code == 1039){
                    errMsg = "买入价必须低于{0}{1},卖出价必须高于{2}{3}";
                }
                if (code == 1045){
                    errMsg = "当前有挂单,无法切换倍数";
                }
            }
            // When err_code is absent or not among the listed codes, the client gets the plain
            // text "error", and the details stay in the saved UserErrors row.
            if (ObjectUtils.isEmpty(errMsg)){
                errMsg = "error";
            }
            return CommonResult.error(errMsg);
        }
        // Success is also returned when the order went through retry, since retry reports failure
        // only by throwing.
        return CommonResult.success();
    }


    /**
     * 合约跟跟单
     * @param form
     * @param userId
     */
    @Override
    public BigDecimal placeOrderPosition(PositionPlaceOrderForm form, Long userId) {

        // Places a follower's copy of an order. It follows the same steps as placeOrder but
        // returns the realised profit of a limit order (zero otherwise), and failures are only
        // stored as UserErrors rows, so one follower cannot stop the loop in doPosition. An unknown
        // placeType does nothing. When the follower is a parent too, doPosition mirrors this order
        // further down the chain.
        try {
            //仓位类型 逐仓（0） 全仓（1）
            String placeType = form.getPlaceType();
            //计划委托（1），限价委托（0）（2）只做maker单（post_only）
            String orderPriceType = form.getOrderPriceType();
            //查询用户绑定的密钥信息
            LambdaQueryWrapper<CurrencyMandate> currentLam = new LambdaQueryWrapper();
            // The mandate is read for the follower's userId, so the copy goes out under the
            // follower's own keys. A follower without a mandate fails at the first key use, and
            // the catch below logs it.
            currentLam.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
            CurrencyMandate one = currencyMandateService.getOne(currentLam);
            if (placeType.equals("0")) {
                //查询起杠倍数
                SwapPositionInfoResponse positionInfo = marketAPIService.getSwapPositionInfo(form.getContractCode(), one.getApikey(), one.getSecretkey());
                List<SwapPositionInfoResponse.DataBean> data = positionInfo.getData();
                if (!ObjectUtils.isEmpty(data)) {
                    if (form.getLeverRate() != data.get(0).getLeverRate()) {
                        //倍数不同,调用火币接口去切换倍数
                        tradeAPIService.getSwapSwitchLeverRate(form.getContractCode(), form.getLeverRate(), one.getApikey(), one.getSecretkey());
                    }
                }
                //限价委托下单
                if (orderPriceType.equals("0") || orderPriceType.equals("2")) {
                    //生成随机订单号
                    form.setClientOrderId(getOrderId());
                    // Only the limit and post_only path returns a profit. The plan path below
                    // falls through to the zero at the end.
                    return orderByWarehouse(form, one);
                } else if (orderPriceType.equals("1")) {
                    form.setClientOrderId(getOrderId());
                    planPlaceOrder(form, one);
                }
            } else if (placeType.equals("1")) {
                //查询起杠倍数
                SwapCrossPositionInfoResponse positionInfo = marketAPIService.getSwapCrossPositionInfo(form.getContractCode(), one.getApikey(), one.getSecretkey());
                List<SwapCrossPositionInfoResponse.DataBean> data = positionInfo.getData();
                if (!ObjectUtils.isEmpty(data)) {
                    if (form.getLeverRate() != data.get(0).getLeverRate()) {
                        //倍数不同,调用火币接口去切换倍数
                        tradeAPIService.getSwapCrossSwitchLeverRate(form.getContractCode(), form.getLeverRate(), one.getApikey(), one.getSecretkey());
                    }
                }
                if (orderPriceType.equals("0") || orderPriceType.equals("2")) {
                    //生成随机订单号
                    form.setClientOrderId(getOrderId());
                    return orderByAllWarehouse(form, one);
                } else if (orderPriceType.equals("1")) {
                    form.setClientOrderId(getOrderId());
                    planAllPlaceOrder(form, one);
                }
            }
        } catch (Exception e) {
            // The follower's failure never reaches doPosition. It is parsed as in placeOrder and
            // written as one UserErrors row holding either the mapped message or the raw message,
            // plus the code when one was present.
            e.printStackTrace();
            String  message  = e.getMessage();
            // 解析异常信息中的返回数据
            Map map = JsonUtils.jsonToPojo(message, Map.class);
            // Here the code is read before the emptiness check. A missing err_code gives null, and
            // the raw message is then logged without a code.
            Integer code = (Integer) map.get("err_code");
            UserErrors build = null;
            if (!ObjectUtils.isEmpty(code)) {
                String errMsg = "";
                if (code == 1014){
                    errMsg = "合约不存在";
                }
                if (code == 1041){
                    errMsg = "下单数量超出限制 ({0}张),请修改后下单";
                }
                if (code == 1017){
                    errMsg = "查询订单不存在";
                }
                if (code == 1047){
                    errMsg = "可用担保资产不足";
                }
                if (code == 1069){
                    errMsg = "价格不合理";
                }
                if (code == 1085){
                    errMsg = "计划委托下单失败,请修改价格再次下单或联系客服";
                }
                if (code == 1039){
                    errMsg = "买入价必须低于{0}{1},卖出价必须高于{2}{3}";
                }
                if (code == 1045){
                    errMsg = "当前有挂单,无法切换倍数";
                }
                if (!ObjectUtils.isEmpty(errMsg)){
                    build = UserErrors.builder().userId(userId).text("合约跟单异常:from-" + form + "\ne:" + errMsg + " code:"+ code).build();
                }else {
                    build = UserErrors.builder().userId(userId).text("合约跟单异常:from-" + form + "\ne:" + message + " code:"+ code).build();
                }
            }else {
                build = UserErrors.builder().userId(userId).text("合约跟单异常:from-" + form + "\ne:" + message).build();
            }
            // Exactly one row is saved per failure, built in whichever branch above matched.
            errorsService.save(build);
        }
        // Zero is also the result for plan orders and for any unknown placeType or orderPriceType.
        return BigDecimal.ZERO;
    }


    /**
     * 订单id
     * @return
     */
    public synchronized String getOrderId(){
        // Builds a 19-character string of random digits. Each digit comes from Random.nextInt(9),
        // so it lies between 0 and 8. A new Random is created for every digit.
        String orderIdStr = "";
        Long id = Long.MAX_VALUE;
        for (int i = 0; i < 19; i++) {
            Random random = new Random();
            int orderId = random.nextInt(9);
            orderIdStr += orderId;
        }
        // Long.valueOf parses the string as a signed decimal. The largest possible string,
        // nineteen 8s (8888888888888888888), is below Long.MAX_VALUE (9223372036854775807), so the
        // parse fits; lightningLiquidation turns the result into a Long the same way.
        Long aLong = Long.valueOf(orderIdStr);
        if (aLong > id) {
            getOrderId();
        }
        // The string itself is returned, not the parsed Long, so an id such as "0123…" keeps its
        // leading zero here.
        return orderIdStr;
    }


    /**
     * 全仓下单
     *
     * @param form
     */
    public BigDecimal orderByAllWarehouse(PositionPlaceOrderForm form, CurrencyMandate one) {
        // Writes a log entry naming the cross order kind, for "0" (limit) and "2" (post_only).
        // Other values get only the generic entry written after the request is built.
        if (form.getOrderPriceType().equals("0")){
            //订单类型(价格委托)
            logsService.insertLogs("合约全仓限价委托下单", one.getUserId(), 1, one.getCurrencyId());
        }else if (form.getOrderPriceType().equals("2")){
            //订单类型(只做marker单)
            logsService.insertLogs("合约全仓只做maker单下单", one.getUserId(), 1, one.getCurrencyId());
        }
        //全仓开仓请求体
        SwapCrossOrderRequest request = getCrossRequest(form);
        // This second entry always uses currency id 1L. The mandates passed in here were found
        // with currency id 1, so it matches the entry above.
        logsService.insertLogs("合约下单", one.getUserId(), 1, 1L);
        // Exceptions from this call, such as an exchange error, are not caught here and reach the
        // caller's catch.
        SwapCrossOrderResponse response = tradeAPIService.swapCrossOrderRequest(request, one.getApikey(), one.getSecretkey());
        // A null response, a null data block and a missing order id are all handled alike: the
        // same request is handed to retry. Only with an id does the flow read the order and copy
        // it to followers.
        if (!ObjectUtils.isEmpty(response)) {
            if (!ObjectUtils.isEmpty(response.getData())) {
                if (!ObjectUtils.isEmpty(response.getData().getOrderId())) {
                    // From here on, clientOrderId holds the exchange order id. getOrderInfo
                    // queries by it and stores it as a Long in the records, so it must be numeric.
                    form.setClientOrderId(response.getData().getOrderId().toString());
                    // 交易详情
                     BigDecimal profit = getOrderInfo(form, one);
                    //判断用户是否绑定陪跟单
                    doPosition(form,one,profit);
                    // The profit is handed back for placeOrderPosition. When retry handles the
                    // order instead, the zero below is returned, even if retry's own getOrderInfo
                    // found a profit.
                    return profit;
                } else {
                    // The map tells retry which request class to cast back to. "type" is the place
                    // type ("1" here, matching SwapCrossOrderRequest), and "isPlan" "0" marks a
                    // normal order. retry waits a second per attempt and, once it gets an id, runs
                    // the same follow-up steps.
                    Map<String, Object> map = new HashMap<>();
                    map.put("request", request);
                    map.put("type", form.getPlaceType());
                    map.put("isPlan", "0");
                    map.put("form", form);
                    map.put("one", one);
                    retry(map);
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("request", request);
                map.put("type", form.getPlaceType());
                map.put("isPlan", "0");
                map.put("form", form);
                map.put("one", one);
                retry(map);
            }
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("request", request);
            map.put("type", form.getPlaceType());
            map.put("isPlan", "0");
            map.put("form", form);
            map.put("one", one);
            retry(map);
        }
        return BigDecimal.ZERO;
    }



    /**
     * 全仓计划委托下单
     *
     * @param form
     */
    public void planAllPlaceOrder(PositionPlaceOrderForm form, CurrencyMandate one) {
        // Cross plan (trigger) order. It sends the trigger request and, once it has an order id,
        // books the open trigger order and copies it to followers. It returns nothing, so a copied
        // plan order adds no profit to follower totals.
        logsService.insertLogs("合约全仓计划委托下单", one.getUserId(), 1, one.getCurrencyId());
        //下单请求体
        SwapCrossTriggerOrderRequest request = getAllPlanRequest(form);
        //返回订单id
        SwapCrossTriggerOrderResponse response = tradeAPIService.swapCrossTriggerOrderResponse(request, one.getApikey(), one.getSecretkey());
        if (!ObjectUtils.isEmpty(response)) {
            if (!ObjectUtils.isEmpty(response.getData())) {
                // An empty data list is already caught by the check above, so get(0) only runs on
                // a non-empty list. A null first element goes to retry.
                if (!ObjectUtils.isEmpty(response.getData().get(0))) {
                    // The plan order id is kept as text in the form, and the plan branch of
                    // getOrderInfo stores it with the record.
                    form.setClientOrderId(response.getData().get(0).getOrderId().toString());
                     // 交易详情
                    BigDecimal profit = getOrderInfo(form, one);
                    //判断用户是否绑定陪跟单
                    doPosition(form,one,profit);
                } else {
                    // isPlan "1" makes retry cast the request back to SwapCrossTriggerOrderRequest
                    // and resend it through the trigger-order endpoint.
                    Map<String, Object> map = new HashMap<>();
                    map.put("request", request);
                    map.put("type", form.getPlaceType());
                    map.put("isPlan", "1");
                    map.put("form", form);
                    map.put("one", one);
                    retry(map);
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("request", request);
                map.put("type", form.getPlaceType());
                map.put("isPlan", "1");
                map.put("form", form);
                map.put("one", one);
                retry(map);
            }
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("request", request);
            map.put("type", form.getPlaceType());
            map.put("isPlan", "1");
            map.put("form", form);
            map.put("one", one);
            retry(map);
        }
    }

    /**
     * 全仓下单请求体
     *
     * @param form
     * @return
     */
    public SwapCrossOrderRequest getCrossRequest(PositionPlaceOrderForm form) {
        // Contract, volume and leverRate are always set, so cross orders always carry the form's
        // leverage. Unlike getRequest, leverRate is not checked for emptiness. The optional fields
        // below are set only when present.
        SwapCrossOrderRequest request = SwapCrossOrderRequest.builder()
                .contractCode(form.getContractCode())
                .volume(form.getVolume())
                .leverRate(form.getLeverRate())
                .build();

        // With no offset, or one other than "open" or "close", the request's offset stays unset.
        if (!ObjectUtils.isEmpty(form.getOffset())) {
            if (form.getOffset().equals("open")) {
                request.setOffset(OffsetEnum.OPEN);
            }
            if (form.getOffset().equals("close")) {
                request.setOffset(OffsetEnum.CLOSE);
            }
        }
        // getDirection() is dereferenced, so the form must carry a direction. Only "buy" and
        // "sell" set one.
        if (form.getDirection().equals("buy")) {
            request.setDirection(DirectionEnum.BUY);
        }
        if (form.getDirection().equals("sell")) {
            request.setDirection(DirectionEnum.SELL);
        }
        // Only "0" (limit) and "2" (post_only) are translated here. Plan orders are built by
        // getAllPlanRequest instead.
        if (!ObjectUtils.isEmpty(form.getOrderPriceType())) {
            if (form.getOrderPriceType().equals("0")) {
                request.setOrderPriceType("limit");
            }
            if (form.getOrderPriceType().equals("2")) {
                request.setOrderPriceType("post_only");
            }
        }
        if (!ObjectUtils.isEmpty(form.getPrice())) {
            request.setPrice(form.getPrice());
        }
        // Each take-profit or stop-loss order price is set equal to its trigger price. For
        // example, a take-profit trigger of 52000 sends 52000 as both trigger and order price.
        if (!ObjectUtils.isEmpty(form.getTpTriggerPrice())) {
            request.setTpTriggerPrice(form.getTpTriggerPrice());
            request.setTpOrderPrice(form.getTpTriggerPrice());
        }
        if (!ObjectUtils.isEmpty(form.getSlTriggerPrice())) {
            request.setSlTriggerPrice(form.getSlTriggerPrice());
            request.setSlOrderPrice(form.getSlTriggerPrice());
        }
        return request;
    }


    /**
     * 全仓计划委托请求体
     *
     * @param form
     * @return
     */
    public SwapCrossTriggerOrderRequest getAllPlanRequest(PositionPlaceOrderForm form) {
        // The trigger type is always "ge", whatever the direction. The trigger price is copied
        // from the form.
        SwapCrossTriggerOrderRequest request = SwapCrossTriggerOrderRequest.builder()
                .contractCode(form.getContractCode())
                .triggerType("ge")
                .triggerPrice(form.getTriggerPrice())
                .volume(BigDecimal.valueOf(form.getVolume()))
                .build();

        // Leverage is added only together with an offset: always for "open", and for "close" only
        // when the form has one.
        if (!ObjectUtils.isEmpty(form.getOffset())) {
            if (form.getOffset().equals("open")) {
                request.setOffset(OffsetEnum.OPEN);
                request.setLeverRate(form.getLeverRate());
            }
            if (form.getOffset().equals("close")) {
                request.setOffset(OffsetEnum.CLOSE);
                if (!ObjectUtils.isEmpty(form.getLeverRate())) {
                    request.setLeverRate(form.getLeverRate());
                }
            }
        }
        if (form.getDirection().equals("buy")) {
            request.setDirection(DirectionEnum.BUY);
        }
        if (form.getDirection().equals("sell")) {
            request.setDirection(DirectionEnum.SELL);
        }
        // The order price is optional and copied only when present.
        if (!ObjectUtils.isEmpty(form.getOrderPrice())) {
            request.setOrderPrice(form.getOrderPrice());
        }
        return request;
    }






    /**
     * 获取下单成功后订单详情
     *
     * @param form
     * @param one
     */
    public BigDecimal getOrderInfo(PositionPlaceOrderForm form, CurrencyMandate one) {
        // Branches on place type first, then on order kind. "lightning" is matched next to "0" and
        // "2" because lightningLiquidation passes the exchange's own order price type through the
        // form. For orders that are read, the position row and one record are updated and the
        // realised profit is returned; plan orders return zero.
        if (form.getPlaceType().equals("0")) {
            if (form.getOrderPriceType().equals("0") || form.getOrderPriceType().equals("2")||form.getOrderPriceType().equals("lightning")) {
                // The order is looked up by the exchange order id held in clientOrderId. With
                // isClos set, that id is the orderIdStr lightningLiquidation took from its own
                // order query.
                SwapOrderInfoRequest request = SwapOrderInfoRequest.builder()
                        .contractCode(form.getContractCode())
                        .orderId(form.getClientOrderId())
                        .build();
                SwapOrderInfoResponse response = tradeAPIService.swapOrderInfoRequest(request, one.getApikey(), one.getSecretkey());
                // If the status is not "ok", a UserErrors row is saved, the thread waits a second,
                // and the method calls itself again.
                if (response.getStatus().equals("ok")) {
                    BigDecimal openPrice = new BigDecimal(0);
                    BigDecimal closePrice  =new BigDecimal(0);
                    // Only the first entry of the data list is used.
                    SwapOrderInfoResponse.DataBean data = response.getData().get(0);
                    //空值默认为0
                    if (ObjectUtils.isEmpty(form.getTpTriggerPrice())){
                        form.setTpTriggerPrice(BigDecimal.ZERO);
                    }
                    if (ObjectUtils.isEmpty(form.getSlTriggerPrice())){
                        form.setSlTriggerPrice(BigDecimal.ZERO);
                    }
                    if (ObjectUtils.isEmpty(form.getTriggerPrice())){
                        form.setTriggerPrice(BigDecimal.ZERO);
                    }
                    if (ObjectUtils.isEmpty(form.getTriggerPrice())){
                        form.setTriggerPrice(BigDecimal.ZERO);
                    }
                    // A missing average trade price is stored as zero as well.
                    if (ObjectUtils.isEmpty(data.getTradeAvgPrice())){
                        data.setTradeAvgPrice(BigDecimal.ZERO);
                    }
                    // The current position is matched by contract, user, state 0 and a bourse id
                    // equal to the mandate's currency id. The same query object is re-run after an
                    // insert to fetch the new row.
                    LambdaQueryWrapper<UserPositionTradingon> tradLambda = new LambdaQueryWrapper();
                    tradLambda.eq(UserPositionTradingon::getContractCode,form.getContractCode())
                            .eq(UserPositionTradingon::getUserId,one.getUserId())
                            .eq(UserPositionTradingon::getState,0)
                            .eq(UserPositionTradingon::getBourseId,one.getCurrencyId());
                    UserPositionTradingon one1 = userPositionTradingonService.getOne(tradLambda);
                    // isClos 1 is set only by lightningLiquidation. It takes the closed volume off
                    // the open position and writes a record with a close price and no open price.
                    if (!ObjectUtils.isEmpty(form.getIsClos())&& form.getIsClos()==1){
                        // No fee is booked in this isolated lightning branch, unlike the cross
                        // lightning branch below.
                        closePrice = data.getPrice();
                        // one1 must be an existing open row. lightningLiquidation has just updated
                        // and saved it, so this fresh read already carries its close price and
                        // profit.
                        closeVolume(one1, data.getVolume());
                        userPositionTradingonService.updateById(one1);
                        //闪电平仓实现盈亏
                        userPositionRecordsService.insertRecords(data.getContractCode(),data.getVolume(),data.getDirection(),
                                data.getOffset(),data.getLeverRate(),data.getOrderPriceType(),
                                form.getTpTriggerPrice(),form.getSlTriggerPrice(),form.getTriggerPrice(),
                                Long.valueOf(form.getClientOrderId()), data.getTradeVolume(), data.getTradeTurnover(), data.getFee(), data.getTradeAvgPrice(),
                                data.getMarginFrozen(), data.getProfit(), data.getStatus(), data.getMarginMode(),
                                data.getRealProfit(), data.getIsTpsl(),0, one.getUserId(),null,closePrice,one1.getId(),one.getCurrencyId());
                    }else {
                        if (!ObjectUtils.isEmpty(response.getData())) {
                            // The offset decides the bookkeeping: "open" adds volume and "close"
                            // removes it. Any other offset only writes the record.
                            if (data.getOffset().equals("open")) {
                                //判断用户是否有未平的仓位 没有进行add
                                 openPrice = data.getPrice();
                                // With no open row, the order becomes the position.
                                // insertTradingon gets the fill price as open price, zero as close
                                // price and the order volume as position size.
                                if (ObjectUtils.isEmpty(one1)) {
                                    // The position is created with type 0 (isolated) and then read
                                    // back, because the record written below needs its id.
                                    userPositionTradingonService.insertTradingon(one.getUserId(),form.getContractCode(),data.getPrice(), closePrice
                                            ,data.getVolume().toString(),0,Long.valueOf(form.getClientOrderId()),null,form.getDirection(),form.getLeverRate(),"自主下单",one.getCurrencyId());
                                    one1 = userPositionTradingonService.getOne(tradLambda);
                                } else {
                                    // Otherwise the volume is added to the text size: "5" plus an
                                    // order volume of 3 gives "8". The order's realProfit is added
                                    // too, with a null stored profit treated as zero.
                                    BigDecimal bigDecimal = new BigDecimal(one1.getPositionNum());
                                    BigDecimal volume = data.getVolume();
                                    BigDecimal add = bigDecimal.add(volume);
                                    one1.setPositionNum(add.toString());
                                    if (ObjectUtils.isEmpty(one1.getProfit())) {
                                        one1.setProfit(BigDecimal.ZERO);
                                    }
                                    one1.setProfit(one1.getProfit().add(data.getRealProfit()));
                                    userPositionTradingonService.updateById(one1);
                                }
                            } else if (data.getOffset().equals("close")) {
                                //判断用户是否有未平的仓位 有进行减
                                closePrice = data.getPrice();
                                if (data.getOffset().equals("close")) {
                                    // A close takes the closed volume off the position, adds its
                                    // realised profit, and charges the configured fee through
                                    // insertFlowAndUpdateAsset. An open row must exist here.
                                    closeVolume(one1, data.getVolume());
                                    // For example, a stored profit of 10 and a realised -4 leave
                                    // 6.
                                    addProfit(one1, data.getRealProfit());
                                    //插入资金流水，并修改资产
                                    Map<String, Object> map = new HashMap<>();
                                    // The fee map uses place type "0", the exchange's
                                    // orderPriceType and the form's direction.
                                    // insertFlowAndUpdateAsset uses the direction to pick
                                    // buyDeduct or sellDeduct, and the other two values only in
                                    // its texts.
                                    map.put("placeType", "0");
                                    map.put("orderPriceType", data.getOrderPriceType());
                                    map.put("direction", form.getDirection());
                                    insertFlowAndUpdateAsset(map, one.getUserId());
                                    // The position row is saved after the fee is booked.
                                    // closeVolume may have set its state to 1 when nothing was
                                    // left.
                                    userPositionTradingonService.updateById(one1);
                                }
                            }
                            // One record per order is written for opens and closes alike, linked
                            // to the position row's id. This branch passes 0 where the plan
                            // branches pass 1.
                            userPositionRecordsService.insertRecords(data.getContractCode(),data.getVolume(),data.getDirection(),
                                    data.getOffset(),data.getLeverRate(),data.getOrderPriceType(),
                                    form.getTpTriggerPrice(),form.getSlTriggerPrice(),form.getTriggerPrice(),
                                    Long.valueOf(form.getClientOrderId()), data.getTradeVolume(), data.getTradeTurnover(), data.getFee(), data.getTradeAvgPrice(),
                                    data.getMarginFrozen(), data.getProfit(), data.getStatus(), data.getMarginMode(),
                                    data.getRealProfit(), data.getIsTpsl(),0, one.getUserId(),openPrice, closePrice,one1.getId(),one.getCurrencyId());
                        }
                    }
                    // The exchange's realised profit is returned as is. doPosition passes it on to
                    // planProfit for the leader's followers.
                    return data.getRealProfit();
                } else {
                    // This row records that the order could not be read on this round.
                    UserErrors build = UserErrors.builder().userId(one.getUserId()).text("重新获取订单详情 "+one.getUserId()+"\n form: "+form).build();
                    errorsService.save(build);
                    // The order details are asked for again after a pause, and their result is
                    // returned.
                    pause();
                    // The recursion returns the profit from whichever later call gets "ok".
                    return getOrderInfo(form, one);
                }
            } else if (form.getOrderPriceType().equals("1")) {
                //计划委托 查询当前未触发的计划委托
                SwapTriggerOpenordersRequest request = SwapTriggerOpenordersRequest.builder()
                        .contractCode(form.getContractCode())
                        .pageIndex(1)
                        .pageSize(10)
                        .build();
                // The plan branch does not look the order up by its id. It reads the first page
                // (10 entries) of open trigger orders for the contract and books the first order
                // listed.
                SwapTriggerOpenordersResponse response = tradeAPIService.swapTriggerOpenordersResponse(request, one.getApikey(), one.getSecretkey());
                if (response.getStatus().equals("ok")) {
                    // With an ok status but no data, nothing is booked and zero is returned from
                    // the end of the method.
                    if (!ObjectUtils.isEmpty(response.getData())) {
                        Map<String, Object> map = new HashMap<>();
                        SwapTriggerOpenordersResponse.DataBean.OrdersBean data = response.getData().get(0).getOrders().get(0);
                        BigDecimal openPrice = new BigDecimal(0);
                        BigDecimal closePrice  =new BigDecimal(0);
                        LambdaQueryWrapper<UserPositionTradingon> tradLambda = new LambdaQueryWrapper();
                        tradLambda.eq(UserPositionTradingon::getContractCode,form.getContractCode())
                                .eq(UserPositionTradingon::getUserId,one.getUserId())
                                .eq(UserPositionTradingon::getState,0)
                                .eq(UserPositionTradingon::getBourseId,one.getCurrencyId());
                        UserPositionTradingon one1 = userPositionTradingonService.getOne(tradLambda);
                        // The trigger order's order price stands in for the fill price. An open
                        // sets openPrice; anything else counts as a close and books the fee at
                        // once, before the trigger fires.
                        if (data.getOffset().equals("open")) {
                            openPrice = data.getOrderPrice();
                        } else {
                            closePrice = data.getOrderPrice();
                            //插入资金流水，并修改资产
                            map.put("placeType", "0");
                            map.put("orderPriceType", form.getOrderPriceType());
                            map.put("direction", form.getDirection());
                            insertFlowAndUpdateAsset(map, one.getUserId());
                        }
                        // At placement, before the trigger fires, an opening plan order's volume
                        // is added to the open position and a closing one's is taken off it.
                        if (ObjectUtils.isEmpty(one1)) {
                            userPositionTradingonService.insertTradingon(one.getUserId(),form.getContractCode(), openPrice, closePrice
                                    ,data.getVolume().toString(),0,Long.valueOf(form.getClientOrderId()),null,form.getDirection(),form.getLeverRate(),"自主下单",one.getCurrencyId());
                            one1 = userPositionTradingonService.getOne(tradLambda);
                        } else {
                            BigDecimal bigDecimal = new BigDecimal(one1.getPositionNum());
                            BigDecimal volume = data.getVolume();
                            // For example, a position of "10" with a closing plan of 4 becomes
                            // "6". Unlike closeVolume, this path never changes the state, even
                            // when the size reaches zero.
                            BigDecimal add = data.getOffset().equals("open") ? bigDecimal.add(volume) : bigDecimal.subtract(volume);
                            one1.setPositionNum(add.toString());
                            one1.setProfit(one1.getProfit().add(BigDecimal.ZERO));
                            userPositionTradingonService.updateById(one1);
                        }
                        // The trade figures (traded volume, turnover, fee, average price, margin,
                        // profit) are null for a plan order. This record passes 1 where filled
                        // orders pass 0.
                        userPositionRecordsService.insertRecords(data.getContractCode(),data.getVolume(),data.getDirection(),
                                data.getOffset(),data.getLeverRate(),data.getOrderPriceType(),
                                form.getTpTriggerPrice(),form.getSlTriggerPrice(),form.getTriggerPrice(),
                                Long.valueOf(form.getClientOrderId()), null, null, null, null,
                                null, null, data.getStatus(), data.getMarginMode(),
                                null, null,1, one.getUserId(),openPrice, closePrice,one1.getId(),one.getCurrencyId());
                        // Zero is returned because nothing is realised when a plan order is
                        // placed.
                        return BigDecimal.ZERO;
                    }
                } else {
                    // A non-ok status for the trigger list is polled again a second later, without
                    // saving a UserErrors row.
                    pause();
                    return getOrderInfo(form, one);
                }
            }
        }
        // This is not an else. An isolated order that returned nothing above, such as a plan query
        // with no data or an unknown order kind, also reaches this check, fails it and ends at the
        // zero below.
        if (form.getPlaceType().equals("1")) {
            if (form.getOrderPriceType().equals("0") || form.getOrderPriceType().equals("2")||form.getOrderPriceType().equals("lightning")) {
                SwapCrossOrderInfoRequest request = SwapCrossOrderInfoRequest.builder()
                        .contractCode(form.getContractCode())
                        .orderId(form.getClientOrderId())
                        .build();
                // Same steps as the isolated branch, through the cross order-info endpoint.
                SwapCrossOrderInfoResponse response = tradeAPIService.swapCrossOrderInfoRequest(request, one.getApikey(), one.getSecretkey());
                if (response.getStatus().equals("ok")) {
                    SwapCrossOrderInfoResponse.DataBean data = response.getData().get(0);
                    BigDecimal openPrice = new BigDecimal(0);
                    BigDecimal closePrice  =new BigDecimal(0);
                    LambdaQueryWrapper<UserPositionTradingon> tradLambda = new LambdaQueryWrapper();
                    tradLambda.eq(UserPositionTradingon::getContractCode,form.getContractCode())
                            .eq(UserPositionTradingon::getUserId,one.getUserId())
                            .eq(UserPositionTradingon::getState,0)
                            .eq(UserPositionTradingon::getBourseId,one.getCurrencyId());
                    UserPositionTradingon one1 = userPositionTradingonService.getOne(tradLambda);
                    if (ObjectUtils.isEmpty(form.getTpTriggerPrice())){
                        form.setTpTriggerPrice(BigDecimal.ZERO);
                    }
                    if (ObjectUtils.isEmpty(form.getSlTriggerPrice())){
                        form.setSlTriggerPrice(BigDecimal.ZERO);
                    }
                    if (ObjectUtils.isEmpty(form.getTriggerPrice())){
                        form.setTriggerPrice(BigDecimal.ZERO);
                    }
                    if (ObjectUtils.isEmpty(form.getTriggerPrice())){
                        form.setTriggerPrice(BigDecimal.ZERO);
                    }
                    if (ObjectUtils.isEmpty(data.getTradeAvgPrice())){
                        data.setTradeAvgPrice(BigDecimal.ZERO);
                    }

                    // Lightning close on cross: the fee is charged first, then the closed volume
                    // is taken off the open position and the record is written.
                    if (!ObjectUtils.isEmpty(form.getIsClos())&& form.getIsClos()==1){
                        //插入资金流水，并修改资产
                        //闪电平仓的实现盈亏
                        Map<String, Object> map = new HashMap<>();
                        // The fee is booked with place type "1" and the exchange's order price
                        // type.
                        map.put("placeType", "1");
                        map.put("orderPriceType", data.getOrderPriceType());
                        map.put("direction", form.getDirection());
                        insertFlowAndUpdateAsset(map, one.getUserId());
                        // closePrice is the order's price, the same value lightningLiquidation
                        // wrote to the position row just before.
                        closePrice = data.getPrice();
                        // one1 must exist. The row was saved by lightningLiquidation and is read
                        // back here.
                        closeVolume(one1, data.getVolume());
                        userPositionTradingonService.updateById(one1);
                        userPositionRecordsService.insertRecords(data.getContractCode(),data.getVolume(),data.getDirection(),
                                data.getOffset(),data.getLeverRate(),data.getOrderPriceType(),
                                form.getTpTriggerPrice(),form.getSlTriggerPrice(),form.getTriggerPrice(),
                                Long.valueOf(form.getClientOrderId()), data.getTradeVolume(), data.getTradeTurnover(), data.getFee(), data.getTradeAvgPrice(),
                                data.getMarginFrozen(), data.getProfit(), data.getStatus(), data.getMarginMode(),
                                data.getRealProfit(), data.getIsTpsl(),0, one.getUserId(),null,closePrice,one1.getId(),one.getCurrencyId());
                    }else {
                        if (!ObjectUtils.isEmpty(response.getData())) {
                            //成交
                            if (data.getOffset().equals("open")) {
                                //判断用户是否有未平的仓位 没有进行add
                                openPrice = data.getPrice();
                                // A new cross position is inserted with type 1, where the isolated
                                // branch passes 0.
                                if (ObjectUtils.isEmpty(one1)) {
                                    userPositionTradingonService.insertTradingon(one.getUserId(),form.getContractCode(), openPrice, closePrice
                                            ,data.getVolume().toString(),1,Long.valueOf(form.getClientOrderId()),null,form.getDirection(),form.getLeverRate(),"自主下单",one.getCurrencyId());
                                    one1 = userPositionTradingonService.getOne(tradLambda);
                                } else {
                                    // Adds volume as the isolated branch does: "2" plus 3 gives
                                    // "5", and realProfit is added to the row's profit.
                                    BigDecimal bigDecimal = new BigDecimal(one1.getPositionNum());
                                    BigDecimal volume = data.getVolume();
                                    BigDecimal add = bigDecimal.add(volume);
                                    one1.setPositionNum(add.toString());
                                    if (ObjectUtils.isEmpty(one1.getProfit())) {
                                        one1.setProfit(BigDecimal.ZERO);
                                    }
                                    one1.setProfit(one1.getProfit().add(data.getRealProfit()));
                                    userPositionTradingonService.updateById(one1);
                                }
                            } else if (data.getOffset().equals("close")) {
                                // A cross close books the fee before touching the position, using
                                // the form's order price type.
                                closePrice = data.getPrice();
                                //判断用户是否有未平的仓位 有进行减
                                //插入资金流水，并修改资产
                                Map<String, Object> map = new HashMap<>();
                                map.put("placeType", "1");
                                map.put("orderPriceType", form.getOrderPriceType());
                                map.put("direction", form.getDirection());
                                insertFlowAndUpdateAsset(map, one.getUserId());
                                // With no open row, one is created from the close itself and then
                                // reduced. A close of 3 inserts a row of "3"; closeVolume brings
                                // it to "0" and sets state 1, and addProfit adds the realised
                                // profit.
                                if (ObjectUtils.isEmpty(one1)){
                                    userPositionTradingonService.insertTradingon(one.getUserId(),form.getContractCode(), openPrice, closePrice
                                            ,data.getVolume().toString(),1,Long.valueOf(form.getClientOrderId()),null,form.getDirection(),form.getLeverRate(),"自主下单",one.getCurrencyId());
                                    one1 = userPositionTradingonService.getOne(tradLambda);
                                }
                                closeVolume(one1, data.getVolume());
                                addProfit(one1, data.getRealProfit());
                                userPositionTradingonService.updateById(one1);
                            }
                            //全仓实现盈亏
                            userPositionRecordsService.insertRecords(data.getContractCode(),data.getVolume(),
                                    data.getDirection(), data.getOffset(),data.getLeverRate(),data.getOrderPriceType(),
                                    form.getTpTriggerPrice(),form.getSlTriggerPrice(),form.getTriggerPrice(),
                                    Long.valueOf(form.getClientOrderId()), data.getTradeVolume(), data.getTradeTurnover(), data.getFee(), data.getTradeAvgPrice(),
                                    data.getMarginFrozen(), data.getProfit(), data.getStatus(), data.getMarginMode(),
                                    data.getRealProfit(), data.getIsTpsl(),0, one.getUserId(),openPrice, closePrice,one1.getId(),one.getCurrencyId());
                        }
                    }
                    // Returned as in the isolated branch; lightningLiquidation ignores the value.
                    return data.getRealProfit();
                } else {
                    pause();
                    return getOrderInfo(form, one);
                }
            } else if (form.getOrderPriceType().equals("1")) {
                //计划委托 查询当前未触发的计划委托
                SwapCrossTriggerOpenordersRequest request = SwapCrossTriggerOpenordersRequest.builder()
                        .contractCode(form.getContractCode())
                        .pageIndex(1)
                        .pageSize(10)
                        .build();
                // Cross plan orders read the first page of open cross trigger orders, as the
                // isolated plan branch does.
                SwapCrossTriggerOpenordersResponse response = tradeAPIService.swapCrossTriggerOpenordersResponse(request, one.getApikey(), one.getSecretkey());
                if (response.getStatus().equals("ok")) {
                    if (!ObjectUtils.isEmpty(response.getData())) {
                        SwapCrossTriggerOpenordersResponse.DataBean.OrdersBean data = response.getData().get(0).getOrders().get(0);
                        BigDecimal openPrice = new BigDecimal(0);
                        BigDecimal closePrice  =new BigDecimal(0);
                        LambdaQueryWrapper<UserPositionTradingon> tradLambda = new LambdaQueryWrapper();
                        tradLambda.eq(UserPositionTradingon::getContractCode,form.getContractCode())
                                .eq(UserPositionTradingon::getUserId,one.getUserId())
                                .eq(UserPositionTradingon::getState,0)
                                .eq(UserPositionTradingon::getBourseId,one.getCurrencyId());
                        UserPositionTradingon one1 = userPositionTradingonService.getOne(tradLambda);
                        // An offset that is neither "open" nor "close" leaves both prices at zero
                        // and books no fee.
                        if (data.getOffset().equals("open")) {
                            openPrice = data.getOrderPrice();
                        } else if (data.getOffset().equals("close")) {
                            closePrice = data.getOrderPrice();
                            //插入资金流水，并修改资产
                            Map<String, Object> map = new HashMap<>();
                            map.put("placeType", "1");
                            map.put("orderPriceType", form.getOrderPriceType());
                            map.put("direction", form.getDirection());
                            insertFlowAndUpdateAsset(map, one.getUserId());
                        }
                        if (ObjectUtils.isEmpty(one1)) {
                            userPositionTradingonService.insertTradingon(one.getUserId(),form.getContractCode(), openPrice, closePrice
                                    ,data.getVolume().toString(),1,Long.valueOf(form.getClientOrderId()),null,form.getDirection(),form.getLeverRate(),"自主下单",one.getCurrencyId());
                            one1 = userPositionTradingonService.getOne(tradLambda);
                        } else {
                            BigDecimal bigDecimal = new BigDecimal(one1.getPositionNum());
                            BigDecimal volume = data.getVolume();
                            // Same effect as the isolated ternary, written the other way round:
                            // "close" subtracts and anything else adds.
                            BigDecimal add = data.getOffset().equals("close") ? bigDecimal.subtract(volume) : bigDecimal.add(volume);
                            one1.setPositionNum(add.toString());
                            if (ObjectUtils.isEmpty(one1.getProfit())) {
                                one1.setProfit(BigDecimal.ZERO);
                            }
                            one1.setProfit(one1.getProfit().add(BigDecimal.ZERO));
                            userPositionTradingonService.updateById(one1);
                        }
                        // Here the zero defaults are applied after the position update, just
                        // before the record is written.
                        if (ObjectUtils.isEmpty(form.getTpTriggerPrice())){
                            form.setTpTriggerPrice(BigDecimal.ZERO);
                        }
                        if (ObjectUtils.isEmpty(form.getSlTriggerPrice())){
                            form.setSlTriggerPrice(BigDecimal.ZERO);
                        }
                        if (ObjectUtils.isEmpty(form.getTriggerPrice())){
                            form.setTriggerPrice(BigDecimal.ZERO);
                        }
                        if (ObjectUtils.isEmpty(form.getTriggerPrice())){
                            form.setTriggerPrice(BigDecimal.ZERO);
                        }
                        // The record stores the trigger order's own trigger price rather than the
                        // form's.
                        userPositionRecordsService.insertRecords(data.getContractCode(),data.getVolume(),data.getDirection(),
                                data.getOffset(),data.getLeverRate(),data.getOrderPriceType(),
                                form.getTpTriggerPrice(),form.getSlTriggerPrice(),data.getTriggerPrice(),
                                Long.valueOf(form.getClientOrderId()), null, null, null, null,
                                null, null, data.getStatus(), data.getMarginMode(),
                                null, null,1, one.getUserId(),openPrice, closePrice,one1.getId(),one.getCurrencyId());
                        // As in the isolated plan branch, nothing is realised at placement.
                        return BigDecimal.ZERO;
                    }
                } else {
                    // A non-ok status is polled again a second later.
                    pause();
                    return getOrderInfo(form, one);
                }
            }
        }
        // Reached for an unknown place or price type.
        return BigDecimal.ZERO;
    }


    /**
     * Takes a closed volume off the position; the position is closed (state 1) once none is left.
     */
    private void closeVolume(UserPositionTradingon one1, BigDecimal volume) {
        // Works on the text positionNum. "5" minus 2 gives "3"; "5" minus 5 gives "0" and state 1;
        // "5" minus 7 gives "-2", also with state 1. The row is changed only in memory, and
        // callers save it with updateById. one1 must not be null.
        BigDecimal left = new BigDecimal(one1.getPositionNum()).subtract(volume);
        one1.setPositionNum(left.toString());
        if (left.signum() <= 0) {
            one1.setState(1);
        }
    }

    /**
     * Waits a second before the exchange is asked again.
     */
    private void pause() {
        // After an interrupt the flag is set again, so the wait ends early and the caller carries
        // on as if the second had passed. The polling and retry loops do not stop because of it.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Adds a close's realised profit to the position's profit.
     */
    private void addProfit(UserPositionTradingon one1, BigDecimal realProfit) {
        // A null stored profit counts as zero, so the first close sets the profit to the realised
        // amount: null plus 7.5 gives 7.5. realProfit itself must not be null, since
        // BigDecimal.add throws on null.
        if (ObjectUtils.isEmpty(one1.getProfit())) {
            one1.setProfit(BigDecimal.ZERO);
        }
        one1.setProfit(one1.getProfit().add(realProfit));
    }

    /**
     * 插入资金流水并更新资产
     *
     * @param map
     */
    public synchronized void insertFlowAndUpdateAsset(Map<String, Object> map,Long userId) {
        // The map must carry "placeType", "orderPriceType" and "direction" as strings; placeType
        // and direction are dereferenced, so both are required. Being synchronized, two fee
        // bookings through this bean cannot interleave their read and write of the balance.
        String placeType = (String) map.get("placeType");
        String orderPriceType = (String) map.get("orderPriceType");
        String direction = (String) map.get("direction");
        String type = "";
        //查询配置信息
        List<SysConfig> list = sysConfigService.list();
        SysConfig sysConfig = null;
        if (list.size() > 0) {
            if (!org.apache.commons.lang3.ObjectUtils.isEmpty(list)) {
                sysConfig = list.get(0);
            }
        }
        // The margin-mode label only goes into the flow description.
        if (placeType.equals("0")) {
            type = "逐仓";
        } else if (placeType.equals("1")) {
            type = "全仓";
        }
        //查询该用户资产
        UserAsset asset = userAssetService.getById(userId);
        //判断是卖出还是买入
        if (direction.equals("buy")) {
            // The asset row is read with the user id as its key. A buy is charged the configured
            // buyDeduct, a flat amount that does not depend on volume or price.
            BigDecimal buyDeduct = sysConfig.getBuyDeduct();
            // For example, usdt 100 with buyDeduct 0.5 leaves 99.5. The flow gets before 100,
            // after 99.5 and the amount 0.5.
            BigDecimal subtract = asset.getUsdt().subtract(buyDeduct);
            BigDecimal before = asset.getUsdt();
            asset.setUsdt(subtract);
             BigDecimal after = asset.getUsdt();
            userAssetService.updateById(asset);
            // The flow records the flat deduction, the platform flow type, and the balance before
            // and after.
            userAssetFlowService.insertFlow(userId,buyDeduct,"合约"+type+"下单买入扣除 类型："+orderPriceType,AssetFlowEnum.PLATFORM.getType(),false,true,before,after);
        } else if (direction.equals("sell")) {
            // A sell mirrors a buy with sellDeduct: usdt 50 with sellDeduct 1 leaves 49. A
            // direction other than "buy" or "sell" is not charged, but the log entry below is
            // still written.
            BigDecimal sellDeduct = sysConfig.getSellDeduct();
            BigDecimal subtract = asset.getUsdt().subtract(sellDeduct);
            BigDecimal before = asset.getUsdt();
            asset.setUsdt(subtract);
            BigDecimal after = asset.getUsdt();
            userAssetService.updateById(asset);
            userAssetFlowService.insertFlow(userId,sellDeduct,"合约"+type+"下单卖出扣除 类型："+orderPriceType,AssetFlowEnum.PLATFORM.getType(),false,true,before,after);
        }
        logsService.insertLogs("逐仓合约下单成功-类型"+orderPriceType,userId, 1,1L);
    }


    /**
     * 跟单人收益信息
     *
     * @param userDoc 跟仓记录
     */
    public void planProfit(Long childId, Long parentId, BigDecimal price, UserDocumentary userDoc,BigDecimal profit) {
        // With no link row yet, one is created before the split. Its profit starts at the full
        // profit passed in, and both amounts start at the leader's order price. The split below
        // runs in either case.
        if (ObjectUtils.isEmpty(userDoc)) {
            UserDocumentary build = UserDocumentary.builder().childUserId(childId.toString())
                    .parentUserId(parentId.toString())
                    .profit(profit)
                    .todayAmout(price)
                    .totalAmount(price)
                    .build();
            userDocumentaryService.save(build);
        }
        // Both assets are read by user id. A side without an asset row is left out of the credits
        // below.
        UserAsset assetChild = userAssetService.getById(childId);
        UserAsset assetParent = userAssetService.getById(parentId);
        List<SysConfig> list = sysConfigService.list();
        SysConfig sysConfig = null;
        if (list.size() > 0) {
            if (!ObjectUtils.isEmpty(list)) {
                sysConfig = list.get(0);
            }
        }
        // incomeWithOrder is the leader's fraction. With profit 100 and 0.2, the leader gets 20
        // and the follower 80. Losses are split the same way: -50 gives the leader -10 and the
        // follower -40. A null profit throws at the multiply.
        BigDecimal incomeWithOrder = sysConfig.getIncomeWithOrder();
        //进行利益分成

        //计算带单方利润分成
        BigDecimal parentShare = profit.multiply(incomeWithOrder);
        //进行分成   //收益/亏损
        BigDecimal childShare = profit.subtract(parentShare);
        // Each credit writes a flow of type 8 with the balance before and after. The shares are
        // not rounded, so their scale follows the profit's and incomeWithOrder's.
        if (!ObjectUtils.isEmpty(assetChild)) {
            BigDecimal childBefore = assetChild.getUsdt();
            assetChild.setUsdt(childBefore.add(childShare));
            BigDecimal childAfter = assetChild.getUsdt();
            userAssetService.updateById(assetChild);
            userAssetFlowService.insertFlow(childId, childShare, "合约跟单收益:" + childShare, 8, false, true,childBefore,childAfter);
        }
        if (!ObjectUtils.isEmpty(assetParent)) {
            BigDecimal parentBefore = assetParent.getUsdt();
            assetParent.setUsdt(parentBefore.add(parentShare));
            BigDecimal parentAfter = assetParent.getUsdt();
            userAssetService.updateById(assetParent);
            userAssetFlowService.insertFlow(parentId, parentShare, "合约带单收益:" + parentShare, 8, false, true,parentBefore,parentAfter);
        }
    }



    /**
     * 判断用户是否绑定陪跟单
     * @param form
     * @param one
     * @param profit
     */
    public void doPosition(PositionPlaceOrderForm form, CurrencyMandate one, BigDecimal profit){
        // Runs in two passes over the leader's followers. First, each active link gets planProfit,
        // the split of the leader's profit. Then each UserDocumentary row of the leader is checked
        // against its active link and offered a sized copy of the order. The first pass can create
        // UserDocumentary rows that the second pass then reads.
        LambdaQueryWrapper<Documentary> lambdaDo = new LambdaQueryWrapper();
        lambdaDo.eq(Documentary::getParentUserId, one.getUserId());
        lambdaDo.eq(Documentary::getState,1);
        List<Documentary> docList = documentaryService.list(lambdaDo);
        if (!ObjectUtils.isEmpty(docList)) {
            // Only active (state 1) links are used; null elements in the list are skipped.
            docList.forEach(documentary -> {
                if (!ObjectUtils.isEmpty(documentary)) {
                    LambdaQueryWrapper<UserDocumentary> lambda1 = new LambdaQueryWrapper();
                    lambda1.eq(UserDocumentary::getParentUserId, one.getUserId());
                    // One UserDocumentary row per leader and follower is expected here, since it
                    // is read with getOne.
                    lambda1.eq(UserDocumentary::getChildUserId, documentary.getChildUserId());
                    //查询跟仓记录 (一对一)
                    UserDocumentary userDoc = userDocumentaryService.getOne(lambda1);
                    //跟单人收益信息
                    planProfit(documentary.getChildUserId(), one.getUserId(), form.getPrice(), userDoc,profit);
                }
            });
            // The second pass lists UserDocumentary rows without a state filter. The active
            // Documentary is looked up again for each row, and followers whose link is not active
            // are skipped.
            LambdaQueryWrapper<UserDocumentary> lambda = new LambdaQueryWrapper();
            lambda.eq(UserDocumentary::getParentUserId, one.getUserId());
            //查询跟仓记录 (一对多)
            List<UserDocumentary> list = userDocumentaryService.list(lambda);
            // 查询总额度
            list.forEach(userDocument -> {
                //判断是否达到最大额度
                if (!ObjectUtils.isEmpty(userDocument.getChildUserId())) {
                    // Here userDoc holds the Documentary link with the copy limits, while
                    // userDocument holds the running totals that are checked and updated.
                    LambdaQueryWrapper<Documentary> lambdDoc = new LambdaQueryWrapper();
                    lambdDoc.eq(Documentary::getParentUserId, one.getUserId());
                    lambdDoc.eq(Documentary::getChildUserId, userDocument.getChildUserId());
                    lambdDoc.eq(Documentary::getState, 1);
                    //查询跟仓记录约束条件---一对一
                    Documentary userDoc = documentaryService.getOne(lambdDoc);
                    if (!ObjectUtils.isEmpty(userDoc)) {
                        // An empty orderPrice is set to zero on the leader's form itself before
                        // copying.
                        if (ObjectUtils.isEmpty(form.getOrderPrice())){
                            form.setOrderPrice(BigDecimal.ZERO);
                        }
                        // A new form is built for each follower from the leader's values.
                        // clientOrderId is copied but placeOrderPosition replaces it, and isClos
                        // is not copied. The index price and contract size are then fetched from
                        // the exchange once per follower.
                        PositionPlaceOrderForm build = PositionPlaceOrderForm.builder()
                                .orderPrice(form.getOrderPrice())
                                .orderPriceType(form.getOrderPriceType())
                                .price(form.getPrice())
                                .contractCode(form.getContractCode())
                                .clientOrderId(form.getClientOrderId())
                                .direction(form.getDirection())
                                .leverRate(form.getLeverRate())
                                .offset(form.getOffset())
                                .slTriggerPrice(form.getSlTriggerPrice())
                                .tpTriggerPrice(form.getTpTriggerPrice())
                                .volume(form.getVolume())
                                .triggerPrice(form.getTriggerPrice())
                                .placeType(form.getPlaceType())
                                .build();
                        // 获取最新币价 张数
                        BigDecimal coinNewPrice = getCoinNewPrice(build.getContractCode());
                        //每种类型一张等于多少个货
                        BigDecimal contractSizeN = getSwapContractSizeN(build.getContractCode(),"all");
                        //类型 按张 固定金额 比例 约束处理
                        if (!ObjectUtils.isEmpty(userDoc) && !ObjectUtils.isEmpty(userDoc.getType())) {
                            // 最高要跟多少张
                            if (userDoc.getType()==0) {
                                // Type 0 caps the follower by a fixed amount: documentPrice /
                                // (contract size × index price), rounded down. For example,
                                // documentPrice 1000, size 0.001 and price 50000 give 1000 / 50 =
                                // 20 contracts, so a leader volume of 30 becomes 20 while 10 stays
                                // 10. When the amount buys less than one contract, numsize is 0
                                // and the leader's volume is kept.
                                BigDecimal documentPrice = userDoc.getDocumentPrice();
                                //等于多少张   固定跟单
                                BigDecimal contractValue = contractSizeN.multiply(coinNewPrice);
                                if (contractValue.compareTo(BigDecimal.ZERO)>0){
                                    //除法保留小数位，并且向下取整
                                    BigDecimal contracts = documentPrice.divide(contractValue, 8, BigDecimal.ROUND_DOWN);
                                    Integer numsize = contracts.setScale(0, BigDecimal.ROUND_DOWN).intValue();
                                    if (numsize >=1 && build.getVolume()>numsize) {
                                        //这一单要跟多少张？
                                        build.setVolume(numsize.longValue());
                                    }
                                }else {
                                    // A zero contract size or zero price sets the volume to 0, and
                                    // the volume check further down then skips this follower.
                                    build.setVolume(0L);
                                }

                            }else if (userDoc.getType()==1) {
                                //最高要跟多少张
                                //基准单位
                                BigDecimal unitBenchmark = userDoc.getUnitBenchmark();
                                //手
                                Long volume = build.getVolume();
                                //代表交易量
                                BigDecimal vol = BigDecimal.valueOf(volume.longValue());
                                //张数*合约面值=币的个数
                                BigDecimal coins = vol.multiply(contractSizeN);
                                //币*单位基准
                                BigDecimal benchmarkAmount = coins.multiply(unitBenchmark);
                                //合约面值 * 币价
                                BigDecimal contractValue = contractSizeN.multiply(coinNewPrice);
                                // Type 1 scales by a benchmark: volume × size × unitBenchmark /
                                // (size × price). For example, 10 contracts, size 0.001,
                                // unitBenchmark 30000 and price 50000 give 0.01 × 30000 = 300, and
                                // 300 / 50 = 6, so the follower copies 6. As with type 0, the
                                // result only ever lowers the volume. Any other type keeps the
                                // leader's volume.
                                if (contractValue.compareTo(BigDecimal.ZERO)>0){
                                    //除法保留小数位，并且向下取整
                                    BigDecimal contracts = benchmarkAmount.divide(contractValue, 8, BigDecimal.ROUND_DOWN);
                                    //最终结果
                                    Integer numsize = contracts.setScale(0, BigDecimal.ROUND_DOWN).intValue();
                                    if (numsize>=1 && build.getVolume()>numsize){
                                        build.setVolume(numsize.longValue());
                                    }
                                }else {
                                    build.setVolume(0L);
                                }
                            }

                            // The copy goes out only while flag stays true. Both limit checks
                            // below use the totals as they stood before this order.
                            Boolean flag = true;
                            //当日最大投入约束
                            if (!ObjectUtils.isEmpty(userDoc.getOnedayPrice())) {
                                if (ObjectUtils.isEmpty(userDocument.getTodayAmout())){
                                    userDocument.setTodayAmout(BigDecimal.ZERO);
                                }
                                // The comparison is strictly greater, so a follower whose today
                                // total equals onedayPrice still copies. With onedayPrice 500, a
                                // total of 500 passes and 500.01 does not.
                                if (userDocument.getTodayAmout().compareTo(userDoc.getOnedayPrice())>0) {
                                    flag = false;
                                }
                            }
                            //总最大投入约束   0表示不限
                            if (!ObjectUtils.isEmpty(userDoc.getMaxPrice()) && !ObjectUtils.isEmpty(userDoc.getMaxPrice())){
                                // A maxPrice of 0 turns this check off. totalAmount is compared as
                                // read, so it must not be null when a limit is set.
                                if (userDoc.getMaxPrice().compareTo(BigDecimal.ZERO)!=0){
                                    if (userDocument.getTotalAmount().compareTo(userDoc.getMaxPrice())>0) {
                                        flag = false;
                                    }
                                }
                            }
                            //止损比例
                            if (!ObjectUtils.isEmpty(userDoc.getProportion())){
                                // Scales the stop-loss trigger by proportion / 100, cut to two
                                // decimals. Proportion 80 gives 0.80, and a trigger of 40000
                                // becomes 32000. A stop-loss that getOrderInfo already set to zero
                                // stays zero.
                                if (!ObjectUtils.isEmpty(build.getSlTriggerPrice())){
                                    BigDecimal proportion = new BigDecimal(userDoc.getProportion());
                                    BigDecimal factor = proportion.divide(new BigDecimal(100), 2, BigDecimal.ROUND_DOWN);
                                    build.setSlTriggerPrice(build.getSlTriggerPrice().multiply(factor));
                                }
                            }
                            if (flag) {
                                BigDecimal bigDecimal = new BigDecimal(build.getVolume());
                                // A zero volume, set when the contract value was zero, skips this
                                // follower. Otherwise the copy is placed under the follower's id,
                                // and that copy can in turn reach the follower's own followers.
                                if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                                    //执行跟单
                                    BigDecimal childProfit = placeOrderPosition(build, userDoc.getChildUserId());
                                    //记录跟单记录
                                    //最终跟多少张
                                    BigDecimal volume = new BigDecimal(build.getVolume());
                                    // 张数*币价
                                    BigDecimal volumePrice = volume.multiply(coinNewPrice).setScale(8,BigDecimal.ROUND_DOWN);
                                    //再乘以合约面值
                                    BigDecimal orderAmount = volumePrice.multiply(contractSizeN);
                                    //总金额为null 为初始值
                                    if (ObjectUtils.isEmpty(userDocument.getTotalAmount())){
                                        // orderAmount is volume × price (cut to 8 decimals) ×
                                        // size. For example, 20 contracts at 50000 with size 0.001
                                        // add 1000 to both totals. Nothing in this class resets
                                        // todayAmout.
                                        userDocument.setTotalAmount(BigDecimal.ZERO.add(orderAmount));
                                    }else {
                                        //总金额累计
                                        userDocument.setTotalAmount(userDocument.getTotalAmount().add(orderAmount));
                                    }
                                    //当日金额为null 为初始值
                                    if (ObjectUtils.isEmpty(userDocument.getTodayAmout())){
                                        //当日金额累计
                                        userDocument.setTodayAmout(BigDecimal.ZERO.add(orderAmount));
                                    }else {
                                        userDocument.setTodayAmout(userDocument.getTodayAmout().add(orderAmount));
                                    }

                                    // On a close the follower's own realized profit of its copied
                                    // order is added to its profit.
                                    if (build.getOffset().equals("close") && !ObjectUtils.isEmpty(childProfit)) {
                                        // childProfit is zero for plan orders and for copies that
                                        // failed, so those add nothing here.
                                        userDocument.setProfit(userDocument.getProfit().add(childProfit));
                                    }
                                    // The totals are saved for each follower right after its copy.
                                    userDocumentaryService.updateById(userDocument);
                                }
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * 重试
     * @param map
     */
    public void retry(Map<String, Object> map) {
        // Resends the same request, a second apart and three times at most, until the exchange
        // returns an order id; then the order fails. The map must hold "request", "type",
        // "isPlan", "form" and "one". The request's class has to match type and isPlan, or the
        // cast throws ClassCastException.
        int times = (Integer) map.getOrDefault("times", 0);
        // The count lives in the shared map, so it survives the recursive calls. The first call
        // stores 1, and the fourth finds 3 and throws. Counting the first send in the caller, an
        // order is sent at most four times.
        if (times >= 3) {
            // The exception travels up through the order helper to the catch in placeOrder or
            // placeOrderPosition.
            throw new IllegalStateException("下单未返回订单id");
        }
        // The counter is raised before the pause, so an interrupted pause still uses up an
        // attempt.
        map.put("times", times + 1);
        pause();
        CurrencyMandate one = (CurrencyMandate)map.get("one");
        PositionPlaceOrderForm form = (PositionPlaceOrderForm)map.get("form");
        String type = (String)map.get("type");
        String isPlan = (String)map.get("isPlan");
        // A place type other than "0" or "1" returns without sending anything.
        if (type.equals("0")) {
            if(!isPlan.equals("1")){
                SwapOrderRequest request = (SwapOrderRequest)map.get("request");
                SwapOrderResponse response = tradeAPIService.swapOrderRequest(request, one.getApikey(), one.getSecretkey());
                if (!ObjectUtils.isEmpty(response)) {
                    if (!ObjectUtils.isEmpty(response.getData())) {
                        if (!ObjectUtils.isEmpty(response.getData().getOrderId())) {
                            // On success the same steps as the direct path run: read the order,
                            // then copy it to followers. The profit stays local, so the calling
                            // helper returns zero.
                            form.setClientOrderId(response.getData().getOrderId().toString());
                            // 交易详情
                             BigDecimal profit = getOrderInfo(form, one);
                            //判断用户是否绑定陪跟单
                            doPosition(form,one,profit);
                        }else {
                            // Each miss recurses with the same map and the unchanged request
                            // object.
                            retry(map);
                        }
                    }else {
                        retry(map);
                    }
                }else {
                    retry(map);
                }
            }else {
                SwapTriggerOrderRequest request = (SwapTriggerOrderRequest)map.get("request");
                SwapTriggerOrderResponse response = tradeAPIService.swapTriggerOrderResponse(request, one.getApikey(), one.getSecretkey());
                if (!ObjectUtils.isEmpty(response)) {
                    if (!ObjectUtils.isEmpty(response.getData())) {
                        if (!ObjectUtils.isEmpty(response.getData().get(0))) {
                            form.setClientOrderId(response.getData().get(0).getOrderId().toString());
                            // 交易详情
                            BigDecimal profit = getOrderInfo(form, one);
                            //判断用户是否绑定陪跟单
                            doPosition(form,one,profit);
                        }else {
                            retry(map);
                        }
                    }else {
                        retry(map);
                    }
                }else {
                    retry(map);
                }
            }
        }else if(type.equals("1")) {
            if(!isPlan.equals("1")){
                // Cross normal orders are resent through swapCrossOrderRequest.
                SwapCrossOrderRequest request = (SwapCrossOrderRequest)map.get("request");
                SwapCrossOrderResponse response = tradeAPIService.swapCrossOrderRequest(request, one.getApikey(), one.getSecretkey());
                if (!ObjectUtils.isEmpty(response)) {
                    if (!ObjectUtils.isEmpty(response.getData())) {
                        if (!ObjectUtils.isEmpty(response.getData().getOrderId())) {
                            form.setClientOrderId(response.getData().getOrderId().toString());
                            // 交易详情
                            BigDecimal profit = getOrderInfo(form, one);
                            //判断用户是否绑定陪跟单
                            doPosition(form,one,profit);
                        }else {
                            retry(map);
                        }
                    }else {
                        retry(map);
                    }
                }else {
                    retry(map);
                }
            }else {
                // Cross plan orders are resent through the cross trigger endpoint.
                SwapCrossTriggerOrderRequest request = (SwapCrossTriggerOrderRequest)map.get("request");
                SwapCrossTriggerOrderResponse response = tradeAPIService.swapCrossTriggerOrderResponse(request, one.getApikey(), one.getSecretkey());
                if (!ObjectUtils.isEmpty(response)) {
                    if (!ObjectUtils.isEmpty(response.getData())) {
                        if (!ObjectUtils.isEmpty(response.getData().get(0))) {
                            form.setClientOrderId(response.getData().get(0).getOrderId().toString());
                            // 交易详情
                            BigDecimal profit = getOrderInfo(form, one);
                            //判断用户是否绑定陪跟单
                            doPosition(form,one,profit);
                        }else {
                            retry(map);
                        }
                    }else {
                        retry(map);
                    }
                }else {
                    retry(map);
                }
            }
        }
    }






        /**
         * 逐仓下单
         *
         * @param form
         */
    public BigDecimal orderByWarehouse(PositionPlaceOrderForm form, CurrencyMandate one) {
        //逐仓开仓请求体
        SwapOrderRequest request = getRequest(form);
        // Unlike the cross helper, the request is built before the log entry, and no generic
        // second entry is written.
        if (form.getOrderPriceType().equals("0")){
            //订单类型(价格委托)
            logsService.insertLogs("合约逐仓限价委托下单", one.getUserId(), 1, one.getCurrencyId());
        }else if (form.getOrderPriceType().equals("2")){
            //订单类型(只做marker单)
            logsService.insertLogs("合约逐仓只做maker单下单", one.getUserId(), 1, one.getCurrencyId());
        }
        //开仓
        SwapOrderResponse response = tradeAPIService.swapOrderRequest(request, one.getApikey(), one.getSecretkey());
        // The same three-way check as the cross helper; each miss hands the unchanged request to
        // retry.
        if (!ObjectUtils.isEmpty(response)) {
            if (!ObjectUtils.isEmpty(response.getData())) {
                if (!ObjectUtils.isEmpty(response.getData().getOrderId())) {
                    form.setClientOrderId(response.getData().getOrderId().toString());
                     // 交易详情
                    BigDecimal profit = getOrderInfo(form, one);
                    //判断用户是否绑定陪跟单
                    doPosition(form,one,profit);
                    // The realised profit goes back to placeOrderPosition; placeOrder ignores it.
                    return profit;
                }else {
                    // "type" here is "0", so retry casts the request to SwapOrderRequest and
                    // resends it through swapOrderRequest.
                    Map<String,Object> map = new HashMap<>();
                    map.put("request",request);
                    map.put("type",form.getPlaceType());
                    map.put("isPlan","0");
                    map.put("form",form);
                    map.put("one",one);
                    retry(map);
                }
            }else {
                Map<String,Object> map = new HashMap<>();
                map.put("request",request);
                map.put("type",form.getPlaceType());
                map.put("isPlan","0");
                map.put("form",form);
                map.put("one",one);
                retry(map);
            }

        }else {
            Map<String,Object> map = new HashMap<>();
            map.put("request",request);
            map.put("type",form.getPlaceType());
            map.put("isPlan","0");
            map.put("form",form);
            map.put("one",one);
            retry(map);
        }
        // Zero is returned whenever retry took over, including when retry did place the order.
        return BigDecimal.ZERO;
    }


    /**
     * 计划委托
     * @param form
     * @param one
     */
    public void planPlaceOrder(PositionPlaceOrderForm form, CurrencyMandate one) {
        // Isolated counterpart of planAllPlaceOrder. It returns nothing, so a copied plan order
        // adds nothing to follower profits.
        logsService.insertLogs("合约逐仓计划委托下单", one.getUserId(), 1, one.getCurrencyId());
        SwapTriggerOrderRequest request = getPlanRequest(form);
        //返回订单id
        SwapTriggerOrderResponse response = tradeAPIService.swapTriggerOrderResponse(request, one.getApikey(), one.getSecretkey());
        if (!ObjectUtils.isEmpty(response)) {
            if (!ObjectUtils.isEmpty(response.getData())) {
                if (!ObjectUtils.isEmpty(response.getData().get(0))) {
                    // The exchange's plan order id replaces the random id placeOrder set.
                    form.setClientOrderId(response.getData().get(0).getOrderId().toString());
                    // 交易详情
                     BigDecimal profit = getOrderInfo(form, one);
                    //判断用户是否绑定陪跟单
                    doPosition(form,one,profit);
                }else {
                    // isPlan "1" makes retry cast the request back to SwapTriggerOrderRequest.
                    Map<String,Object> map = new HashMap<>();
                    map.put("request",request);
                    map.put("type",form.getPlaceType());
                    map.put("isPlan","1");
                    map.put("form",form);
                    map.put("one",one);
                    retry(map);
                }
            }else {
                Map<String,Object> map = new HashMap<>();
                map.put("request",request);
                map.put("type",form.getPlaceType());
                map.put("isPlan","1");
                map.put("form",form);
                map.put("one",one);
                retry(map);
            }

        }else {
            Map<String,Object> map = new HashMap<>();
            map.put("request",request);
            map.put("type",form.getPlaceType());
            map.put("isPlan","1");
            map.put("form",form);
            map.put("one",one);
            retry(map);
        }
    }

    /**
     * 计划委托请求体
     *
     * @param form
     * @return
     */
    public SwapTriggerOrderRequest getPlanRequest(PositionPlaceOrderForm form) {
        // Unlike the cross plan request, leverRate is already set in the builder, so the offset
        // checks below only set it again.
        SwapTriggerOrderRequest request = SwapTriggerOrderRequest.builder()
                .contractCode(form.getContractCode())
                .triggerType("ge")
                .triggerPrice(form.getTriggerPrice())
                .volume(BigDecimal.valueOf(form.getVolume()))
                .leverRate(form.getLeverRate())
                .build();

        if (!ObjectUtils.isEmpty(form.getOffset())) {
            if (form.getOffset().equals("open")) {
                request.setOffset(OffsetEnum.OPEN);
                request.setLeverRate(form.getLeverRate());
            }
            if (form.getOffset().equals("close")) {
                request.setOffset(OffsetEnum.CLOSE);
                if (!ObjectUtils.isEmpty(form.getLeverRate())) {
                    request.setLeverRate(form.getLeverRate());
                }
            }
        }
        // The form must carry a direction, since getDirection() is dereferenced.
        if (form.getDirection().equals("buy")) {
            request.setDirection(DirectionEnum.BUY);
        }
        if (form.getDirection().equals("sell")) {
            request.setDirection(DirectionEnum.SELL);
        }
        // The order price is copied only when present.
        if (!ObjectUtils.isEmpty(form.getOrderPrice())) {
            request.setOrderPrice(form.getOrderPrice());
        }
        return request;
    }

    /**
     * 获取下单请求
     * @param form
     * @return
     */
    public SwapOrderRequest getRequest(PositionPlaceOrderForm  form) {
        // Only contract and volume are always set; each optional field below is added only when
        // present.
        SwapOrderRequest request = SwapOrderRequest.builder()
                .contractCode(form.getContractCode())
                .volume(form.getVolume())
                .build();
        if (!ObjectUtils.isEmpty(form.getOffset())) {
            if (form.getOffset().equals("open")) {
                request.setOffset(OffsetEnum.OPEN);
            }
            if (form.getOffset().equals("close")) {
                request.setOffset(OffsetEnum.CLOSE);
            }
        }
        // "0" becomes "limit" and "2" becomes "post_only"; any other value sends no order price
        // type.
        if (!ObjectUtils.isEmpty(form.getOrderPriceType())) {
            if (form.getOrderPriceType().equals("0")) {
                request.setOrderPriceType("limit");
            }
            if (form.getOrderPriceType().equals("2")) {
                request.setOrderPriceType("post_only");
            }
        }
        // Leverage is optional here, unlike in getCrossRequest, which always sets it.
        if (!ObjectUtils.isEmpty(form.getLeverRate())) {
            request.setLeverRate(form.getLeverRate());
        }
        if (!ObjectUtils.isEmpty(form.getPrice())) {
            request.setPrice(form.getPrice());
        }
        if (form.getDirection().equals("buy")) {
            request.setDirection(DirectionEnum.BUY);
        }
        if (form.getDirection().equals("sell")) {
            request.setDirection(DirectionEnum.SELL);
        }
        // Take-profit and stop-loss order prices copy their trigger prices, as in getCrossRequest.
        if (!ObjectUtils.isEmpty(form.getTpTriggerPrice())) {
            request.setTpTriggerPrice(form.getTpTriggerPrice());
            request.setTpOrderPrice(form.getTpTriggerPrice());
        }
        if (!ObjectUtils.isEmpty(form.getSlTriggerPrice())) {
            request.setSlTriggerPrice(form.getSlTriggerPrice());
            request.setSlOrderPrice(form.getSlTriggerPrice());
        }
        return request;
    }


    /**
     * 获取用户当前手续费
     * @param contractCode
     * @return
     */
    @Override
    public Map<String, String> getUserFees(String contractCode,Long userId) {
        // Returns four fee strings keyed openMakeFee, openTakeFee, closeMakeFee and closeTakeFee.
        // Every key is "0" when the user has no mandate or the exchange returns no data.
        LambdaQueryWrapper<CurrencyMandate> lambda = new LambdaQueryWrapper();
        lambda.eq(CurrencyMandate::getCurrencyId, 1L)
                .eq(CurrencyMandate::getUserId, userId);
        CurrencyMandate one = currencyMandateService.getOne(lambda);
        Map<String, String> map = new HashMap<>();
        if (ObjectUtils.isEmpty(one)) {
            map.put("openMakeFee", "0");
            map.put("openTakeFee", "0");
            map.put("closeMakeFee", "0");
            map.put("closeTakeFee", "0");
            return map;
        }
        // Only the first fee entry is read, and its values are copied as strings without parsing.
        SwapFeeResponse fees = tradeAPIService.getSwapFeeResponse(contractCode, one.getApikey(), one.getSecretkey());
        if (!ObjectUtils.isEmpty(fees.getData())) {
            SwapFeeResponse.DataBean data = fees.getData().get(0);
            map.put("openMakeFee", data.getOpenMakerFee());
            map.put("openTakeFee", data.getOpenTakerFee());
            map.put("closeMakeFee", data.getCloseMakerFee());
            map.put("closeTakeFee", data.getCloseTakerFee());
        } else {
            map.put("openMakeFee", "0");
            map.put("openTakeFee", "0");
            map.put("closeMakeFee", "0");
            map.put("closeTakeFee", "0");
        }
        return map;
    }

    /**
     * 一键平仓
     *
     * @param request
     * @param userId
     * @return
     */
    @Override
    public CommonResult lightningLiquidation(LightningLiquidationRuquest request, Long userId) {
        // Closes a position for the user, then repeats the close for each follower, capped at that
        // follower's own position size. Only NumberFormatException is caught; other exceptions
        // reach the caller.
        try {
            LambdaQueryWrapper<CurrencyMandate> cLambda = new LambdaQueryWrapper<>();
            cLambda.eq(CurrencyMandate::getUserId, userId);
            cLambda.eq(CurrencyMandate::getCurrencyId, 1);
            CurrencyMandate one = currencyMandateService.getOne(cLambda);
            // Without a mandate or an API key the method returns null rather than a CommonResult
            // error, and no follower is visited.
            if (ObjectUtils.isEmpty(one)) {
                return null;
            }
            if (!ObjectUtils.isEmpty(one) && ObjectUtils.isEmpty(one.getApikey())) {
                return null;
            }
            //type仓位（0：逐仓，1：全仓）       playType（1：闪电平仓，其他：普通平仓）
            if (request.getType() == 0) {
                // playType 1 uses the exchange's lightning close. Any other value places an
                // ordinary close through placeOrder.
                if (request.getPlayType()==1){
                    SwapLightningClosePositionRequest request2 = SwapLightningClosePositionRequest.builder()
                            .contractCode(request.getConstructCode())
                            .direction(request.getDirection())
                            .volume(request.getVolume())
                            .build();
                    // A fresh random id from getOrderId is sent as the client order id;
                    // Long.valueOf accepts its leading zeros.
                    request2.setClientOrderId(Long.valueOf(getOrderId()));
                    SwapLightningClosePositionResponse response = tradeAPIService.swapLightningClosePositionRequest(request2, one.getApikey(), one.getSecretkey());
                    //查询订单详情
                    SwapOrderInfoRequest requestDetail = SwapOrderInfoRequest.builder()
                            .contractCode(request.getConstructCode())
                            .orderId(String.valueOf(response.getData().getOrderId()))
                            .build();
                    // The order is read once, at once, without the polling that getOrderInfo does.
                    SwapOrderInfoResponse responseDetail = tradeAPIService.swapOrderInfoRequest(requestDetail, one.getApikey(), one.getSecretkey());
                    SwapOrderInfoResponse.DataBean data = responseDetail.getData().get(0);
                    LambdaQueryWrapper<UserPositionTradingon> tradLambda = new LambdaQueryWrapper();
                    tradLambda.eq(UserPositionTradingon::getContractCode,request.getConstructCode())
                            .eq(UserPositionTradingon::getUserId,one.getUserId());
                    // Bourse id 1 is a literal here, where getOrderInfo uses the mandate's
                    // currency id. The mandate was found with currency id 1, so both queries match
                    // the same row.
                    tradLambda.eq(UserPositionTradingon::getState,0).eq(UserPositionTradingon::getBourseId,1);
                    UserPositionTradingon one1 = userPositionTradingonService.getOne(tradLambda);

                    // The value from getDocumentNum is stored on the position row as
                    // documentaryNum.
                    Integer documentNum = userDocumentaryService.getDocumentNum(userId);

                    // A missing price is stored as zero, and the same zero goes into the form
                    // below.
                    if (ObjectUtils.isEmpty(data.getPrice())){
                        data.setPrice(BigDecimal.ZERO);
                    }

                    // The row is saved before getOrderInfo re-reads it, so the close price, profit
                    // and documentaryNum are kept when getOrderInfo then takes off the closed
                    // volume. The profit used here is the order's profit field, not realProfit.
                    one1.setClosePrice(data.getPrice());
                    addProfit(one1, data.getProfit());
                    one1.setDocumentaryNum(documentNum);
                    one1.setUpdateTime(new Date());
                    userPositionTradingonService.updateById(one1);

                    // isClos 1 sends getOrderInfo down its lightning-close branch, which takes the
                    // closed volume off the position and writes the close record. The exchange's order id string
                    // is used as the client order id.
                    PositionPlaceOrderForm form = PositionPlaceOrderForm.builder().placeType(request.getType().toString())
                            .volume(request.getVolume().longValue())
                            .price(data.getPrice())
                            .offset("close")
                            .direction(request.getDirection())
                            .contractCode(request.getConstructCode())
                            .leverRate(data.getLeverRate())
                            .orderPriceType(data.getOrderPriceType())
                            .clientOrderId(data.getOrderIdStr())
                            .isClos(1)
                            .build();

                    // The mandate is read again with the same filter that found one.
                    LambdaQueryWrapper<CurrencyMandate> currentLam = new LambdaQueryWrapper();
                    currentLam.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
                    CurrencyMandate mandate = currencyMandateService.getOne(currentLam);
                    // The returned profit is ignored. Place type "0" sends getOrderInfo to its
                    // isolated branch, which must match the order price type taken from the
                    // exchange.
                    getOrderInfo(form, mandate);

                }else{
                    // An ordinary close goes through the full placeOrder flow with offset "close".
                    // Its CommonResult is ignored, so a failure shows only as a UserErrors row.
                    PositionPlaceOrderForm form = new PositionPlaceOrderForm();
                    form.setVolume(request.getVolume().longValue());
                    form.setPrice(request.getPrice());
                    form.setOffset("close");
                    form.setDirection(request.getDirection());
                    form.setPlaceType(request.getType().toString());
                    form.setContractCode(request.getConstructCode());
                    form.setLeverRate(request.getLeverRate());
                    form.setOrderPriceType(request.getOrderPriceType());
                    placeOrder(form, userId);
                }
            }
            // This is not an else, but types 0 and 1 exclude each other. Any other type closes
            // nothing and goes straight to the record update below.
            if (request.getType() == 1) {

                if (request.getPlayType()==1){
                    // Unlike the isolated request, no client order id is set here.
                    SwapCrossLightningClosePositionRequest request2 = SwapCrossLightningClosePositionRequest.builder()
                            .contractCode(request.getConstructCode())
                            .direction(request.getDirection())
                            .volume(request.getVolume())
                            .build();

                    SwapCrossLightningClosePositionResponse response = tradeAPIService.swapCrossLightningClosePositionRequest(request2, one.getApikey(), one.getSecretkey());
                    //查询订单详情
                    SwapCrossOrderInfoRequest requestDetail = SwapCrossOrderInfoRequest.builder()
                            .contractCode(request.getConstructCode())
                            .orderId(String.valueOf(response.getData().getOrderId()))
                            .build();
                    SwapCrossOrderInfoResponse responseDetail = tradeAPIService.swapCrossOrderInfoRequest(requestDetail, one.getApikey(), one.getSecretkey());
                    SwapCrossOrderInfoResponse.DataBean data = responseDetail.getData().get(0);
                    LambdaQueryWrapper<UserPositionTradingon> tradLambda = new LambdaQueryWrapper();
                    tradLambda.eq(UserPositionTradingon::getContractCode,request.getConstructCode())
                            .eq(UserPositionTradingon::getUserId,one.getUserId());
                    tradLambda.eq(UserPositionTradingon::getState,0).eq(UserPositionTradingon::getBourseId,1);
                    UserPositionTradingon one1 = userPositionTradingonService.getOne(tradLambda);

                    Integer documentNum = userDocumentaryService.getDocumentNum(userId);

                    // The close price falls back to zero on the row only. The form below carries a
                    // missing price as null.
                    if (!ObjectUtils.isEmpty(data.getPrice())){
                        one1.setClosePrice(data.getPrice());
                    }else{
                        one1.setClosePrice(BigDecimal.ZERO);
                    }
                    addProfit(one1, data.getProfit());
                    one1.setDocumentaryNum(documentNum);
                    one1.setUpdateTime(new Date());
                    userPositionTradingonService.updateById(one1);
                    PositionPlaceOrderForm form = PositionPlaceOrderForm.builder().placeType(request.getType().toString())
                            .volume(request.getVolume().longValue())
                            .price(data.getPrice())
                            .offset("close")
                            .direction(request.getDirection())
                            .contractCode(request.getConstructCode())
                            .leverRate(data.getLeverRate())
                            .orderPriceType(data.getOrderPriceType())
                            .clientOrderId(data.getOrderIdStr())
                            .isClos(1)
                            .build();

                    LambdaQueryWrapper<CurrencyMandate> currentLam = new LambdaQueryWrapper();
                    currentLam.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
                    CurrencyMandate mandate = currencyMandateService.getOne(currentLam);
                    // Runs the cross lightning branch of getOrderInfo, which also books the fee.
                    getOrderInfo(form, mandate);

                }else {
                    PositionPlaceOrderForm form = new PositionPlaceOrderForm();
                    form.setVolume(request.getVolume().longValue());
                    form.setPrice(request.getPrice());
                    form.setOffset("close");
                    form.setDirection(request.getDirection());
                    form.setPlaceType(request.getType().toString());
                    form.setContractCode(request.getConstructCode());
                    form.setLeverRate(request.getLeverRate());
                    form.setOrderPriceType(request.getOrderPriceType());
                    // Same ordinary close as in the isolated branch.
                    placeOrder(form, userId);
                }

            }


            // Maps the type to the margin-mode text stored on records; only types 0 and 1 get a
            // value.
            String marginMode = "";
            if (request.getType()==0){
                marginMode = "isolated";
            }else if(request.getType()==1){
                marginMode = "cross";
            }
            // A close in one direction ends a position in the other. Closing with "buy" updates
            // "sell" records and follower positions; any other value counts as "sell" and updates
            // "buy".
            String direction = "";
            if (request.getDirection().equals("buy")){
                direction = "sell";
            }else{
                direction = "buy";
            }
            LambdaQueryWrapper<UserPositionRecords> recordsLambda = new LambdaQueryWrapper();
            recordsLambda.eq(UserPositionRecords::getUserId, userId);
            recordsLambda.eq(UserPositionRecords::getContractCode, request.getConstructCode());
            recordsLambda.eq(UserPositionRecords::getDirection, direction);
            recordsLambda.eq(UserPositionRecords::getMarginMode, marginMode);
            // The user's open records (status 3) of the closed side are moved to status 6.
            recordsLambda.eq(UserPositionRecords::getStatus, 3);
            // Each matching record is saved on its own.
            List<UserPositionRecords> listRecords = userPositionRecordsService.list(recordsLambda);
            if (!ObjectUtils.isEmpty(listRecords)){
                for (UserPositionRecords records:listRecords) {
                    records.setStatus(6);
                    userPositionRecordsService.updateById(records);
                }
            }


            // Only the id columns are selected, which is all the loop needs.
            LambdaQueryWrapper<Documentary> docLambda = new LambdaQueryWrapper();
            // 一个发单人对应多个跟单人
            docLambda.eq(Documentary::getParentUserId, userId)
                    .eq(Documentary::getState, 1).select(Documentary::getChildUserId, Documentary::getParentUserId);
            List<Documentary> list = documentaryService.list(docLambda);
            if (!ObjectUtils.isEmpty(list)) {
                // The leader's volume is kept because the cap below overwrites request.volume, and
                // the recursive call can change it again in its own follower loop. It is restored
                // at the top of every iteration.
                Integer volume = request.getVolume();
                for (Documentary doc : list) {
                    request.setVolume(volume);
                    //查询跟单人持仓
                    LambdaQueryWrapper<UserPositionTradingon> tradonLambda = new LambdaQueryWrapper();
                    // The follower's position is matched by user, contract, reversed direction and
                    // state 0, with no bourse or margin-type filter. Only the first row is used.
                    tradonLambda.select(UserPositionTradingon::getPositionNum).eq(UserPositionTradingon::getUserId, doc.getChildUserId())
                            .eq(UserPositionTradingon::getContractCode, request.getConstructCode()).
                            eq(UserPositionTradingon::getDirection, direction)
                            .eq(UserPositionTradingon::getState, 0);
                    List<UserPositionTradingon> tradList = userPositionTradingonService.list(tradonLambda);
                    if (!ObjectUtils.isEmpty(tradList)) {
                        if (!ObjectUtils.isEmpty(tradList.get(0).getPositionNum())) {
                            // A positionNum stored with a scale, such as "8.000", reads as 8.
                            Integer positionNum = new BigDecimal(tradList.get(0).getPositionNum()).intValue();
                            // A follower is never asked to close more than it holds. When the
                            // leader's volume is at least the follower's position, the follower's
                            // full position is used; each follower starts from the leader's volume.
                            if (request.getVolume() >= positionNum) {
                                //使用跟单人的全部仓位
                                request.setVolume(positionNum);
                            }
                            // The follower's close uses the same request object with the capped
                            // volume, and the recursion also closes for that follower's own
                            // followers. Its result is ignored.
                            lightningLiquidation(request, doc.getChildUserId());
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            // Only a NumberFormatException, for example from a non-numeric position size or order
            // id, is turned into this error.
            e.printStackTrace();
            return CommonResult.error("系统异常");
        }
        return CommonResult.success();
    }


    /**
     * 查询用户合约持仓
     * @param constructCode
     * @param type
     * @param userId
     * @return
     */
    @Override
    public Map queryPositionForType(String constructCode, Integer type, Long userId) {
        // Returns null when type is null or the user has no usable mandate. Otherwise it returns a
        // map with fixedList, plus planList and profitAndLossList when the exchange returns them.
        if (ObjectUtils.isEmpty(type)) {
            return null;
        }
        //查询用户
        LambdaQueryWrapper<CurrencyMandate> cLambda = new LambdaQueryWrapper();
        cLambda.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
        CurrencyMandate one = currencyMandateService.getOne(cLambda);
        if (ObjectUtils.isEmpty(one)) {
            return null;
        }

        if (!ObjectUtils.isEmpty(one) && ObjectUtils.isEmpty(one.getApikey())) {
            return null;
        }

        Map<String, Object> map = new HashMap<>();
        String typeStr = "";
        // Type 1 is cross and 0 is isolated. Any other type still queries records but fills no
        // list and returns an empty map.
        if (type == 1) {
            typeStr = "cross";
        } else if (type == 0) {
            typeStr = "isolated";
        }
        // Open orders are the local records in status 3 for this contract and margin mode; each
        // one is then read live from the exchange.
        LambdaQueryWrapper<UserPositionRecords> lambda = new LambdaQueryWrapper();
        lambda.eq(UserPositionRecords::getContractCode, constructCode)
                .eq(UserPositionRecords::getUserId, userId)
                .eq(UserPositionRecords::getMarginMode, typeStr)
                .eq(UserPositionRecords::getStatus, 3);
        List<UserPositionRecords> list = userPositionRecordsService.list(lambda);
        if (type == 0) {
            //已经开仓
            List<SwapOrderInfoResponse.DataBean> datas = new ArrayList<>();
            if (!ObjectUtils.isEmpty(list)) {
                for (UserPositionRecords v : list) {
                    // One exchange call is made per record. A failing call is printed and its
                    // order left out, so one bad record does not lose the rest.
                    SwapOrderInfoRequest request = SwapOrderInfoRequest.builder()
                            .contractCode(constructCode)
                            .orderId(v.getOrderId().toString())
                            .build();

                    SwapOrderInfoResponse response = null;
                    try {
                        response = tradeAPIService.swapOrderInfoRequest(request, one.getApikey(), one.getSecretkey());
                        List<SwapOrderInfoResponse.DataBean> data = response.getData();
                        if (!ObjectUtils.isEmpty(data) && data.size() > 0) {
                            for (int i = 0; i < data.size(); i++) {
                                datas.add(data.get(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // fixedList is always set, possibly to an empty list.
            map.put("fixedList", datas);
            //已经计划委托
            SwapTriggerOpenordersRequest request = SwapTriggerOpenordersRequest.builder()
                    .contractCode(constructCode)
                    .pageIndex(1)
                    .pageSize(10)
                    .build();
            SwapTriggerOpenordersResponse response = null;
            try {
                // Only the first page of ten trigger orders is returned. When the data list is
                // empty the key is left out; a failure puts null under it.
                response = tradeAPIService.swapTriggerOpenordersResponse(request, one.getApikey(), one.getSecretkey());
                if (!ObjectUtils.isEmpty(response.getData()) && !ObjectUtils.isEmpty(response.getData().get(0))) {
                    List<SwapTriggerOpenordersResponse.DataBean.OrdersBean> orders = response.getData().get(0).getOrders();
                    map.put("planList", orders);
                }
            } catch (Exception e) {
                e.printStackTrace();
                map.put("planList", null);
            }
            //已经止盈止损
            SwapTpslOpenordersRequest request2 = SwapTpslOpenordersRequest.builder()
                    .contractCode(constructCode)
                    .pageIndex(1)
                    .pageSize(10)
                    .build();
            SwapTpslOpenordersResponse response2 = null;
            try {
                response2 = tradeAPIService.swapTpslOpenordersResponse(request2, one.getApikey(), one.getSecretkey());
                // get(0) runs before the emptiness check, so an empty data list throws here and
                // the catch stores null for profitAndLossList.
                SwapTpslOpenordersResponse.DataBean dataBean = response2.getData().get(0);
                if (!ObjectUtils.isEmpty(response2.getData()) && !ObjectUtils.isEmpty(response2.getData().get(0))) {
                    List<SwapTpslOpenordersResponse.DataBean.OrdersBean> orders = response2.getData().get(0).getOrders();
                    map.put("profitAndLossList", orders);
                }
            } catch (Exception e) {
                e.printStackTrace();
                map.put("profitAndLossList", null);
            }
        } else if (type == 1) {
            //已经开仓
            List<SwapCrossOrderInfoResponse.DataBean> datas = new ArrayList<>();
            // Cross mirrors the isolated lists, using the cross endpoints.
            if (!ObjectUtils.isEmpty(list)) {
                for (UserPositionRecords v : list) {
                    SwapCrossOrderInfoRequest request = SwapCrossOrderInfoRequest.builder()
                            .contractCode(constructCode)
                            .orderId(v.getOrderId().toString())
                            .build();
                    try {
                        SwapCrossOrderInfoResponse response = tradeAPIService.swapCrossOrderInfoRequest(request, one.getApikey(), one.getSecretkey());
                        List<SwapCrossOrderInfoResponse.DataBean> data = response.getData();
                        if (!ObjectUtils.isEmpty(data) && data.size() > 0) {
                            for (int i = 0; i < data.size(); i++) {
                                datas.add(data.get(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            map.put("fixedList", datas);
            //已经计划委托
            SwapCrossTriggerOpenordersRequest request = SwapCrossTriggerOpenordersRequest.builder()
                    .contractCode(constructCode)
                    .pageIndex(1)
                    .pageSize(10)
                    .build();
            try {
                SwapCrossTriggerOpenordersResponse response = tradeAPIService.swapCrossTriggerOpenordersResponse(request, one.getApikey(), one.getSecretkey());
                if (!ObjectUtils.isEmpty(response.getData()) && !ObjectUtils.isEmpty(response.getData().get(0))) {
                    List<SwapCrossTriggerOpenordersResponse.DataBean.OrdersBean> orders = response.getData().get(0).getOrders();
                    map.put("planList", orders);
                }
            } catch (Exception e) {
                e.printStackTrace();
                map.put("planList", null);
            }

            SwapTpslOpenordersRequest request2 = SwapTpslOpenordersRequest.builder()
                    .contractCode(constructCode)
                    .pageIndex(1)
                    .pageSize(10)
                    .build();
            try {
                // The cross take-profit/stop-loss list reuses the isolated request and response
                // classes with the cross endpoint.
                SwapTpslOpenordersResponse response2 = tradeAPIService.swapCrossTpslOpenordersResponse(request2, one.getApikey(), one.getSecretkey());
                SwapTpslOpenordersResponse.DataBean dataBean = response2.getData().get(0);
                if (!ObjectUtils.isEmpty(response2.getData()) && !ObjectUtils.isEmpty(response2.getData().get(0))) {
                    List<SwapTpslOpenordersResponse.DataBean.OrdersBean> orders = response2.getData().get(0).getOrders();
                    map.put("profitAndLossList", orders);
                }
            } catch (Exception e) {
                e.printStackTrace();
                map.put("profitAndLossList", null);
            }
        }
        return map;
    }

    /**
     * 止盈止损
     *
     * @param form
     * @param userId
     * @return
     */
    @Override
    public CommonResult doPositionForType(ProfitAndLossForm form, Long userId) {
        // Sends a take-profit/stop-loss order for the user, then for each follower, capping each
        // follower's volume at its own position. Any exception ends the whole call and returns
        // e.toString() as the error.
        try {
            LambdaQueryWrapper<CurrencyMandate> currentLam = new LambdaQueryWrapper();
            currentLam.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
            // The mandate is read without a null check. A user without one fails at the first key
            // use and lands in the catch.
            CurrencyMandate one = currencyMandateService.getOne(currentLam);
            Map<String, Object> map = new HashMap<>();
            // Type 0 uses the isolated endpoint and type 1 the cross one. Other types send nothing
            // for this user but still visit the followers.
            if (form.getType() == 0) {
                SwapTpslOrderRequest request = SwapTpslOrderRequest.builder()
                        .contractCode(form.getConstructCode())
                        .direction(form.getDirection())
                        .volume(form.getVolume())
                        .build();
                // Each price is sent only when present, so a form may carry just a take-profit or
                // just a stop-loss.
                if (!ObjectUtils.isEmpty(form.getTpTriggerPrice())) {
                    request.setTpTriggerPrice(form.getTpTriggerPrice());
                }
                if (!ObjectUtils.isEmpty(form.getSlTriggerPrice())) {
                    request.setSlTriggerPrice(form.getSlTriggerPrice());
                }
                if (!ObjectUtils.isEmpty(form.getTpOrderPrice())) {
                    request.setTpOrderPrice(form.getTpOrderPrice());
                }
                if (!ObjectUtils.isEmpty(form.getSlOrderPrice())) {
                    request.setSlOrderPrice(form.getSlOrderPrice());
                }
                tradeAPIService.swapTpslOrderResponse(request, one.getApikey(), one.getSecretkey());
            } else if (form.getType() == 1) {
                SwapTpslOrderRequest request = SwapTpslOrderRequest.builder()
                        .contractCode(form.getConstructCode())
                        .direction(form.getDirection())
                        .volume(form.getVolume())
                        .build();
                if (!ObjectUtils.isEmpty(form.getTpTriggerPrice())) {
                    request.setTpTriggerPrice(form.getTpTriggerPrice());
                }
                if (!ObjectUtils.isEmpty(form.getSlTriggerPrice())) {
                    request.setSlTriggerPrice(form.getSlTriggerPrice());
                }
                if (!ObjectUtils.isEmpty(form.getTpOrderPrice())) {
                    request.setTpOrderPrice(form.getTpOrderPrice());
                }
                if (!ObjectUtils.isEmpty(form.getSlOrderPrice())) {
                    request.setSlOrderPrice(form.getSlOrderPrice());
                }
                tradeAPIService.swapCrossTpslOrderResponse(request, one.getApikey(), one.getSecretkey());
            }

            LambdaQueryWrapper<Documentary> docLambda = new LambdaQueryWrapper();
            // 一个发单人对应多个跟单人
            docLambda.eq(Documentary::getParentUserId, userId)
                    .eq(Documentary::getState, 1).select(Documentary::getChildUserId, Documentary::getParentUserId);
            List<Documentary> list2 = documentaryService.list(docLambda);
            if (!ObjectUtils.isEmpty(list2)) {
                // As in lightningLiquidation, the leader's volume is restored for each follower,
                // because the follower call and its own recursion change form.volume.
                BigDecimal volume = form.getVolume();
                for (Documentary doc : list2) {
                    form.setVolume(volume);
                    //查询跟单人持仓
                    LambdaQueryWrapper<UserPositionTradingon> tradonLambda = new LambdaQueryWrapper();
                    // Follower positions are found with the reversed direction: a "buy" order
                    // looks for the follower's "sell" position, and anything else looks for "buy".
                    tradonLambda.select(UserPositionTradingon::getPositionNum).eq(UserPositionTradingon::getUserId, doc.getChildUserId())
                            .eq(UserPositionTradingon::getContractCode, form.getConstructCode()).eq(UserPositionTradingon::getDirection, "buy".equals(form.getDirection()) ? "sell" : "buy").eq(UserPositionTradingon::getState, 0);
                    List<UserPositionTradingon> tradList = userPositionTradingonService.list(tradonLambda);
                    if (!ObjectUtils.isEmpty(tradList)) {
                        if (!ObjectUtils.isEmpty(tradList.get(0).getPositionNum())) {
                            // The stored size is read through BigDecimal and truncated to an int,
                            // so "7.9" gives 7.
                            Integer positionNum = new BigDecimal(tradList.get(0).getPositionNum()).intValue();
                            // When the leader's volume is at least the follower's position, the
                            // follower's full position is used; each follower starts from the
                            // leader's volume.
                            if (form.getVolume().compareTo(BigDecimal.valueOf(positionNum))>=0) {
                                //使用跟单人的全部仓位
                                form.setVolume(BigDecimal.valueOf(positionNum));
                            }
                            // A follower call catches its own errors and its result is not
                            // checked.
                            doPositionForType(form, doc.getChildUserId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return CommonResult.error(e.toString());
        }
        return CommonResult.success();
    }

    /**
     * 查询用户合约账户信息
     *
     * @param constructCode
     * @param type
     * @param userId
     */
    @Override
    public Map getUserPositionInfo(String constructCode, Integer type, Long userId) {
        // Returns "available" from the first position entry of the chosen margin mode, or 0 when
        // the exchange reports none. Without a mandate, or with a type other than 0 or 1, the map
        // is empty.
        LambdaQueryWrapper<CurrencyMandate> currentLam = new LambdaQueryWrapper();
        currentLam.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
        CurrencyMandate one = currencyMandateService.getOne(currentLam);
        Map<String, Object> map = new HashMap<>();
        if (ObjectUtils.isEmpty(one)) {
            return map;
        }
        if (type == 0) {
            //查询持仓信息
            SwapPositionInfoResponse positionInfo = marketAPIService.getSwapPositionInfo(constructCode, one.getApikey(), one.getSecretkey());
            List<SwapPositionInfoResponse.DataBean> data = positionInfo.getData();
            if (ObjectUtils.isEmpty(data)) {
                map.put("available", 0);
            } else {
                SwapPositionInfoResponse.DataBean dataBean = data.get(0);
                map.put("available", dataBean.getAvailable());
            }
        } else if (type == 1) {
            //查询持仓信息
            SwapCrossPositionInfoResponse positionInfo = marketAPIService.getSwapCrossPositionInfo(constructCode, one.getApikey(), one.getSecretkey());
            List<SwapCrossPositionInfoResponse.DataBean> data = positionInfo.getData();
            if (ObjectUtils.isEmpty(data)) {
                map.put("available", 0);
            } else {
                SwapCrossPositionInfoResponse.DataBean dataBean = data.get(0);
                map.put("available", dataBean.getAvailable());
            }
        }
        return map;
    }

    /**
     * 根据合约获取倍数
     *
     * @param constructCode
     * @param type
     * @param userId
     * @return
     */
    @Override
    public Map getUserPositionLeveRate(String constructCode, Integer type, Long userId) {
        // Same shape as getUserPositionInfo. availableLevelRate comes from the first entry as the
        // exchange sends it, or is an empty string when none is reported.
        LambdaQueryWrapper<CurrencyMandate> currentLam = new LambdaQueryWrapper();
        currentLam.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
        CurrencyMandate one = currencyMandateService.getOne(currentLam);
        Map<String, Object> map = new HashMap<>();
        if (ObjectUtils.isEmpty(one)) {
            return map;
        }
        if (type == 0) {
            //查询可用杠杆倍数
            SwapAvailableLevelRateResponse levelRateInfo = marketAPIService.getSwapAvailableLevelRate(constructCode, one.getApikey(), one.getSecretkey());
            List<SwapAvailableLevelRateResponse.DataBean> data = levelRateInfo.getData();
            if (ObjectUtils.isEmpty(data)) {
                map.put("availableLevelRate", "");
            } else {
                SwapAvailableLevelRateResponse.DataBean dataBean = data.get(0);
                map.put("availableLevelRate", dataBean.getAvailableLevelRate());
            }
        } else if (type == 1) {
            //查询可用杠杆倍数
            SwapCrossAvailableLevelRateResponse levelRateInfo = marketAPIService.getSwapCrossAvailableLevelRate(constructCode, one.getApikey(), one.getSecretkey());
            List<SwapCrossAvailableLevelRateResponse.DataBean> data = levelRateInfo.getData();
            if (ObjectUtils.isEmpty(data)) {
                map.put("availableLevelRate", "");
            } else {
                SwapCrossAvailableLevelRateResponse.DataBean dataBean = data.get(0);
                map.put("availableLevelRate", dataBean.getAvailableLevelRate());
            }
        }
        return map;
    }


    /**
     * 获取币资金费率
     *
     * @param contractCode
     * @return
     */
    @Override
    public Map<String, Object> getCoinFees(String contractCode) {
        // The funding rate is public, so no key is used. Only the first entry is read, and an
        // empty data list throws.
        SwapFundingRateResponse rate = tradeAPIService.getSwapFundingRate(contractCode);
        List<SwapFundingRateResponse.DataBean> data = rate.getData();
        SwapFundingRateResponse.DataBean dataBean = data.get(0);
        Map<String, Object> map = new HashMap<>();
        String s = dataBean.getFundingRate().toString();
        // Goes through the rate's toString and keeps 8 decimals, rounding half up: 0.000100005
        // becomes 0.00010001, and 0.000100004 becomes 0.00010000.
        BigDecimal bigDecimal = new BigDecimal(s).setScale(8, BigDecimal.ROUND_HALF_UP);
        map.put("coinFees", bigDecimal);
        return map;
    }


    /**
     * 撤单
     *
     * @param contractCode
     * @param userId
     * @return
     */
    @Override
    public CommonResult cancelOrder(String contractCode, String orderId, Long userId, Integer type, Integer canlType) {
        // Cancels an order for the user, updates the local record and position, then cancels the
        // open orders of each follower on the same contract. type picks isolated (0) or cross (1);
        // canlType picks normal (0), trigger (1) or take-profit/stop-loss (2).
        try {
            LambdaQueryWrapper<CurrencyMandate> currentLam = new LambdaQueryWrapper();
            currentLam.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, 1);
            CurrencyMandate one = currencyMandateService.getOne(currentLam);
            // Without a mandate an error is returned and no follower is touched.
            if (ObjectUtils.isEmpty(one)) {
                return CommonResult.error("apiKey未绑定");
            }
            if (type == 0) {
                //逐仓
                if (canlType == 0) {
                    //普通委托
                    SwapCancelRequest request = SwapCancelRequest.builder()
                            .contractCode(contractCode)
                            .orderId(orderId)
                            .build();
                    tradeAPIService.swapCancelRequest(request, one.getApikey(), one.getSecretkey());
                } else if (canlType == 1) {
                    //计划
                    SwapTriggerCancelRequest request = SwapTriggerCancelRequest.builder()
                            .orderId(orderId)
                            .contractCode(contractCode)
                            .build();
                    tradeAPIService.swapTriggerCancelResponse(request, one.getApikey(), one.getSecretkey());
                } else if (canlType == 2) {
                    //止盈止损计划
                    SwapTpslCancelRequest request = SwapTpslCancelRequest.builder()
                            .contractCode(contractCode)
                            .orderId(orderId)
                            .build();
                    tradeAPIService.swapTpslCancelResponse(request, one.getApikey(), one.getSecretkey());
                }
            } else if (type == 1) {
                //全仓
                if (canlType == 0) {
                    //普通委托
                    SwapCrossCancelRequest request = SwapCrossCancelRequest.builder()
                            .contractCode(contractCode)
                            .orderId(orderId)
                            .build();
                    tradeAPIService.swapCrossCancelRequest(request, one.getApikey(), one.getSecretkey());
                } else if (canlType == 1) {
                    //计划
                    SwapCrossTriggerCancelRequest request = SwapCrossTriggerCancelRequest.builder()
                            .orderId(orderId)
                            .contractCode(contractCode)
                            .build();
                    tradeAPIService.swapCrossTriggerCancelResponse(request, one.getApikey(), one.getSecretkey());
                } else if (canlType == 2) {
                    //止盈止损计划
                    SwapTpslCancelRequest request = SwapTpslCancelRequest.builder()
                            .contractCode(contractCode)
                            .orderId(orderId)
                            .build();
                    // Cross take-profit/stop-loss cancels reuse the isolated request class with
                    // the cross endpoint.
                    tradeAPIService.swapCrossTpslCancelResponse(request, one.getApikey(), one.getSecretkey());
                }
            }

            String typeStr = "";
            // Any type other than 0 counts as cross here, though only 0 and 1 sent a cancel above.
            if (type == 0) {
                typeStr = "isolated";
            } else {
                typeStr = "cross";
            }
            //修改订单状态
            LambdaQueryWrapper<UserPositionRecords> recordsLambda = new LambdaQueryWrapper();
            // The candidates are the user's status-3 records for this contract and margin mode.
            recordsLambda.eq(UserPositionRecords::getContractCode, contractCode)
                    .eq(UserPositionRecords::getMarginMode, typeStr)
                    .eq(UserPositionRecords::getUserId, userId)
                    .eq(UserPositionRecords::getStatus, 3);

            List<UserPositionRecords> list = userPositionRecordsService.list(recordsLambda);

            //交易持仓表持仓数量减少撤单数量
            LambdaQueryWrapper<UserPositionTradingon> tradingonLambda = new LambdaQueryWrapper();
            // The position is matched by contract, user, state 0 and a type equal to the margin
            // type.
            tradingonLambda.eq(UserPositionTradingon::getContractCode, contractCode)
                    .eq(UserPositionTradingon::getUserId, userId)
                    .eq(UserPositionTradingon::getState, 0).eq(UserPositionTradingon::getType, type);
            UserPositionTradingon tradingon = userPositionTradingonService.getOne(tradingonLambda);

            if (!ObjectUtils.isEmpty(list)) {
                for (UserPositionRecords records : list) {
                    // Order ids are compared as text. The first match moves to status 7, and the
                    // loop stops there.
                    if (orderId.equals(records.getOrderId().toString())) {
                        records.setStatus(7);
                        userPositionRecordsService.updateById(records);
                        if (!ObjectUtils.isEmpty(tradingon)) {
                            // The cancelled volume is taken off the position in whole numbers: a
                            // held "10" less 4 gives "6", and a stored "10.0" reads as 10.
                            int cancelledVolume = records.getVolume().intValue();
                            int heldVolume = new BigDecimal(tradingon.getPositionNum()).intValue();
                            int leftVolume = heldVolume - cancelledVolume;
                            tradingon.setPositionNum(String.valueOf(leftVolume));
                            userPositionTradingonService.updateById(tradingon);
                        }
                        break;
                    }
                }
                //没有状态为6的记录时,持仓状态置为2
                recordsLambda = new LambdaQueryWrapper();
                // Runs whenever the user had status-3 records, whether or not one matched orderId.
                // If no status-6 records remain for the contract and margin mode, the position
                // moves to state 2.
                recordsLambda.eq(UserPositionRecords::getContractCode, contractCode)
                        .eq(UserPositionRecords::getMarginMode, typeStr)
                        .eq(UserPositionRecords::getUserId, userId)
                        .eq(UserPositionRecords::getStatus, 6);
                list = userPositionRecordsService.list(recordsLambda);
                if (list.size() == 0) {
                    if (!ObjectUtils.isEmpty(tradingon)) {
                        tradingon.setState(2);
                        userPositionTradingonService.updateById(tradingon);
                    }
                }
            }

            LambdaQueryWrapper<Documentary> docLambda = new LambdaQueryWrapper();
            // 一个发单人对应多个跟单人
            docLambda.eq(Documentary::getParentUserId, userId)
                    .eq(Documentary::getState, 1).select(Documentary::getChildUserId, Documentary::getParentUserId);
            List<Documentary> list2 = documentaryService.list(docLambda);
            if (!ObjectUtils.isEmpty(list2)) {
                for (Documentary doc : list2) {
                    if (!ObjectUtils.isEmpty(doc) && !ObjectUtils.isEmpty(doc.getChildUserId())) {
                        // Cancels are passed on only when both the active Documentary link and a
                        // UserDocumentary row exist for the follower.
                        LambdaQueryWrapper<UserDocumentary> userDocLambda = new LambdaQueryWrapper<>();
                        userDocLambda
                                .eq(UserDocumentary::getParentUserId, userId)
                                .eq(UserDocumentary::getChildUserId, doc.getChildUserId())
                                .select(UserDocumentary::getChildUserId);
                        UserDocumentary userDoc = userDocumentaryService.getOne(userDocLambda);
                        if(!ObjectUtils.isEmpty(userDoc)){
                            //跟单人的同合约委托一并撤单
                            LambdaQueryWrapper<UserPositionRecords> recLambda = new LambdaQueryWrapper<>();
                            // All of the follower's status-3 records on bourse 1 for this
                            // contract, in any margin mode, are cancelled by the follower's own
                            // order ids, using the leader's type and canlType.
                            recLambda.eq(UserPositionRecords::getBourseId,1)
                                    .eq(UserPositionRecords::getUserId,userDoc.getChildUserId())
                                    .eq(UserPositionRecords::getContractCode,contractCode)
                                    .eq(UserPositionRecords::getStatus,3);
                            List<UserPositionRecords> recList = userPositionRecordsService.list(recLambda);
                            if (!ObjectUtils.isEmpty(recList)&&!ObjectUtils.isEmpty(recList.get(0).getOrderId())) {
                                // Each follower cancel recurses, so a follower's own followers are
                                // reached too; the results are ignored.
                                recList.forEach(record->{
                                    //调用撤单
                                    cancelOrder(contractCode,record.getOrderId().toString(),doc.getChildUserId(),type,canlType);
                                });
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String  message  = e.getMessage();
            // 解析异常信息中的返回数据
            Map map = JsonUtils.jsonToPojo(message, Map.class);
            // Error code 1061 maps to a fixed message; otherwise the raw exception message is
            // returned.
            Integer code = (Integer) map.get("err_code");
            String errMsg = "";
            if (code != null && code == 1061){
                errMsg = "订单不存在";
            }else{
                errMsg = e.getMessage();
            }
            return CommonResult.error(errMsg);
        }
        return CommonResult.success();
    }

    /**
     * 获取每一张等于多少币 (传值)
     * @param contractCode
     * @param supportMarginMode
     * @return
     */
    @Override
    public CommonResult getSwapContractSize(String contractCode, String supportMarginMode) {
        // Public contract info for the given margin-mode filter. The first entry's contract size
        // is returned unrounded in the result.
        SwapContractInfoResponse contractInfo = tradeAPIService.getSwapContractInfo(contractCode, supportMarginMode);
        return CommonResult.success(contractInfo.getData().get(0).getContractSize());
    }

    /**
     * 获取每一张等于多少币 (封装)
     * @param contractCode
     * @param supportMarginMode
     * @return
     */
    @Override
    public BigDecimal getSwapContractSizeN(String contractCode, String supportMarginMode) {
        // Same lookup, cut to 8 decimals toward zero, so 0.001 becomes 0.00100000. doPosition
        // calls this with the "all" filter.
        SwapContractInfoResponse contractInfo = tradeAPIService.getSwapContractInfo(contractCode, supportMarginMode);
        BigDecimal contractSize = contractInfo.getData().get(0).getContractSize();
        //保留8位小数，向下截断
        return contractSize.setScale(8,BigDecimal.ROUND_DOWN);
    }


    /**
     * 获取最新币价
     * @param contractCode
     * @return
     */
    @Override
    public BigDecimal getCoinNewPrice(String contractCode) {
        // Public index price of the first entry; an empty data list throws.
        SwapIndexResponse swapIndex = marketAPIService.getSwapIndex(contractCode);
        List<SwapIndexResponse.DataBean> data = swapIndex.getData();
        return data.get(0).getIndexPrice();
    }
}

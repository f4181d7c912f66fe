/*
 * Delivers text to WebSocket clients through WebSocketEndPoint, builds a list of perpetual-swap
 * tickers with their 24-hour change percent, and keeps stored position rows in step with live
 * positions fetched from an exchange account. The ticker method reads public market data, adds a
 * rate to each ticker, then keeps only tickers whose instrument id matches a TradingOn pair with
 * bourseId 3. Both update methods follow the same path for each record: query the exchange picked
 * by bourseId with that record's own keys, overwrite the in-memory record, copy selected values
 * onto the PositionrbtTake row read by id, save it, and set the linked strategy's isFirst to 0
 * when the synced quantity is zero. The second update method narrows the records to one userId and
 * bourseId, runs through @Async, and also writes takeAvgPrice. The only state shared between calls
 * is the injected beans.
 */
package com.portal.websockets.taksWebsocket.serviceImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.utils.RedisUtils;
import com.core.bian.ubw.RequestOptions;
import com.core.bian.ubw.SyncRequestClient;
import com.core.bian.ubw.model.trade.AccountInformation;
import com.core.bian.ubw.model.trade.Position;
import com.core.bian.ubw.model.trade.PositionRisk;
import com.core.mapper.PositionrbtTakeMapper;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.account.impl.AccountAPIServiceImpl;
import com.core.okex.service.marketData.impl.MarketDataAPIServiceImpl;
import com.core.pojo.PositionrbtStragy;
import com.core.pojo.PositionrbtTake;
import com.core.pojo.TradingOn;
import com.core.query.QueryLambda;
import com.core.response.PositionrbtKineLineResp;
import com.core.response.PositionrbtTakeRespTask;
import com.portal.service.PositionrbtStragyService;
import com.portal.service.TradingOnService;
import com.portal.websockets.taksWebsocket.WebSocketEndPoint;
import com.portal.websockets.taksWebsocket.service.SendMessageService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean implementing SendMessageService; every dependency below is field-injected, so the
 * class has no constructor logic.
 */
@Service
public class SendMessageServiceImpl implements SendMessageService {


    private static final Logger log = LoggerFactory.getLogger(SendMessageServiceImpl.class);


    /**
     * Used only by the ticker method, to load the trading pairs whose bourseId is 3.
     */
    @Autowired
    TradingOnService tradingOnService;

    @Autowired
    RedisUtils redisUtils;

    /**
     * Supplies the records to sync (updateUserPositionrbtTask, getTakePositionTask) and reads and
     * writes PositionrbtTake rows by id.
     */
    @Autowired
    PositionrbtTakeMapper positionrbtTakeMapper;

    /**
     * Read and updated only to set a strategy's isFirst to 0 after a position's synced quantity
     * reaches zero.
     */
    @Autowired
    PositionrbtStragyService positionrbtStragyService;

    /**
     * @description: 根据用户id进行发送消息
     */
    @Override
    public String sendToUser(Map<String, Object> map) {

        // Recipient ids, as strings. The list stays empty when "persons" is not an ArrayList, and
        // the message is then still passed on with that empty list.
        List<String> persons = new ArrayList<>();

        Object obj = map.get("persons");
        // ObjectUtils.isEmpty counts null, an empty collection and an empty string as empty, so a
        // missing or empty "persons" returns before "msg" is read.
        if (ObjectUtils.isEmpty(obj)) {
            log.info("{}", "用户为空，不进行发送");
            return "发送用户未指定，不进行发送";
        }
        // Only an ArrayList is read, and each element goes through toString, so a value such as
        // ["12", 7] yields "12" and "7".
        if (obj instanceof ArrayList<?>) {
            for (Object o : (List<?>) obj) {
                persons.add(o.toString());
            }
        }
        // A missing "msg" key makes toString throw NullPointerException to the caller, because
        // this method has no catch. A non-string value is sent as its toString text.
        String message = map.get("msg").toString();
        // hasText rejects null, "" and whitespace-only text such as "  ". Those cases return the
        // empty-message status text instead of sending.
        if (StringUtils.hasText(message)) {
            WebSocketEndPoint.sendToUser(persons, message);
            return "消息发送成功";
        } else {
            log.info("{}", "消息为空，不进行发送");
        }
        return "发送的消息为空,不进行发送";
    }

    /**
     * @description: 批量发送消息
     */
    @Override
    public String batchSend(String message) {
        // Same hasText rule as sendToUser. The returned text only reports whether the message was
        // handed to WebSocketEndPoint.batchSend, not whether it was delivered.
        if (StringUtils.hasText(message)) {
            WebSocketEndPoint.batchSend(message);
            return "消息发送成功";
        } else {
            log.info("{}", "发送的消息为空");
            return "消息为空，不进行发送";
        }
    }

    /**
     * @description: 拉取okex永续合约行情
     */
    @Override
    public Map taskSendByUserId() {
        // Raw map with the single key "list". It is returned even when no ticker matches, and then
        // holds an empty list.
        Map result = new HashMap();
        //获取永续合约24小时行情
        APIConfiguration configuration = new APIConfiguration();
        // The configuration is built without keys and serves the public ticker query for
        // instrument type "SWAP". The null second argument is passed unchanged to getTickers.
        MarketDataAPIServiceImpl marketApi = new MarketDataAPIServiceImpl(configuration);
        JSONObject swap = marketApi.getTickers("SWAP", null);
        // One JSON object per instrument. A response without "data" leaves jsonArray null, so the
        // loop throws, and nothing here catches it.
        JSONArray jsonArray = swap.getJSONArray("data");

        // resultList gets every ticker with its rate. pairTickers gets only those matching a
        // configured pair, in the order the TradingOn rows are returned.
        List<PositionrbtKineLineResp> resultList = new ArrayList<>();
        List<PositionrbtKineLineResp> pairTickers = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject tickerJson = jsonArray.getJSONObject(i);
            // toJavaObject fills resp from same-named JSON keys, which is where last, open24h and
            // instId come from.
            PositionrbtKineLineResp resp = JSONObject.toJavaObject(tickerJson, PositionrbtKineLineResp.class);

            // A null or unparseable last or open24h makes this conversion throw, which ends the
            // whole method.
            BigDecimal lastPrice = new BigDecimal(resp.getLast());
            BigDecimal open24Price = new BigDecimal(resp.getOpen24h());
            //计算涨跌幅率
            BigDecimal subtract = lastPrice.subtract(open24Price);
            // The percent is truncated toward zero at two decimals. With last 103.7 and open24h 100,
            // it is 370 / 100 = 3.7, stored as "3.70%". An open24h of zero makes divide throw
            // ArithmeticException, which ends the whole method.
            resp.setRate(subtract.multiply(new BigDecimal(100)).divide(open24Price, 2, BigDecimal.ROUND_DOWN) + "%");
            resultList.add(resp);
        }

        // Restricts TradingOn rows to bourseId 3, the same id the update methods send to the okex
        // account client.
        LambdaQueryWrapper<TradingOn> lambda = QueryLambda.getLambda();
        lambda.eq(TradingOn::getBourseId, 3L);
        //获取okex交易对
        List<TradingOn> list = tradingOnService.list(lambda);

        // Collectors.toMap throws IllegalStateException if two tickers share an instId, so ids in
        // the response must be unique.
        Map<String, PositionrbtKineLineResp> recordsMap = resultList.stream().collect(Collectors.toMap(PositionrbtKineLineResp::getInstId, item -> item));

        list.forEach(item -> {
            // Builds the key in instId form. For example, goodsCoinSymbol "BTC" and coinSymbol
            // "USDT" give "BTC-USDT-SWAP". Pairs with no ticker under that key are dropped
            // silently.
            String key = item.getGoodsCoinSymbol() + "-" + item.getCoinSymbol() + "-SWAP";
            PositionrbtKineLineResp record = recordsMap.get(key);
            if (!ObjectUtils.isEmpty(record)) {
                pairTickers.add(record);
            }
        });


        // The filtered tickers with rates are the only content of the result.
        result.put("list", pairTickers);

        return result;
    }


    @Override
    public void updatePositionrbtByUserId() {

        // Each record carries what the sync needs: exchange keys, symbol, direction, bourseId, row
        // id, and stored values that serve as fallbacks in the okex branch.
        List<PositionrbtTakeRespTask> records = positionrbtTakeMapper.updateUserPositionrbtTask();

        // The per-record try/catch logs any exception and moves on to the next record, so one
        // failing account does not stop the rest. Writes already made in that pass, such as a
        // saved row, stay in place.
        for (PositionrbtTakeRespTask record : records) {
            try {
                // Every synced value starts at zero. Whatever the chosen branch does not overwrite
                // is saved as zero; for example, an empty okex data array saves zero margin,
                // profit and quantity.
                BigDecimal markPx = BigDecimal.ZERO;
                BigDecimal imr = BigDecimal.ZERO;
                BigDecimal upl = BigDecimal.ZERO;
                BigDecimal uplRatio = BigDecimal.ZERO;
                BigDecimal liqPx = BigDecimal.ZERO;
                BigDecimal avgPx = BigDecimal.ZERO;
                BigDecimal takeNum = BigDecimal.ZERO;

                // Set in each branch to that API's side string: lowercase "long" or "short" for
                // okex, and uppercase for the SyncRequestClient branch. Direction 0 maps to long,
                // and any other value maps to short.
                String poside = "";

                // Only bourseId 3 and 2 are handled. A record with any other id is read and then
                // left untouched.
                if (record.getBourseId() == 3) {
                    // A new client is built from the record's own apikey, secretkey and
                    // passphrase, so each position is read from its owner's account.
                    APIConfiguration configuration = new APIConfiguration(record.getApikey(), record.getSecretkey(), record.getPassphrase(),"www.okex.com");
                    AccountAPIServiceImpl accountApi = new AccountAPIServiceImpl(configuration);
                    JSONObject swap = accountApi.getPositions("SWAP", record.getSymbol(), null);
                    JSONArray jsonArray = swap.getJSONArray("data");
                    // With more than one entry, for example a long and a short, the first entry
                    // that is cross margin, has a non-empty availPos and matches posSide is used.
                    // Missing fields fall back to the stored record values, not zero.
                    if (jsonArray.size() > 1) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject positionJson = jsonArray.getJSONObject(i);
                            // An entry without mgnMode makes equals throw. The outer catch then
                            // logs it and skips the record.
                            if (positionJson.getString("mgnMode").equals("cross") && !ObjectUtils.isEmpty(positionJson.getString("availPos"))) {
                                /**
                                 * record.getDirection:0 对应 long，其他对应 short
                                 */
                                poside = (record.getDirection() == 0) ? "long" : "short";
                                // Prices, margin and profit are truncated to 8 decimals and
                                // uplRatio to 4. For example, markPx 27123.123456789 is stored as
                                // 27123.12345678.
                                if (positionJson.getString("posSide").equals(poside)) {
                                    markPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("markPx")) ? record.getLastPrice() : positionJson.getBigDecimal("markPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    imr = ObjectUtils.isEmpty(positionJson.getBigDecimal("imr")) ? record.getTakeAmount() : positionJson.getBigDecimal("imr").setScale(8, BigDecimal.ROUND_DOWN);
                                    upl = ObjectUtils.isEmpty(positionJson.getBigDecimal("upl")) ? record.getProfit() : positionJson.getBigDecimal("upl").setScale(8, BigDecimal.ROUND_DOWN);
                                    uplRatio = ObjectUtils.isEmpty(positionJson.getBigDecimal("uplRatio")) ? record.getProfitRate() : positionJson.getBigDecimal("uplRatio").setScale(4, BigDecimal.ROUND_DOWN);
                                    liqPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("liqPx")) ? record.getLiqPx() : positionJson.getBigDecimal("liqPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    avgPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("avgPx")) ? record.getAvgPrice() : positionJson.getBigDecimal("avgPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    // pos keeps its full scale and is made non-negative, so a
                                    // reported -5 is stored as 5.
                                    takeNum = ObjectUtils.isEmpty(positionJson.getBigDecimal("pos")) ? record.getTakeNum() : positionJson.getBigDecimal("pos");
                                    takeNum = takeNum.compareTo(BigDecimal.ZERO) < 0 ? takeNum.multiply(BigDecimal.valueOf(-1)) : takeNum;
                                    break;
                                }
                            }
                        }
                    } else if (jsonArray.size() == 0) {

                    } else {
                        // A single entry skips the mgnMode and availPos checks. Its missing fields
                        // fall back to zero instead of stored values, except quantity, which falls
                        // back to the stored takeNum. A posSide mismatch leaves everything at
                        // zero.
                        JSONObject positionJson = jsonArray.getJSONObject(0);
                        poside = (record.getDirection() == 0) ? "long" : "short";
                        if (positionJson.getString("posSide").equals(poside)) {
                            markPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("markPx")) ? BigDecimal.ZERO : positionJson.getBigDecimal("markPx").setScale(8, BigDecimal.ROUND_DOWN);
                            imr = ObjectUtils.isEmpty(positionJson.getBigDecimal("imr")) ? BigDecimal.ZERO : positionJson.getBigDecimal("imr").setScale(8, BigDecimal.ROUND_DOWN);
                            upl = ObjectUtils.isEmpty(positionJson.getBigDecimal("upl")) ? BigDecimal.ZERO : positionJson.getBigDecimal("upl").setScale(8, BigDecimal.ROUND_DOWN);
                            uplRatio = ObjectUtils.isEmpty(positionJson.getBigDecimal("uplRatio")) ? BigDecimal.ZERO : positionJson.getBigDecimal("uplRatio").setScale(4, BigDecimal.ROUND_DOWN);
                            liqPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("liqPx")) ? BigDecimal.ZERO : positionJson.getBigDecimal("liqPx").setScale(8, BigDecimal.ROUND_DOWN);
                            avgPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("avgPx")) ? BigDecimal.ZERO : positionJson.getBigDecimal("avgPx").setScale(8, BigDecimal.ROUND_DOWN);
                            takeNum = ObjectUtils.isEmpty(positionJson.getBigDecimal("pos")) ? record.getTakeNum() : positionJson.getBigDecimal("pos");
                            takeNum = takeNum.compareTo(BigDecimal.ZERO) < 0 ? takeNum.multiply(BigDecimal.valueOf(-1)) : takeNum;
                        }
                    }
                    // Makes sure takeNum is non-negative on every okex path before it is stored.
                    if (takeNum.compareTo(BigDecimal.ZERO) < 0) {
                        takeNum = takeNum.multiply(BigDecimal.valueOf(-1));
                    }

                    //同步数据
                    record.setProfit(upl);
                    // close and lastPrice both take the mark price.
                    record.setClose(markPx);
                    record.setAvgPrice(avgPx);
                    record.setLastPrice(markPx);
                    record.setProfit(upl);
                    record.setProfitRate(uplRatio);
                    record.setLiqPx(liqPx);
                    record.setTakeAmount(imr);
                    record.setTakeNum(takeNum);
                    //更新数据
                    PositionrbtTake takePos = positionrbtTakeMapper.selectById(record.getId());
                    //更新下单持仓表其他字段
                    takePos.setTakeNum(record.getTakeNum());
                    takePos.setTakeAmount(record.getTakeAmount());
                    takePos.setProfit(record.getProfit());
                    takePos.setProfitRate(record.getProfitRate());
                    takePos.setLastPrice(record.getLastPrice());
                    takePos.setLiqPx(record.getLiqPx());
                    // Only the six copied columns change. The rest of the entity keeps what
                    // selectById read, and if no row exists the first setter throws and the catch
                    // skips the record.
                    positionrbtTakeMapper.updateById(takePos);
                    // A zero quantity marks the position as closed, so the strategy is read by
                    // stragyId and isFirst is reset. If the strategy is missing, this throws after
                    // the row has already been saved.
                    if (takePos.getTakeNum().compareTo(BigDecimal.ZERO) == 0) {
                        //持仓数量为0时重置策略首次标记
                        PositionrbtStragy stragy = positionrbtStragyService.getById(takePos.getStragyId());
                        stragy.setIsFirst(0);
                        positionrbtStragyService.updateById(stragy);
                    }
                } else if (record.getBourseId() == 2) {
                    // Uses the SyncRequestClient with uppercase "LONG" or "SHORT", matching the
                    // positionSide strings it returns.
                    poside = (record.getDirection() == 0) ? "LONG" : "SHORT";
                    RequestOptions options = new RequestOptions();
                    // Built from the record's key and secret with default RequestOptions; this
                    // branch does not use the passphrase.
                    SyncRequestClient client = SyncRequestClient.create(record.getApikey(), record.getSecretkey(),
                            options);
                    // Converts the symbol form, so "BTC-USDT-SWAP" becomes "BTCUSDT". A symbol
                    // without that exact suffix is passed unchanged.
                    List<PositionRisk> positionRisk = client.getPositionRisk(record.getSymbol().replace("-USDT-SWAP", "USDT"), null);
                    // The loop never breaks, so the last cross entry with the matching side wins.
                    // With no match, every value stays zero.
                    for (int i = 0; i < positionRisk.size(); i++) {
                        String marginType = positionRisk.get(i).getMarginType();
                        //全仓且持仓方向一致
                        String positionSide = positionRisk.get(i).getPositionSide();
                        if (marginType.equals("cross") && positionSide.equals(poside)) {
                            markPx = positionRisk.get(i).getMarkPrice();
                            upl = positionRisk.get(i).getUnrealizedProfit();
                            liqPx = positionRisk.get(i).getLiquidationPrice();
                            takeNum = positionRisk.get(i).getPositionAmt();
                            avgPx = positionRisk.get(i).getEntryPrice();
                        }
                    }

                    // Read before the branch below, and saved in both of its cases.
                    PositionrbtTake takePos = positionrbtTakeMapper.selectById(record.getId());
                    System.out.println("takeNum::"+takeNum);

                    // A second query: margin and unrealized profit for the ratio come from the
                    // account's non-isolated position with the same side and converted symbol, not
                    // from the position-risk entry.
                    AccountInformation positions = client.getAccountInformation();
                    List<Position> posList = positions.getPositions();
                    String finalPoside = poside;
                    List<Position> collect = posList.stream().filter(v -> !v.getIsolated() &&
                            v.getPositionSide().equals(finalPoside) && v.getSymbol().equals(record.getSymbol().replace("-USDT-SWAP", "USDT"))).collect(Collectors.toList());
                    // With no matching account position, get(0) throws IndexOutOfBoundsException.
                    // The catch then skips the record and leaves the row unchanged.
                    Position accountPosition = collect.get(0);
                    BigDecimal initialMargin = accountPosition.getInitialMargin();
                    // ratio = unrealized profit / initial margin, truncated to 8 decimals, times
                    // 100, truncated to 4. For example, 12.5 / 250 = 0.05 gives 5.0000. A zero
                    // margin skips the division and sets ratio and margin to zero.
                    if (initialMargin.compareTo(BigDecimal.ZERO) != 0) {
                        uplRatio = accountPosition.getUnrealizedProfit().divide(initialMargin, 8, BigDecimal.ROUND_DOWN)
                                .multiply(BigDecimal.valueOf(100)).setScale(4, BigDecimal.ROUND_DOWN);
                        imr = initialMargin;
                    } else {
                        uplRatio = BigDecimal.ZERO;
                        imr = BigDecimal.ZERO;
                    }

                    // An average price of zero, from no matching entry or a zero entry price,
                    // falls back to the stored avgPrice.
                    avgPx = avgPx.compareTo(BigDecimal.ZERO) == 0 ? record.getAvgPrice() : avgPx;
                    // The branch depends on the stored takeAmount from before this sync, not on
                    // the new margin. When it is zero, only the in-memory record is cleared, and
                    // takePos is saved exactly as it was read.
                    if (record.getTakeAmount().compareTo(BigDecimal.ZERO) != 0) {
                        // Margin and quantity are made non-negative; for example, a SHORT
                        // positionAmt of -3 is stored as 3.
                        imr = imr.compareTo(BigDecimal.ZERO) < 0 ? imr.multiply(BigDecimal.valueOf(-1)) : imr;
                        takeNum = takeNum.compareTo(BigDecimal.ZERO) < 0 ? takeNum.multiply(BigDecimal.valueOf(-1)) : takeNum;
                        //同步数据
                        record.setProfit(upl);
                        record.setClose(markPx);
                        record.setAvgPrice(avgPx);
                        record.setLastPrice(markPx);
                        record.setProfit(upl);
                        record.setProfitRate(uplRatio);
                        record.setLiqPx(liqPx);
                        record.setTakeAmount(imr);
                        record.setTakeNum(takeNum);

                        //更新下单持仓表
                        takePos.setTakeNum(takeNum);
                        takePos.setTakeAmount(record.getTakeAmount());
                        takePos.setProfit(record.getProfit());
                        takePos.setProfitRate(record.getProfitRate());
                        takePos.setLastPrice(record.getLastPrice());
                        takePos.setLiqPx(record.getLiqPx());
                    } else {
                        //币种平仓，清零同步数据
                        markPx = ObjectUtils.isEmpty(markPx) ? BigDecimal.ZERO : markPx;

                        // getMarkPrice may give null, and isEmpty treats null as empty, so close
                        // and lastPrice become zero in that case.
                        record.setProfit(BigDecimal.ZERO);
                        record.setClose(markPx);
                        record.setAvgPrice(BigDecimal.ZERO);
                        record.setLastPrice(markPx);
                        record.setProfit(BigDecimal.ZERO);
                        record.setProfitRate(BigDecimal.ZERO);
                        record.setLiqPx(BigDecimal.ZERO);
                        record.setTakeAmount(BigDecimal.ZERO);

                    }
                    //持仓表
                    positionrbtTakeMapper.updateById(takePos);
                    // Tests the local takeNum, not the row. In the cleared branch it is the raw
                    // positionAmt, so the strategy resets only when the exchange reports zero or
                    // no matching entry.
                    if (takeNum.compareTo(BigDecimal.ZERO) == 0) {
                        PositionrbtStragy stragy = positionrbtStragyService.getById(takePos.getStragyId());
                        stragy.setIsFirst(0);
                        positionrbtStragyService.updateById(stragy);
                    }
                }
            } catch (Exception e) {
                // Only the stack trace and message are recorded; the method never reports failures
                // to its caller.
                e.printStackTrace();
                log.error(e.getMessage());
            }

        }
    }

    /**
     * @description: 根据用户id更新实物持仓仓位
     */
    @Override
    @Async
    public void updatePositionrbtByUserIdNew(Long userId, Long bourseId) {
        // Same sync as updatePositionrbtByUserId, but only for the records getTakePositionTask
        // returns for this userId and bourseId. Through the Spring proxy, @Async runs it on
        // another thread, so the caller neither waits nor sees exceptions.
        List<PositionrbtTakeRespTask> records = positionrbtTakeMapper.getTakePositionTask(userId, bourseId);

        // Each record gets its own try/catch, so a failure skips only that record.
        for (PositionrbtTakeRespTask record : records) {
            try {
                BigDecimal markPx = BigDecimal.ZERO;
                BigDecimal imr = BigDecimal.ZERO;
                BigDecimal upl = BigDecimal.ZERO;
                BigDecimal uplRatio = BigDecimal.ZERO;
                BigDecimal liqPx = BigDecimal.ZERO;
                BigDecimal avgPx = BigDecimal.ZERO;
                BigDecimal takeNum = BigDecimal.ZERO;
                String poside = "";

                // bourseId 3 uses the okex account client built from the record's keys, and 2 uses
                // SyncRequestClient. Other ids are skipped.
                if (record.getBourseId() == 3) {
                    APIConfiguration configuration = new APIConfiguration(record.getApikey(), record.getSecretkey(), record.getPassphrase(),"www.okex.com");
                    AccountAPIServiceImpl accountApi = new AccountAPIServiceImpl(configuration);
                    JSONObject swap = accountApi.getPositions("SWAP", record.getSymbol(), null);
                    JSONArray jsonArray = swap.getJSONArray("data");
                    // Several entries: the first cross-margin entry with a non-empty availPos and
                    // matching side wins, and missing fields fall back to stored values.
                    if (jsonArray.size() > 1) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject positionJson = jsonArray.getJSONObject(i);
                            if (positionJson.getString("mgnMode").equals("cross") && !ObjectUtils.isEmpty(positionJson.getString("availPos"))) {
                                /**
                                 * record.getDirection:0 对应 long，其他对应 short
                                 */
                                poside = (record.getDirection() == 0) ? "long" : "short";
                                if (positionJson.getString("posSide").equals(poside)) {
                                    // Values are truncated to 8 decimals, ratio to 4. For example,
                                    // upl 3.123456789 becomes 3.12345678.
                                    markPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("markPx")) ? record.getLastPrice() : positionJson.getBigDecimal("markPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    imr = ObjectUtils.isEmpty(positionJson.getBigDecimal("imr")) ? record.getTakeAmount() : positionJson.getBigDecimal("imr").setScale(8, BigDecimal.ROUND_DOWN);
                                    upl = ObjectUtils.isEmpty(positionJson.getBigDecimal("upl")) ? record.getProfit() : positionJson.getBigDecimal("upl").setScale(8, BigDecimal.ROUND_DOWN);
                                    uplRatio = ObjectUtils.isEmpty(positionJson.getBigDecimal("uplRatio")) ? record.getProfitRate() : positionJson.getBigDecimal("uplRatio").setScale(4, BigDecimal.ROUND_DOWN);
                                    liqPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("liqPx")) ? record.getLiqPx() : positionJson.getBigDecimal("liqPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    avgPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("avgPx")) ? record.getAvgPrice() : positionJson.getBigDecimal("avgPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    // Quantity keeps full scale and becomes non-negative, so -2 is
                                    // stored as 2.
                                    takeNum = ObjectUtils.isEmpty(positionJson.getBigDecimal("pos")) ? record.getTakeNum() : positionJson.getBigDecimal("pos");
                                    takeNum = takeNum.compareTo(BigDecimal.ZERO) < 0 ? takeNum.multiply(BigDecimal.valueOf(-1)) : takeNum;
                                    break;
                                }
                            }
                        }
                    } else if (jsonArray.size() == 0) {

                    } else {
                        // A single entry is used without margin-mode checks, and missing fields
                        // become zero except quantity. An empty array leaves all values zero, so
                        // the row is saved as a closed position.
                        JSONObject positionJson = jsonArray.getJSONObject(0);
                        poside = (record.getDirection() == 0) ? "long" : "short";
                        if (positionJson.getString("posSide").equals(poside)) {
                            markPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("markPx")) ? BigDecimal.ZERO : positionJson.getBigDecimal("markPx").setScale(8, BigDecimal.ROUND_DOWN);
                            imr = ObjectUtils.isEmpty(positionJson.getBigDecimal("imr")) ? BigDecimal.ZERO : positionJson.getBigDecimal("imr").setScale(8, BigDecimal.ROUND_DOWN);
                            upl = ObjectUtils.isEmpty(positionJson.getBigDecimal("upl")) ? BigDecimal.ZERO : positionJson.getBigDecimal("upl").setScale(8, BigDecimal.ROUND_DOWN);
                            uplRatio = ObjectUtils.isEmpty(positionJson.getBigDecimal("uplRatio")) ? BigDecimal.ZERO : positionJson.getBigDecimal("uplRatio").setScale(4, BigDecimal.ROUND_DOWN);
                            liqPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("liqPx")) ? BigDecimal.ZERO : positionJson.getBigDecimal("liqPx").setScale(8, BigDecimal.ROUND_DOWN);
                            avgPx = ObjectUtils.isEmpty(positionJson.getBigDecimal("avgPx")) ? BigDecimal.ZERO : positionJson.getBigDecimal("avgPx").setScale(8, BigDecimal.ROUND_DOWN);
                            takeNum = ObjectUtils.isEmpty(positionJson.getBigDecimal("pos")) ? record.getTakeNum() : positionJson.getBigDecimal("pos");
                            takeNum = takeNum.compareTo(BigDecimal.ZERO) < 0 ? takeNum.multiply(BigDecimal.valueOf(-1)) : takeNum;
                        }
                    }
                    // Makes sure the stored quantity is non-negative on every okex path.
                    if (takeNum.compareTo(BigDecimal.ZERO) < 0) {
                        takeNum = takeNum.multiply(BigDecimal.valueOf(-1));
                    }

                    //同步数据
                    record.setProfit(upl);
                    record.setClose(markPx);
                    record.setAvgPrice(avgPx);
                    record.setLastPrice(markPx);
                    record.setProfit(upl);
                    record.setProfitRate(uplRatio);
                    record.setLiqPx(liqPx);
                    record.setTakeAmount(imr);
                    record.setTakeNum(takeNum);
                    //更新数据
                    PositionrbtTake takePos = positionrbtTakeMapper.selectById(record.getId());
                    //更新下单持仓表其他字段
                    takePos.setTakeNum(record.getTakeNum());
                    takePos.setTakeAmount(record.getTakeAmount());
                    takePos.setProfit(record.getProfit());
                    takePos.setProfitRate(record.getProfitRate());
                    takePos.setLastPrice(record.getLastPrice());
                    takePos.setLiqPx(record.getLiqPx());
                    // Unlike updatePositionrbtByUserId, the synced average price is also written
                    // to the row's takeAvgPrice.
                    takePos.setTakeAvgPrice(avgPx);
                    positionrbtTakeMapper.updateById(takePos);
                    // Zero quantity resets the linked strategy's isFirst to 0. A missing strategy
                    // throws after the row has been saved.
                    if (takePos.getTakeNum().compareTo(BigDecimal.ZERO) == 0) {
                        //持仓数量为0时重置策略首次标记
                        PositionrbtStragy stragy = positionrbtStragyService.getById(takePos.getStragyId());
                        stragy.setIsFirst(0);
                        positionrbtStragyService.updateById(stragy);
                    }
                } else if (record.getBourseId() == 2) {
                    // Uppercase side strings match the positionSide values the SyncRequestClient
                    // returns.
                    poside = (record.getDirection() == 0) ? "LONG" : "SHORT";
                    RequestOptions options = new RequestOptions();
                    SyncRequestClient client = SyncRequestClient.create(record.getApikey(), record.getSecretkey(),
                            options);
                    // "ETH-USDT-SWAP" is queried as "ETHUSDT", because only that exact suffix is
                    // replaced.
                    List<PositionRisk> positionRisk = client.getPositionRisk(record.getSymbol().replace("-USDT-SWAP", "USDT"), null);
                    for (int i = 0; i < positionRisk.size(); i++) {
                        String marginType = positionRisk.get(i).getMarginType();
                        //全仓且持仓方向一致
                        String positionSide = positionRisk.get(i).getPositionSide();
                        // Without a break, the last cross entry on the matching side supplies the
                        // values. An entry with a null marginType throws, and the catch skips the
                        // record.
                        if (marginType.equals("cross") && positionSide.equals(poside)) {
                            markPx = positionRisk.get(i).getMarkPrice();
                            upl = positionRisk.get(i).getUnrealizedProfit();
                            liqPx = positionRisk.get(i).getLiquidationPrice();
                            takeNum = positionRisk.get(i).getPositionAmt();
                            avgPx = positionRisk.get(i).getEntryPrice();
                        }
                    }

                    // The row is read before the branch so both cases below can save it.
                    PositionrbtTake takePos = positionrbtTakeMapper.selectById(record.getId());
                    System.out.println("takeNum::"+takeNum);

                    AccountInformation positions = client.getAccountInformation();
                    List<Position> posList = positions.getPositions();
                    String finalPoside = poside;
                    List<Position> collect = posList.stream().filter(v -> !v.getIsolated() &&
                            v.getPositionSide().equals(finalPoside) && v.getSymbol().equals(record.getSymbol().replace("-USDT-SWAP", "USDT"))).collect(Collectors.toList());
                    // No matching non-isolated account position makes get(0) throw. The catch then
                    // skips the record before anything is saved.
                    Position accountPosition = collect.get(0);
                    BigDecimal initialMargin = accountPosition.getInitialMargin();
                    // For example, unrealized profit -20 over initial margin 400 gives -0.05,
                    // stored as -5.0000. A zero margin gives zero ratio and zero margin.
                    if (initialMargin.compareTo(BigDecimal.ZERO) != 0) {
                        uplRatio = accountPosition.getUnrealizedProfit().divide(initialMargin, 8, BigDecimal.ROUND_DOWN)
                                .multiply(BigDecimal.valueOf(100)).setScale(4, BigDecimal.ROUND_DOWN);
                        imr = initialMargin;
                    } else {
                        uplRatio = BigDecimal.ZERO;
                        imr = BigDecimal.ZERO;
                    }

                    // A zero average price falls back to the stored one, so takeAvgPrice is not
                    // overwritten with zero.
                    avgPx = avgPx.compareTo(BigDecimal.ZERO) == 0 ? record.getAvgPrice() : avgPx;
                    // The stored takeAmount decides the case. When it is zero, only the in-memory
                    // record is cleared, and the row is saved unchanged.
                    if (record.getTakeAmount().compareTo(BigDecimal.ZERO) != 0) {
                        // Negative margin and quantity are flipped; for example, -1.5 becomes 1.5.
                        imr = imr.compareTo(BigDecimal.ZERO) < 0 ? imr.multiply(BigDecimal.valueOf(-1)) : imr;
                        takeNum = takeNum.compareTo(BigDecimal.ZERO) < 0 ? takeNum.multiply(BigDecimal.valueOf(-1)) : takeNum;
                        //同步数据
                        record.setProfit(upl);
                        record.setClose(markPx);
                        record.setAvgPrice(avgPx);
                        record.setLastPrice(markPx);
                        record.setProfit(upl);
                        record.setProfitRate(uplRatio);
                        record.setLiqPx(liqPx);
                        record.setTakeAmount(imr);
                        record.setTakeNum(takeNum);

                        //更新下单持仓表
                        takePos.setTakeNum(takeNum);
                        takePos.setTakeAmount(record.getTakeAmount());
                        takePos.setProfit(record.getProfit());
                        takePos.setProfitRate(record.getProfitRate());
                        takePos.setLastPrice(record.getLastPrice());
                        takePos.setLiqPx(record.getLiqPx());
                        // The nonzero case also updates takeAvgPrice, using the fallback-adjusted
                        // average price.
                        takePos.setTakeAvgPrice(avgPx);
                    } else {
                        //币种平仓，清零同步数据
                        markPx = ObjectUtils.isEmpty(markPx) ? BigDecimal.ZERO : markPx;

                        // Clears profit, average price, ratio, liquidation price and margin on the
                        // record only; the mark price, or zero if it is null, still goes to close
                        // and lastPrice.
                        record.setProfit(BigDecimal.ZERO);
                        record.setClose(markPx);
                        record.setAvgPrice(BigDecimal.ZERO);
                        record.setLastPrice(markPx);
                        record.setProfit(BigDecimal.ZERO);
                        record.setProfitRate(BigDecimal.ZERO);
                        record.setLiqPx(BigDecimal.ZERO);
                        record.setTakeAmount(BigDecimal.ZERO);

                    }
                    //持仓表
                    positionrbtTakeMapper.updateById(takePos);
                    // Uses the synced local quantity. In the cleared case that is the raw
                    // positionAmt, so the reset happens only when it is zero.
                    if (takeNum.compareTo(BigDecimal.ZERO) == 0) {
                        PositionrbtStragy stragy = positionrbtStragyService.getById(takePos.getStragyId());
                        stragy.setIsFirst(0);
                        positionrbtStragyService.updateById(stragy);
                    }
                }
            } catch (Exception e) {
                // Logs the message and continues with the next record; nothing reaches the
                // asynchronous caller.
                e.printStackTrace();
                log.error(e.getMessage());
            }

        }
    }
}

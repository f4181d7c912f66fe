/*
 * Keeps per-strategy position ("take") rows in step with live exchange positions and reads account
 * balances through each user's stored API keys. createTake builds a zero-filled row from the
 * strategy's create type. getTakePosition loads a page of rows from the database and queries
 * bourse 3 (the AccountAPIServiceImpl path) or bourse 2 (the SyncRequestClient path) for each open
 * row. It writes the live figures to both the response and the stored row, and resets the
 * strategy's isFirst flag when the position quantity reaches zero. getAccountBanlce returns the
 * USDT equity or balance for the same two bourses and zero for any other id.
 */
package com.portal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.bian.ubw.RequestOptions;
import com.core.bian.ubw.SyncRequestClient;
import com.core.bian.ubw.model.trade.AccountBalance;
import com.core.bian.ubw.model.trade.AccountInformation;
import com.core.bian.ubw.model.trade.Position;
import com.core.bian.ubw.model.trade.PositionRisk;
import com.core.mapper.PositionrbtTakeMapper;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.account.impl.AccountAPIServiceImpl;
import com.core.okex.service.marketData.impl.MarketDataAPIServiceImpl;
import com.core.page.CommonPage;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.PositionrbtStragy;
import com.core.pojo.PositionrbtTake;
import com.core.query.QueryLambda;
import com.core.query.TakePositionrbtQuery;
import com.core.response.PositionrbtTakeResp;
import com.core.response.PositionrbtTakeRuningResp;
import com.portal.service.PositionrbtStragyService;
import com.portal.service.PositionrbtTakeService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * <p>
 * 持多仓表 服务实现类
 * </p>
 *
 */
@Service
@SuppressWarnings("all")
public class PositionrbtTakeServiceImpl extends ServiceImpl<PositionrbtTakeMapper, PositionrbtTake> implements PositionrbtTakeService {
    private static final Logger log = LoggerFactory.getLogger(PositionrbtTakeServiceImpl.class);
    /**
     * Loads strategies for their create type and symbol, and saves the isFirst reset once a
     * position is empty.
     */
    @Autowired
    private PositionrbtStragyService stragyService;

    /**
     * The service's own interface, used in createTake to look up open rows of a single direction.
     */
    @Autowired
    private PositionrbtTakeService positionrbtTakeService;

    /**
     * Supplies the CurrencyMandate key set for a user and bourse; both exchange paths depend on
     * it.
     */
    @Autowired
    private UserTradingOnService userTradingOnService;

    @Override
    public List<PositionrbtTake> getByStragyId(Long stragyId) {
        // Returns only open rows (state false) for the strategy; createTake relies on this to
        // decide which directions still need a row.
        LambdaQueryWrapper<PositionrbtTake> lambda = QueryLambda.getLambda();
        lambda = lambda.eq(PositionrbtTake::getStragyId, stragyId).eq(PositionrbtTake::getState, false);
        return this.list(lambda);
    }

    @Override
    public void createTake(Long stragyId) {
        // The strategy must exist, because its create type is read straight away; every branch
        // keys off that value.
        PositionrbtStragy stragy = stragyService.getById(stragyId);
        // Each new row starts with zero amount, count and quantity, and its direction equals the
        // create type; later branches may override the direction.
        PositionrbtTake take = PositionrbtTake.builder().stragyId(stragyId).takeAmount(BigDecimal.ZERO).buyInNum(0)
                .takeNum(BigDecimal.ZERO).direction(stragy.getCreateType()).state(false).build();
        // Create type 2 keeps one open row per direction, 0 and 1, and never inserts a direction
        // that already has an open row.
        if (stragy.getCreateType() == 2) {
            List<PositionrbtTake> takeList = getByStragyId(stragyId);
            // With no open rows at all, up to two rows are inserted together with saveBatch, one
            // per missing direction.
            if (CollectionUtils.isEmpty(takeList)) {
                List<PositionrbtTake> takes = new ArrayList<>();
                // Any price or profit field the builder leaves empty is set to zero before saving,
                // so stored rows carry no nulls in these columns.
                BigDecimal avg= ObjectUtils.isEmpty(take.getAvgPrice()) ? BigDecimal.ZERO :take.getAvgPrice();
                BigDecimal last=ObjectUtils.isEmpty(take.getLastPrice()) ? BigDecimal.ZERO :take.getLastPrice();

                BigDecimal  profit= ObjectUtils.isEmpty(take.getProfit()) ? BigDecimal.ZERO :take.getProfit();
                BigDecimal profitRate= ObjectUtils.isEmpty(take.getProfitRate()) ? BigDecimal.ZERO :take.getProfitRate();
                BigDecimal liqPx =ObjectUtils.isEmpty(take.getLiqPx()) ? BigDecimal.ZERO :take.getLiqPx();
                take.setAvgPrice(avg);
                take.setLastPrice(last);
                take.setProfit(profit);
                take.setProfitRate(profitRate);
                take.setLiqPx(liqPx);

                LambdaQueryWrapper<PositionrbtTake> takeLamb = QueryLambda.getLambda();
                takeLamb=takeLamb.eq(PositionrbtTake::getStragyId,stragyId)
                        .eq(PositionrbtTake::getDirection,0)
                        .eq(PositionrbtTake::getState,0);
                List<PositionrbtTake> list = positionrbtTakeService.list(takeLamb);
                // The direction 0 row is added only if no open direction 0 row exists.
                if(ObjectUtils.isEmpty(list)){
                    take.setDirection(0);
                    takes.add(take);
                }
                // A fresh instance is built here because the first one may already sit in the
                // batch list; setting direction 1 on it would change that queued row as well.
                take = PositionrbtTake.builder().stragyId(stragyId).takeAmount(BigDecimal.ZERO).buyInNum(0)
                        .takeNum(BigDecimal.ZERO).direction(stragy.getCreateType()).state(false).build();

                takeLamb = QueryLambda.getLambda();
                takeLamb=takeLamb.eq(PositionrbtTake::getStragyId,stragyId)
                        .eq(PositionrbtTake::getDirection,1)
                        .eq(PositionrbtTake::getState,0);
                list = positionrbtTakeService.list(takeLamb);
                if(ObjectUtils.isEmpty(list)){
                    take.setDirection(1);
                    takes.add(take);
                }
                takeList.addAll(takes);
                // The batch may be empty when both directions already had open rows, and then
                // nothing new is stored.
                this.saveBatch(takes);
                return;
            } else {
                // With open rows present, the first row's direction decides which side is missing.
                // For example, an open direction 0 row leads to an attempt to add direction 1, and
                // any other direction leads to an attempt to add direction 0.
                if (takeList.get(0).getDirection() == 0) {
                    take.setDirection(1);
                    LambdaQueryWrapper<PositionrbtTake> takeLamb = QueryLambda.getLambda();
                    takeLamb=takeLamb.eq(PositionrbtTake::getStragyId,stragyId)
                            .eq(PositionrbtTake::getDirection,1)
                            .eq(PositionrbtTake::getState,0);
                    List<PositionrbtTake> list = positionrbtTakeService.list(takeLamb);
                    // The row is saved only when no open row exists for that direction, so a
                    // repeated call adds no duplicates.
                    if(ObjectUtils.isEmpty(list)) {
                        BigDecimal avg = ObjectUtils.isEmpty(take.getAvgPrice()) ? BigDecimal.ZERO : take.getAvgPrice();
                        BigDecimal last = ObjectUtils.isEmpty(take.getLastPrice()) ? BigDecimal.ZERO : take.getLastPrice();
                        BigDecimal profit = ObjectUtils.isEmpty(take.getProfit()) ? BigDecimal.ZERO : take.getProfit();
                        BigDecimal profitRate = ObjectUtils.isEmpty(take.getProfitRate()) ? BigDecimal.ZERO : take.getProfitRate();
                        BigDecimal liqPx = ObjectUtils.isEmpty(take.getLiqPx()) ? BigDecimal.ZERO : take.getLiqPx();
                        take.setAvgPrice(avg);
                        take.setLastPrice(last);
                        take.setProfit(profit);
                        take.setProfitRate(profitRate);
                        take.setLiqPx(liqPx);
                        this.save(take);
                    }
                } else {
                    take.setDirection(0);
                    LambdaQueryWrapper<PositionrbtTake> takeLamb = QueryLambda.getLambda();
                    takeLamb=takeLamb.eq(PositionrbtTake::getStragyId,stragyId)
                            .eq(PositionrbtTake::getDirection,0)
                            .eq(PositionrbtTake::getState,0);
                    List<PositionrbtTake> list = positionrbtTakeService.list(takeLamb);
                    if(ObjectUtils.isEmpty(list)) {
                        BigDecimal avg = ObjectUtils.isEmpty(take.getAvgPrice()) ? BigDecimal.ZERO : take.getAvgPrice();
                        BigDecimal last = ObjectUtils.isEmpty(take.getLastPrice()) ? BigDecimal.ZERO : take.getLastPrice();
                        BigDecimal profit = ObjectUtils.isEmpty(take.getProfit()) ? BigDecimal.ZERO : take.getProfit();
                        BigDecimal profitRate = ObjectUtils.isEmpty(take.getProfitRate()) ? BigDecimal.ZERO : take.getProfitRate();
                        BigDecimal liqPx = ObjectUtils.isEmpty(take.getLiqPx()) ? BigDecimal.ZERO : take.getLiqPx();
                        take.setAvgPrice(avg);
                        take.setLastPrice(last);
                        take.setProfit(profit);
                        take.setProfitRate(profitRate);
                        take.setLiqPx(liqPx);
                        this.save(take);
                    }
                }
            }
            return;
        } else if (stragy.getCreateType() == 3) {
            // Market data is read with a default APIConfiguration, without the user's keys.
            MarketDataAPIServiceImpl service = new MarketDataAPIServiceImpl(new APIConfiguration());
            JSONObject jsonObject = service.getMarkPriceCandlesticks(stragy.getSymbol(), null, null, "1m", "2");
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Two one-minute mark price candles are requested. If fewer than two come back, the
            // direction keeps the create type value, 3.
            if (jsonArray.size() >= 2) {
                List<String> list = (List<String>) jsonArray.get(0);
                List<String> list2 = (List<String>) jsonArray.get(1);
                //判断第一个线
                if (new BigDecimal(list.get(4)).compareTo(new BigDecimal(list2.get(4))) == 1) {
                    take.setDirection(0);
                } else {
                    take.setDirection(1);
                }
            }

            BigDecimal avg= ObjectUtils.isEmpty(take.getAvgPrice()) ? BigDecimal.ZERO :take.getAvgPrice();
            BigDecimal last=ObjectUtils.isEmpty(take.getLastPrice()) ? BigDecimal.ZERO :take.getLastPrice();

            BigDecimal  profit= ObjectUtils.isEmpty(take.getProfit()) ? BigDecimal.ZERO :take.getProfit();
            BigDecimal profitRate= ObjectUtils.isEmpty(take.getProfitRate()) ? BigDecimal.ZERO :take.getProfitRate();
            BigDecimal liqPx =ObjectUtils.isEmpty(take.getLiqPx()) ? BigDecimal.ZERO :take.getLiqPx();
            take.setAvgPrice(avg);
            take.setLastPrice(last);
            take.setProfit(profit);
            take.setProfitRate(profitRate);
            take.setLiqPx(liqPx);
            this.save(take);
        } else if (stragy.getCreateType() == 0 || stragy.getCreateType() == 1) {

            BigDecimal avg= ObjectUtils.isEmpty(take.getAvgPrice()) ? BigDecimal.ZERO :take.getAvgPrice();
            BigDecimal last=ObjectUtils.isEmpty(take.getLastPrice()) ? BigDecimal.ZERO :take.getLastPrice();

            BigDecimal  profit= ObjectUtils.isEmpty(take.getProfit()) ? BigDecimal.ZERO :take.getProfit();
            BigDecimal profitRate= ObjectUtils.isEmpty(take.getProfitRate()) ? BigDecimal.ZERO :take.getProfitRate();
            BigDecimal liqPx =ObjectUtils.isEmpty(take.getLiqPx()) ? BigDecimal.ZERO :take.getLiqPx();
            take.setAvgPrice(avg);
            take.setLastPrice(last);
            take.setProfit(profit);
            take.setProfitRate(profitRate);
            take.setLiqPx(liqPx);
            this.save(take);
        }
    }

    @Override
    public CommonResult<?> getTakePosition(TakePositionrbtQuery query) {
        //1.先从数据库拿取持仓数据
        log.info("请求参数" + query);
        // The page number and size come from the query, and the mapper's own SQL fills the page
        // with response rows.
        Page<PositionrbtTakeResp> page = new Page(query.getPageNum(), query.getPageSize());
        Page<PositionrbtTakeResp> takePage = baseMapper.getTakePosition(page, query);
        List<PositionrbtTakeResp> records = takePage.getRecords();
        log.info("合约持仓数据1:" + takePage);
        log.info("合约持仓数据2:" + records);
        //实现获取合约端的数据，条件传过来
        CurrencyMandate mandate = userTradingOnService.getMandate(query.getUserId(), query.getBourseId());
        if (ObjectUtils.isEmpty(mandate)) {
            return CommonResult.error("apikey已被删除");
        }
        log.info("封装请求数据");
        // One OKX-style account client is built from the user's keys and reused for every record
        // on bourse 3.
        APIConfiguration configuration = new APIConfiguration(mandate.getApikey(), mandate.getSecretkey(), mandate.getPassphrase());
        AccountAPIServiceImpl accountApi = new AccountAPIServiceImpl(configuration);
        for (PositionrbtTakeResp record : records) {
            System.out.println("数据"+record);
            // Rows with state 1 are skipped and keep their database values. They are still subject
            // to the final quantity filter.
            if(record.getState()==1){
                continue;
            }

            // Every live figure starts at zero. If no exchange position matches, these zeros are
            // written to the record and the stored row.
            BigDecimal markPx = BigDecimal.ZERO,imr = BigDecimal.ZERO,upl = BigDecimal.ZERO,uplRatio = BigDecimal.ZERO,liqPx = BigDecimal.ZERO,avgPx = BigDecimal.ZERO,takeNum = BigDecimal.ZERO;
            String poside = "";

            // Bourse 3 reads swap positions for the record's symbol. Each matching figure is
            // truncated with ROUND_DOWN, for example 1.123456789 at scale 8 becomes 1.12345678.
            if (query.getBourseId() == 3) {
                JSONObject swap = accountApi.getPositions("SWAP", record.getSymbol(), null);
                log.info("查看持仓信息" + swap);
                JSONArray jsonArray = swap.getJSONArray("data");
                // With several positions, only a cross-margin entry whose availPos is non-empty
                // and whose posSide matches the row's direction is used. Direction 0 maps to
                // "long" and any other value to "short", and the first match ends the loop.
                if (jsonArray.size() > 1) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject position = jsonArray.getJSONObject(i);
                        if (position.getString("mgnMode").equals("cross")) {
                            if(!ObjectUtils.isEmpty(position.getString("availPos"))) {
                                poside=record.getDirection()==0?"long":"short";
                                if(position.getString("posSide").equals(poside)){
                                    // In the multi-position case, a field missing from the
                                    // response falls back to the value already stored on the
                                    // record.
                                    markPx = ObjectUtils.isEmpty(position.getBigDecimal("markPx")) ? record.getLastPrice() : position.getBigDecimal("markPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    imr = ObjectUtils.isEmpty(position.getBigDecimal("imr")) ? record.getTakeAmount() : position.getBigDecimal("imr").setScale(8, BigDecimal.ROUND_DOWN);
                                    upl = ObjectUtils.isEmpty(position.getBigDecimal("upl")) ? record.getProfit() : position.getBigDecimal("upl").setScale(8, BigDecimal.ROUND_DOWN);
                                    uplRatio = ObjectUtils.isEmpty(position.getBigDecimal("uplRatio")) ? record.getProfitRate() : position.getBigDecimal("uplRatio").setScale(4, BigDecimal.ROUND_DOWN);
                                    liqPx = ObjectUtils.isEmpty(position.getBigDecimal("liqPx")) ? record.getLiqPx() : position.getBigDecimal("liqPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    avgPx = ObjectUtils.isEmpty(position.getBigDecimal("avgPx")) ? record.getAvgPrice() : position.getBigDecimal("avgPx").setScale(8, BigDecimal.ROUND_DOWN);
                                    takeNum = ObjectUtils.isEmpty(position.getBigDecimal("pos")) ? record.getTakeNum() : position.getBigDecimal("pos");
                                    // Quantity may come back negative and is made positive, so -3
                                    // becomes 3.
                                    takeNum=takeNum.compareTo(BigDecimal.ZERO)<0?takeNum.multiply(BigDecimal.valueOf(-1l)):takeNum;
                                    break;
                                }

                            }
                        }
                    }
                } else if(jsonArray.size()!=0) {
                    JSONObject position = jsonArray.getJSONObject(0);
                    poside=record.getDirection()==0?"long":"short";
                    if(position.getString("posSide").equals(poside)){
                        markPx = ObjectUtils.isEmpty(position.getBigDecimal("markPx")) ? BigDecimal.ZERO : position.getBigDecimal("markPx").setScale(8, BigDecimal.ROUND_DOWN);
                        imr = ObjectUtils.isEmpty(position.getBigDecimal("imr")) ? BigDecimal.ZERO : position.getBigDecimal("imr").setScale(8, BigDecimal.ROUND_DOWN);
                        upl = ObjectUtils.isEmpty(position.getBigDecimal("upl")) ? BigDecimal.ZERO : position.getBigDecimal("upl").setScale(8, BigDecimal.ROUND_DOWN);
                        uplRatio = ObjectUtils.isEmpty(position.getBigDecimal("uplRatio")) ? BigDecimal.ZERO : position.getBigDecimal("uplRatio").setScale(4, BigDecimal.ROUND_DOWN);
                        liqPx = ObjectUtils.isEmpty(position.getBigDecimal("liqPx")) ? BigDecimal.ZERO : position.getBigDecimal("liqPx").setScale(8, BigDecimal.ROUND_DOWN);
                        avgPx = ObjectUtils.isEmpty(position.getBigDecimal("avgPx")) ? BigDecimal.ZERO : position.getBigDecimal("avgPx").setScale(8, BigDecimal.ROUND_DOWN);
                        takeNum = ObjectUtils.isEmpty(position.getBigDecimal("pos")) ? record.getTakeNum() : position.getBigDecimal("pos");
                        takeNum=takeNum.compareTo(BigDecimal.ZERO)<0?takeNum.multiply(BigDecimal.valueOf(-1l)):takeNum;
                    }
                }
                // The sign is normalised once more so the zero-default case is covered as well.
                takeNum=takeNum.compareTo(BigDecimal.ZERO)<0?takeNum.multiply(BigDecimal.valueOf(-1l)):takeNum;
                // The response record gets the live figures, with the mark price used as both
                // close and last price.
                record.setProfit(upl);
                record.setClose(markPx);
                record.setAvgPrice(avgPx);
                record.setLastPrice(markPx);
                record.setProfit(upl);
                record.setProfitRate(uplRatio);
                record.setLiqPx(liqPx);
                record.setTakeAmount(imr);
                record.setTakeNum(takeNum);

                // The stored row is reloaded by id and only the live fields are copied onto it
                // before updateById.
                PositionrbtTake takePos = getById(record.getId());
                takePos.setTakeNum(record.getTakeNum());
                takePos.setTakeAmount(record.getTakeAmount());
                takePos.setProfit(record.getProfit());
                takePos.setProfitRate(record.getProfitRate());
                takePos.setLastPrice(record.getLastPrice());
                takePos.setLiqPx(record.getLiqPx());
                // The entry price is stored only when it is positive, so a zero from an unmatched
                // position leaves the previous takeAvgPrice in place.
                if(!ObjectUtils.isEmpty(avgPx)&&avgPx.compareTo(BigDecimal.ZERO)>0) {
                    takePos.setTakeAvgPrice(avgPx);
                }
                updateById(takePos);
                // A zero quantity marks the position as closed, so the strategy's isFirst is reset
                // to 0.
                if(takePos.getTakeNum().compareTo(BigDecimal.ZERO)==0){
                    PositionrbtStragy stragy = stragyService.getById(takePos.getStragyId());
                    stragy.setIsFirst(0);
                    stragyService.updateById(stragy);
                }
            } else if (query.getBourseId() == 2) {
                // Bourse 2 uses uppercase side names: direction 0 maps to "LONG", anything else to
                // "SHORT".
                poside=record.getDirection()==0?"LONG":"SHORT";

                RequestOptions options = new RequestOptions();
                // A new client is created for each record from the user's key and secret; the
                // passphrase is not used on this path.
                SyncRequestClient client = SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(), options);

                // The symbol is rewritten to the bourse 2 form, so "BTC-USDT-SWAP" becomes
                // "BTCUSDT".
                List<PositionRisk> positionRisk = client.getPositionRisk(record.getSymbol().replace("-USDT-SWAP", "USDT"), null);

                // The loop has no break, so when several cross entries share the side, the last
                // one's values win.
                for (int i = 0; i < positionRisk.size(); i++) {
                    String marginType = positionRisk.get(i).getMarginType();
                    String positionSide = positionRisk.get(i).getPositionSide();
                    if (marginType.equals("cross")&&positionSide.equals(poside)) {
                        markPx = positionRisk.get(i).getMarkPrice();
                        upl = positionRisk.get(i).getUnrealizedProfit();
                        liqPx = positionRisk.get(i).getLiquidationPrice();
                        takeNum = positionRisk.get(i).getPositionAmt();
                        avgPx = positionRisk.get(i).getEntryPrice();
                    }
                }
                PositionrbtTake takePos = getById(record.getId());
                System.out.println("takeNum::"+takeNum);

                // Initial margin and unrealized profit are read from a second call, the account
                // information, rather than from the position-risk entries.
                AccountInformation positions = client.getAccountInformation();
                List<Position> posList = positions.getPositions();
                // The side is copied into an effectively final variable so the stream lambda can
                // use it.
                String finalPoside = poside;
                // isolated == false selects cross margin, the same mode the position-risk loop
                // uses. The first match supplies the initial margin; with none it counts as zero.
                List<Position> collect = posList.stream().filter(v -> !v.getIsolated() && v.getPositionSide().equals(finalPoside) && v.getSymbol().equals(record.getSymbol().replace("-USDT-SWAP", "USDT"))).collect(Collectors.toList());
                Position position = collect.isEmpty() ? null : collect.get(0);
                BigDecimal initialMargin = position == null ? BigDecimal.ZERO : position.getInitialMargin();
                if (initialMargin.compareTo(BigDecimal.ZERO) != 0) {
                    // The ratio is profit over margin, times 100, at scale 4. For example, 5 over
                    // 50 gives 0.10000000, then 10.00000000, then 10.0000.
                    uplRatio = position.getUnrealizedProfit().divide(initialMargin, 8, BigDecimal.ROUND_DOWN).multiply(BigDecimal.valueOf(100)).setScale(4, BigDecimal.ROUND_DOWN);
                    imr = initialMargin;
                } else {
                    uplRatio = BigDecimal.ZERO;
                    imr = BigDecimal.ZERO;
                }

                // A zero entry price falls back to the record's stored average price.
                avgPx=avgPx.compareTo(BigDecimal.ZERO)==0?record.getAvgPrice():avgPx;
                // Live figures are applied only when the stored take amount is non-zero. Margin
                // and quantity are made positive first, and the quantity goes straight onto the
                // stored row.
                if(record.getTakeAmount().compareTo(BigDecimal.ZERO)!=0) {
                    imr=imr.compareTo(BigDecimal.ZERO)<0?imr.multiply(BigDecimal.valueOf(-1l)):imr;
                    takeNum = takeNum.compareTo(BigDecimal.ZERO) < 0 ? takeNum.multiply(BigDecimal.valueOf(-1l)) : takeNum;
                    record.setProfit(upl);
                    record.setClose(markPx);
                    record.setAvgPrice(avgPx);
                    record.setLastPrice(markPx);
                    record.setProfit(upl);
                    record.setProfitRate(uplRatio);
                    record.setLiqPx(liqPx);
                    record.setTakeAmount(imr);
                    record.setTakeNum(takeNum);
                    takePos.setTakeNum(takeNum);
                    takePos.setTakeAmount(record.getTakeAmount());
                    takePos.setProfit(record.getProfit());
                    takePos.setProfitRate(record.getProfitRate());
                    takePos.setLastPrice(record.getLastPrice());
                    takePos.setLiqPx(record.getLiqPx());
                }else{
                    markPx=ObjectUtils.isEmpty(markPx)?BigDecimal.ZERO:markPx;
                    record.setProfit(BigDecimal.ZERO);
                    record.setClose(markPx);
                    record.setAvgPrice(BigDecimal.ZERO);
                    record.setLastPrice(markPx);
                    record.setProfit(BigDecimal.ZERO);
                    record.setProfitRate(BigDecimal.ZERO);
                    record.setLiqPx(BigDecimal.ZERO);
                    record.setTakeAmount(BigDecimal.ZERO);
                }
                // The row is written in both branches, unchanged in the zero-amount branch.
                updateById(takePos);
                // The local quantity decides the isFirst reset here, so it runs even when the
                // stored row was not updated.
                if(takeNum.compareTo(BigDecimal.ZERO)==0){
                    PositionrbtStragy stragy = stragyService.getById(takePos.getStragyId());
                    stragy.setIsFirst(0);
                    stragyService.updateById(stragy);
                }
            }
        }
        // Rows whose quantity is not above zero are dropped from the returned list. Only the
        // record list is replaced, and the page counts stay those of the database query.
        List<PositionrbtTakeResp> newRecords = records.stream().filter(v -> v.getTakeNum().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
        takePage.setRecords(newRecords);
        return CommonResult.success(CommonPage.page(takePage));
    }

    @Override
    public BigDecimal getAccountBanlce(Long userId, Long bourseId) {
        // A missing key set yields zero rather than an error.
        CurrencyMandate mandate = userTradingOnService.getMandate(userId, bourseId);
        if (ObjectUtils.isEmpty(mandate)) {
            return BigDecimal.ZERO;
        }
        //OKex
        BigDecimal totalEq=BigDecimal.ZERO;
        // For bourse 3, the totalEq of the first entry in the balance data is returned; the
        // request asks for USDT.
        if (bourseId == 3) {
            APIConfiguration configuration = new APIConfiguration(mandate.getApikey(), mandate.getSecretkey(), mandate.getPassphrase());
            AccountAPIServiceImpl accountApi = new AccountAPIServiceImpl(configuration);
            JSONObject balance = accountApi.getBalance("USDT");
            JSONArray jsonArray = balance.getJSONArray("data");
            balance = jsonArray.getJSONObject(0);
            totalEq = balance.getBigDecimal("totalEq");
        } else if (bourseId == 2) {
            RequestOptions options = new RequestOptions();
            SyncRequestClient syncRequestClient = SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(), options);
            try {
                // For bourse 2, the first asset named "USDT" supplies the balance. With no such
                // asset the result is zero.
                List<AccountBalance> balances = syncRequestClient.getBalance();

                List<AccountBalance> usdt = balances.stream().
                        filter(iter -> iter.getAsset().equals("USDT")).
                        collect(Collectors.toList());
                totalEq = ObjectUtils.isEmpty(usdt) ? BigDecimal.ZERO : usdt.get(0).getBalance();
            } catch (Exception e) {
                log.error(e.getMessage());
                String message = e.getMessage();
                // Both this branch and the fall-through return totalEq, so an invalid key message
                // also yields zero.
                if (message.contains("[Executing] -2015: Invalid API-key")) {
                    //说明秘钥是错误的
                    return totalEq;
                }
            }
        }
        return totalEq;
    }

    @Override
    public void updateEnable(Long id, boolean enabled) {
        // Sets the enable flag for one row through the mapper's own statement.
        baseMapper.updateEnable(id,enabled);
    }

    @Override
    public void updateByStragyId(PositionrbtStragy stragy) {
        // Writes the strategy through the strategy service, not through this service's take table.
        stragyService.updateById(stragy);
    }

    @Override
    public List<PositionrbtTakeRuningResp>  getRuningPositions() {
       // The mapper's own query builds the running-position rows, and they are returned unchanged.
       return baseMapper.getRuningPositions();
    }
}

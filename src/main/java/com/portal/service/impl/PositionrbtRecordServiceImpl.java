/*
 * Serves a user's position-robot data: a live position read for one instrument, and a 24-hour
 * price-change list of the exchange's configured trading pairs. It also serves paged robot
 * records, plus profit-rate and yesterday's-record queries that go straight to the mapper.
 * getPosition and the bourse 2 branch of getTicks sign their calls with the credentials that
 * userTradingOnService.getMandate returns. The bourse 3 branch reads public tickers with an empty
 * configuration. getTicks joins the exchange tickers to TradingOn rows by symbol and marks a pair
 * enabled when one of the user's strategies points at it.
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
import com.core.bian.ubw.model.market.PriceChangeTicker;
import com.core.mapper.PositionrbtRecordMapper;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.account.impl.AccountAPIServiceImpl;
import com.core.okex.service.marketData.impl.MarketDataAPIServiceImpl;
import com.core.page.CommonPage;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.PositionrbtRecord;
import com.core.pojo.PositionrbtStragy;
import com.core.pojo.TradingOn;
import com.core.query.PositionrbtRecordsQuery;
import com.core.query.QueryLambda;
import com.core.response.PositionrbtKineLineResp;
import com.core.response.PositionrbtProfitRateResp;
import com.core.response.RecordsResponse;
import com.portal.service.PositionrbtRecordService;
import com.portal.service.PositionrbtStragyService;
import com.portal.service.TradingOnService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description 仓位机器人记录Service接口实现类
 *
 */
@Service
public class PositionrbtRecordServiceImpl extends ServiceImpl<PositionrbtRecordMapper, PositionrbtRecord> implements PositionrbtRecordService {

    /**
     * Source of the stored exchange credentials for getPosition and for the bourse 2 ticker path.
     */
    @Autowired
    private UserTradingOnService userTradingOnService;

    /**
     * Supplies the configured trading pairs (TradingOn rows) that getTicks matches the exchange
     * tickers against.
     */
    @Autowired
    private TradingOnService tradingOnService;

    /**
     * Supplies the user's strategies; a pair counts as enabled when one of them has a trandonId
     * equal to the pair's id.
     */
    @Autowired
    private PositionrbtStragyService positionrbtStragyService;

    /**
     * Reads positions for one instrument with the user's stored key, secret and passphrase. Only
     * the first element of the reply's "data" array is returned, so this relies on getMandate
     * finding a row and on the exchange reporting at least one entry.
     */
    @Override
    public CommonResult<?> getPosition(Long userId, String instId, String instType, Long bourseId) {
        CurrencyMandate mandate = userTradingOnService.getMandate(userId,bourseId);
        APIConfiguration configuration = new APIConfiguration(mandate.getApikey(), mandate.getSecretkey(),
                mandate.getPassphrase(), "www.okex.com");
        AccountAPIServiceImpl accountAPIService = new AccountAPIServiceImpl(configuration);
        JSONObject positions = accountAPIService.getPositions(instType, instId, null);
        positions = positions.getJSONArray("data").getJSONObject(0);
        return CommonResult.success(positions);
    }

    /**
     * Builds, for bourse 3 or 2, the list of configured pairs with last price, 24h open, change
     * rate, enabled flag and pair id; any other bourseId yields an empty list. Exceptions are
     * printed and swallowed, so the caller always gets success with whatever was added before the
     * failure.
     */
    @Override
    public CommonResult<?> getTicks(Long userId,Long bourseId) {
        List<PositionrbtKineLineResp> resultList2=new ArrayList<>();
        //查策略
     List<PositionrbtStragy> strategies = positionrbtStragyService.stragyListByTrandnonId(userId);
        try {
            if (bourseId==3) {
                // A configuration without credentials is used here, as only the SWAP tickers are
                // read.
                APIConfiguration configuration = new APIConfiguration();
                MarketDataAPIServiceImpl marketDataApi = new MarketDataAPIServiceImpl(configuration);
                JSONObject swap = marketDataApi.getTickers("SWAP", null);
                JSONArray jsonArray = swap.getJSONArray("data");
                List<PositionrbtKineLineResp> resultList= new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject ticker = jsonArray.getJSONObject(i);
                    PositionrbtKineLineResp resp = JSONObject.toJavaObject(ticker, PositionrbtKineLineResp.class);
                    BigDecimal lastPrice = new BigDecimal(resp.getLast());
                    BigDecimal open24Price = new BigDecimal(resp.getOpen24h());
                    BigDecimal subtract = lastPrice.subtract(open24Price);
                    // The rate is (last − open24h) / open24h as a fraction, cut to two decimals
                    // toward zero. Last 105 and open 100 give 0.05, while last 99.5 and open 100
                    // give −0.005, which becomes 0.00.
                    resp.setRate(subtract.divide(open24Price, 2, BigDecimal.ROUND_DOWN) + "");
                    resultList.add(resp);
                }
                //查询配置的币对
                LambdaQueryWrapper<TradingOn> lambda = QueryLambda.getLambda();
                lambda.eq(TradingOn::getBourseId,bourseId);
                List<TradingOn> list = tradingOnService.list(lambda);
                // toMap throws on a repeated instId; the outer catch swallows that, leaving the
                // result empty.
                Map<String, PositionrbtKineLineResp> recordsMap = resultList.stream().collect(Collectors.toMap(PositionrbtKineLineResp::getInstId, item -> item));
                list.forEach(item->{
                    // Rebuilds the exchange instrument id from the pair, so goods symbol BTC and
                    // coin USDT give BTC-USDT-SWAP. Pairs with no matching ticker are left out of
                    // the result.
                    String key = item.getGoodsCoinSymbol()+"-"+ item.getCoinSymbol()+"-SWAP";
                    PositionrbtKineLineResp record = recordsMap.get(key);
                    if(!ObjectUtils.isEmpty(record)){
                        // When the strategy list is empty, every listed pair is marked disabled.
                        if (ObjectUtils.isEmpty(strategies) && strategies.size()==0){
                            record.setIsEnabled(0);
                        }else {
                            boolean present = strategies.stream().anyMatch(s -> {
                                // Ids are compared as strings, so trandonId and the pair id need
                                // not share a numeric type.
                                return (s.getTrandonId() + "").equals(item.getId() + "");
                            });
                            if (present) {
                                record.setIsEnabled(1);
                            } else {
                                record.setIsEnabled(0);
                            }
                        }
                        record.setTrandonId(item.getId()+"");
                        resultList2.add(record);
                    }

                });
            }else if (bourseId==2){
                CurrencyMandate mandate = userTradingOnService.getMandate(userId,bourseId);
                RequestOptions options = new RequestOptions();
                SyncRequestClient client;
                // Without a stored mandate, the ticker call is still made, with an empty key and
                // secret.
                if (ObjectUtils.isEmpty(mandate)){
                     client = SyncRequestClient.create("", "", options);

                }else {
                     client = SyncRequestClient.create(mandate.getApikey(), mandate.getSecretkey(), options);

                }

                List<PriceChangeTicker> tickets = client.get24hrTickerPriceChange(null);
                // These tickers are keyed by a symbol without separators, so the lookup key below
                // joins the goods and coin symbols directly, e.g. BTCUSDT.
                Map<String, PriceChangeTicker> recordsMap = tickets.stream().collect(Collectors.toMap(PriceChangeTicker::getSymbol, item -> item));
                LambdaQueryWrapper<TradingOn> lambda = QueryLambda.getLambda();
                lambda.eq(TradingOn::getBourseId,bourseId);
                // Only pairs with an amount precision are listed, since that value is returned as
                // bianAmountPrecision.
                lambda.isNotNull(TradingOn::getUamountPrecision);
                List<TradingOn> list = tradingOnService.list(lambda);
                list.forEach(v ->{
                    String key = v.getGoodsCoinSymbol()+ v.getCoinSymbol();
                    PriceChangeTicker record = recordsMap.get(key);
                    PositionrbtKineLineResp resp1 = new PositionrbtKineLineResp();
                    if(!ObjectUtils.isEmpty(record)){
                        if (ObjectUtils.isEmpty(strategies) && strategies.size()==0){
                            resp1.setIsEnabled(0);
                        }else {
                            boolean present = strategies.stream().anyMatch(s -> {
                                return (s.getTrandonId() + "").equals(v.getId() + "");
                            });
                            if (present) {
                                resp1.setIsEnabled(1);
                            } else {
                                resp1.setIsEnabled(0);
                            }
                        }
                        BigDecimal subtract = record.getLastPrice().subtract(record.getOpenPrice());
                        resp1.setTrandonId(v.getId()+"");
                        resp1.setLast(record.getLastPrice()+"");
                        // instId uses the same dash-separated -SWAP form as the bourse 3 branch,
                        // so both branches return entries of the same shape.
                        resp1.setInstId(v.getGoodsCoinSymbol()+ "-"+ v.getCoinSymbol()+ "-SWAP");
                        resp1.setOpen24h(record.getOpenPrice()+"");
                        // Same truncated two-decimal fraction as the bourse 3 branch, computed
                        // from this ticker's open and last prices.
                        resp1.setRate(subtract.divide(record.getOpenPrice(),2, BigDecimal.ROUND_DOWN)+"");
                        resp1.setBianAmountPrecision(v.getUamountPrecision());
                        resultList2.add(resp1);
                   }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return CommonResult.success(resultList2);
    }

    /**
     * Pages by query.getPageNum and getPageSize; the mapper fills the page, and CommonPage.page
     * converts it for the response.
     */
    @Override
    public CommonResult<?> getRecords(PositionrbtRecordsQuery query) {
        Page<PositionrbtRecord> page = new Page<>(query.getPageNum(),query.getPageSize());
        return CommonResult.success(CommonPage.page(baseMapper.getRecords(page,query)));
    }

    /**
     * The mapper's profit-rate result for the user is returned as success unchanged, also when it
     * is empty.
     */
    @Override
    public CommonResult<?> queryProfitRate(Long userId) {
        PositionrbtProfitRateResp resp  = baseMapper.queryProfitRate(userId);
        if(ObjectUtils.isEmpty(resp)){
            return CommonResult.success(resp);
        }
        return CommonResult.success(resp);
    }

    /**
     * Passes straight through to the mapper's query; no filtering by user happens here.
     */
    @Override
    public List<RecordsResponse> getYesterdayRecords(){
        return baseMapper.getYesterdayRecords();
    }
}

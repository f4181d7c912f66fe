/*
 * Looks up trading pairs from the catalogue and works out the precision of a pair composed from
 * two catalogue coins. getTradingOn probes the exchange's market to learn which order of the two
 * coins forms a tradable symbol. It then returns the cached precision for that symbol or computes
 * it with updatePrecision, which reads the exchange's symbol list and stores the result in Redis
 * under symbol plus exchange id. getTradingOnList searches the catalogue of one exchange, and
 * getByStrategyIds loads the pairs saved for a set of strategies.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.benaMapper.BeanMapper;
import com.common.result.CommonResult;
import com.common.utils.JsonUtils;
import com.common.utils.RedisUtils;
import com.core.bian.client.SyncRequestClient;
import com.core.bian.model.market.ExchangeInformation;
import com.core.huobi.client.GenericClient;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.generic.Symbol;
import com.core.mapper.StraddleTradingOnMapper;
import com.core.pojo.StraddleTradingOn;
import com.core.pojo.TradingOn;
import com.core.query.QueryLambda;
import com.core.response.TradingOnListResponse;
import com.portal.service.StraddleTradingOnService;
import com.portal.service.TradingOnService;
import com.portal.service.UserTradingOnService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 跨几边界交易对 服务实现类
 * </p>
 */
@Service
public class StraddleTradingOnServiceImpl extends ServiceImpl<StraddleTradingOnMapper, StraddleTradingOn> implements StraddleTradingOnService {

    @Autowired
    private TradingOnService tradingOnService;

    @Autowired
    private RedisUtils redisUtils;

    @Autowired
    private UserTradingOnService userTradingOnService;


    @Override
    public List<TradingOnListResponse> getTradingOnList(Long bourseId,String tradingOn) {
       // Always limited to one exchange; non-empty search text adds a LIKE match on its lowercased
       // form, while null or empty text returns every pair of that exchange.
       LambdaQueryWrapper<TradingOn> lambda = QueryLambda.getLambda();
       lambda.eq(TradingOn::getBourseId,bourseId);
       if(StringUtils.isNotEmpty(tradingOn)){
           lambda.like(TradingOn::getTradingOn,tradingOn.toLowerCase());
       }
       List<TradingOn> tradingOnList = tradingOnService.list(lambda);
       return BeanMapper.mapList(tradingOnList,TradingOnListResponse.class);
    }

    /**
     * 获取跨几边界交易对 精度信息
     *
     * @param ids
     * @return
     */
    @Override
    public CommonResult getTradingOn(List<Long> ids) {
        LambdaQueryWrapper<TradingOn> lambda = QueryLambda.getLambda();
        lambda.in(TradingOn::getId, ids);
        List<TradingOn> list = tradingOnService.list(lambda);
        // Fewer than two rows ends in a success carrying an empty response; otherwise only the
        // first two rows are used, in the order the query returns them.
        if (!CollectionUtils.isEmpty(list) && list.size() > 1) {
            MarketClient marketClient = MarketClient.create(new HuobiOptions());
            // First guess is first coin then second, lowercased, e.g. "ETH" and "USDT" give
            // "ethusdt".
            String tradingOn = list.get(0).getGoodsCoinSymbol().toLowerCase() + list.get(1).getGoodsCoinSymbol().toLowerCase();
            TradingOn response = new TradingOn();
            try {
                // The probe's return value is ignored; a symbol counts as tradable when the call
                // does not throw. Exchange id 1 goes through MarketClient, any other id through
                // getBiAnMarketPrice.
                if (list.get(0).getBourseId() == 1) {
                    marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder()
                            .symbol(tradingOn)
                            .build());
                } else {
                    userTradingOnService.getBiAnMarketPrice(tradingOn);
                }
                // The coin that comes first in the symbol is stored as the goods coin and the
                // second as the quote coin.
                response.setGoodsCoinSymbol(list.get(0).getGoodsCoinSymbol());
                response.setCoinSymbol(list.get(1).getGoodsCoinSymbol());
            } catch (Exception e) {
                try {
                    // Reversed order, e.g. "usdteth", with goods and quote coins swapped to match;
                    // if this probe throws too, the pair is reported as not tradable.
                    tradingOn = list.get(1).getGoodsCoinSymbol().toLowerCase() + list.get(0).getGoodsCoinSymbol().toLowerCase();
                    if (list.get(0).getBourseId() == 1) {
                        marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder()
                                .symbol(tradingOn)
                                .build());
                    } else {
                        userTradingOnService.getBiAnMarketPrice(tradingOn);
                    }
                    response.setGoodsCoinSymbol(list.get(1).getGoodsCoinSymbol());
                    response.setCoinSymbol(list.get(0).getGoodsCoinSymbol());
                } catch (Exception ex) {
                    return CommonResult.error("组成交易对不可交易");
                }
            }
            // The key uses the symbol that passed the probe; a cache hit is returned as stored,
            // without the coin fields set above.
            String result = redisUtils.get(tradingOn + list.get(0).getBourseId());
            if (StringUtils.isNotEmpty(result)) {
                return CommonResult.success(JsonUtils.jsonToPojo(result, TradingOnListResponse.class));
            }
            // On a miss the precision is computed and cached by updatePrecision, and the response
            // object it filled is then mapped.
            response.setTradingOn(tradingOn);
            response.setBourseId(list.get(0).getBourseId());
            updatePrecision(response);
            return CommonResult.success(BeanMapper.map(response, TradingOnListResponse.class));
        }
        return CommonResult.success(new TradingOnListResponse());
    }

    @Override
    public List<TradingOnListResponse> getByStrategyIds(List<Long> ids) {
        LambdaQueryWrapper<StraddleTradingOn> lambda = QueryLambda.getLambda();
        // Returns every saved pair whose strategy id is in the list, in one query.
        lambda.in(StraddleTradingOn::getStraddleStrategyId,ids);
        return BeanMapper.mapList(this.list(lambda),TradingOnListResponse.class);
    }

    /**
     * 更新跨几边界 精度
     *
     * @param tradingOn
     */
    @Async
    public void updatePrecision(TradingOn tradingOn) {
        // The symbol list from GenericClient is fetched for every exchange, but only exchange id 1
        // compares against it, by exact match on the lowercase symbol.
        GenericClient client = GenericClient.create(new HuobiOptions());
        List<Symbol> symbolList = client.getSymbols();
        if (tradingOn.getBourseId() == 1) {
            symbolList.forEach(v -> {
                if (tradingOn.getTradingOn().equals(v.getSymbol())) {
                    tradingOn.setPricePrecision(v.getPricePrecision());
                    tradingOn.setAmountPrecision(v.getAmountPrecision());
                    return;
                }
            });
        } else {
            SyncRequestClient requestClient = SyncRequestClient.create();
            ExchangeInformation information = requestClient.getExchangeInformation();
            if (information != null && information.getSymbols() != null && information.getSymbols().size() > 0) {
                information.getSymbols().forEach(v -> {
                    // Other exchanges list symbols in upper case, so "ethusdt" is compared as
                    // "ETHUSDT".
                    if (tradingOn.getTradingOn().toUpperCase().equals(v.getSymbol())) {
                        // The first filter group supplies tickSize and the third supplies minQty;
                        // entries lacking the key are skipped.
                        v.getFilters().get(0).forEach(filter -> {
                            if (StringUtils.isNotEmpty(filter.get("tickSize"))) {
                                // The text before the first "1" is split at the dot, and the digit
                                // count after the dot plus one gives the price precision:
                                // "0.01000000" gives "0.0", then ["0","0"], so 1 + 1 = 2;
                                // "1.00000000" gives "" with no dot part, so 1.
                                String[] tickSize = filter.get("tickSize").split("1")[0].split("\\.");
                                tradingOn.setPricePrecision(tickSize.length > 1 ? 1 + tickSize[1].length() : 1);
                            }
                        });
                        v.getFilters().get(2).forEach(filter -> {
                            if (StringUtils.isNotEmpty(filter.get("minQty"))) {
                                // Amount precision is derived from minQty the same way:
                                // "0.00100000" gives "0.00", then ["0","00"], so 1 + 2 = 3.
                                String[] minQty = filter.get("minQty").split("1")[0].split("\\.");
                                Integer precision = 1;
                                if (minQty.length > 1) {
                                    precision += minQty[1].length();
                                }
                                tradingOn.setAmountPrecision(precision);
                                return;
                            }
                        });
                    }
                });
            }
        }
        // Written on every call, even when no symbol matched, in which case the precision fields
        // keep what the object already held.
        redisUtils.set(tradingOn.getTradingOn() + tradingOn.getBourseId(), JsonUtils.objectToJson(tradingOn));
    }
}

/*
 * Builds the ranking-list ticker snapshot in two steps. From recent market trades for one symbol
 * it collects distinct buy prices and distinct sell prices with their trade amounts, and takes the
 * first buy price as the form's price. It then adds an index price for each TradingOn row with
 * bourse id 1 that the index response covers. Everything goes into a ConstructResultForm returned
 * as a success result, and any uncaught failure returns an error result instead of throwing.
 */
package com.portal.websockets.serviceImpl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.common.result.CommonResult;
import com.core.huobiusdt.request.SwapMarketHistoryKlineRequest;
import com.core.huobiusdt.response.SwapIndexResponse;
import com.core.huobiusdt.response.SwapMarketHistoryTradeResponse;
import com.core.huobiusdt.serviceImpl.MarketAPIServiceImpl;
import com.core.pojo.TradingOn;
import com.portal.form.ConstructResultForm;
import com.portal.service.TradingOnService;
import com.portal.service.UserAssetFlowService;
import com.portal.websockets.service.IKlineService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each lookup or injection point.
 */
@Service("IKlineServiceImpl")
@Scope("prototype")
public class IKlineServiceImpl implements IKlineService {
    private static final Logger log = LoggerFactory.getLogger(IKlineServiceImpl.class);
    @Autowired
    UserAssetFlowService userAssetFlowService;
    @Autowired
    MarketAPIServiceImpl huobiAPIService;
    @Autowired
    TradingOnService tradingOnService;
    @Override
    public CommonResult getTickers(Long userId, String symbolName) {
        try{
            // Recent trades arrive as batches, each holding its own list of trades, and the two
            // loops below walk them in response order.
            SwapMarketHistoryTradeResponse swapMarketHistoryTrade = huobiAPIService.getSwapMarketHistoryTrade(symbolName,150);

            List<SwapMarketHistoryTradeResponse.DataBeanX> data = swapMarketHistoryTrade.getData();
            ConstructResultForm result = new ConstructResultForm();
            List<Object> buyList = new ArrayList<>();
            List<Object> sellList = new ArrayList<>();
            List<Object> symbolsList = new ArrayList<>();
            // 按成交方向收集买卖价格，相同价格不重复加入
            for(SwapMarketHistoryTradeResponse.DataBeanX datum:data){
                List<SwapMarketHistoryTradeResponse.DataBeanX.DataBean> trades = datum.getData();
                for(SwapMarketHistoryTradeResponse.DataBeanX.DataBean dataBean:trades) {
                    String direction = dataBean.getDirection();
                    // A buy is considered only while the list has at most four entries, so the
                    // list can reach five.
                    if (buyList.size()<=4 && direction.equals("buy")) {
                        // A later buy is added only if no stored entry has the same price as a
                        // string. For example, buys at 100, 101 and 100 give entries 100 and 101,
                        // and each stored amount comes from the first trade at that price.
                        if (buyList.size() >= 1) {
                            Map<String, Object> mp = new HashMap<>();
                            boolean flag=false;
                            ArrayList<Object> newList = new ArrayList<>();
                            String price;
                            // On every pass this loop refills mp from the current trade, so
                            // afterwards mp always holds this trade, and flag records whether any
                            // stored entry matched.
                            for(Object os:buyList){
                                Map mm = (Map) os;
                                price = mm.get("price").toString();

                                if(price.equals(dataBean.getPrice().toString())){
                                    flag=true;
                                }

                                mp.put("amount", dataBean.getQuantity());
                                mp.put("price", dataBean.getPrice());
                            }
                            if(flag==false){
                                newList.add(mp);
                            }
                            if(newList.size()>0) {
                                buyList.addAll(newList);
                            }
                        } else {
                            Map<String, Object> buyMap = new HashMap<>();
                            buyMap.put("price", dataBean.getPrice());
                            buyMap.put("amount", dataBean.getQuantity());
                            buyList.add(buyMap);
                            // Only the first buy collected sets the form's price.
                            if(buyList.size()==1){
                                result.setPrice(dataBean.getPrice().toString());
                            }

                        }
                }

                    // Sells follow the same rules as buys but set no price on the form.
                    if (sellList.size()<=4 && direction.equals("sell")) {

                        if (sellList.size() >= 1) {
                            ArrayList<Object> newList = new ArrayList<>();
                            Map<String, Object> mp = new HashMap<>();
                            boolean flag=false;
                            String price;
                            for(Object os:sellList){
                                Map mm = (Map) os;
                                price =mm.get("price").toString();

                                if(price.equals(dataBean.getPrice().toString())){
                                    flag=true;
                                }

                                mp.put("amount", dataBean.getQuantity());
                                mp.put("price", dataBean.getPrice());
                            }
                            if(flag==false){
                                newList.add(mp);
                            }
                            if(newList.size()>0) {
                                sellList.addAll(newList);
                            }

                        } else {

                            Map<String, Object> sellMap = new HashMap<>();
                            sellMap.put("price", dataBean.getPrice());
                            sellMap.put("amount", dataBean.getQuantity());
                            sellList.add(sellMap);
                        }
                    }

                    // This break leaves only the current batch; the outer loop moves on to the
                    // next batch, and the size checks still cap each list at five.
                    if(buyList.size()==4 && sellList.size()==4){
                        break;
                    }
                }
            }

            // Loads the TradingOn rows whose bourse id is 1, and each row yields one symbol entry
            // per matching index record.
            LambdaQueryWrapper<TradingOn> lambda = new QueryWrapper().lambda();
            lambda.eq(TradingOn::getBourseId,1);
            List<TradingOn> list = tradingOnService.list(lambda);
            // The index response is fetched once and matched against every row.
            SwapIndexResponse swapIndex = huobiAPIService.getSwapIndex("");
            for(TradingOn tradingOn:list){
                String goodsCoinSymbol  = tradingOn.getGoodsCoinSymbol();
                SwapMarketHistoryKlineRequest.builder()
                        .contractCode(goodsCoinSymbol + "-USDT")
                        .period("1min")
                        .size(1)
                        .build();

                // Each row has its own try, so a failure while matching one row is logged and the
                // remaining rows are still processed.
                try {
                    List<SwapIndexResponse.DataBean> indexList = swapIndex.getData();
                    for(SwapIndexResponse.DataBean dataBean:indexList){
                        // Rows match by stripping "-USDT" from the contract code: a row with coin
                        // symbol ABC matches code ABC-USDT and is labelled ABC/USDT.
                        if(goodsCoinSymbol.equals(dataBean.getContractCode().replace("-USDT",""))){
                            Map<String, Object> symbolMap = new HashMap<>();
                            symbolMap.put("symbol",  goodsCoinSymbol + "/USDT");
                            // The index price is rounded half-up to the row's amount precision, so
                            // 27123.456 with precision 2 becomes 27123.46.
                            symbolMap.put("price",  dataBean.getIndexPrice().setScale(tradingOn.getAmountPrecision(), BigDecimal.ROUND_HALF_UP));
                            symbolsList.add(symbolMap);

                        }
                    }
                }catch (Exception e2){
                    log.error(e2.toString());
                }

            }
            result.setBuyList(buyList);
            result.setSellList(sellList);
            result.setSymbolsList(symbolsList);
            return  CommonResult.success(result);
        }catch (Exception e){
            e.printStackTrace();
            return CommonResult.error("系统异常");
        }
    }
}

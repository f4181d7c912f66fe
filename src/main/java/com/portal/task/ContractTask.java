/*
 * Every five seconds, prices each enabled position strategy and asks OkContractService to place
 * its order. Two price maps keyed by symbol are built up front: one from a single SWAP ticker
 * batch from the market-data service, and one from a single symbol-price batch from
 * SyncRequestClient. All decline rows for the enabled strategies are also fetched once and grouped
 * by strategy id, so a tick makes the same number of remote calls however many strategies there
 * are. For each strategy, the decline for its buy-in count is attached and its price is read from
 * the map that matches its bourse id. Position earnings are then refreshed for its user before the
 * order call.
 */
package com.portal.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.core.bian.ubw.RequestOptions;
import com.core.bian.ubw.SyncRequestClient;
import com.core.bian.ubw.model.market.SymbolPrice;
import com.core.mapper.PositionrbtDeclineMapper;
import com.core.mapper.PositionrbtStragyMapper;
import com.core.okex.bean.market.result.Market;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.marketData.impl.MarketDataAPIServiceImpl;
import com.core.pojo.PositionrbtDecline;
import com.core.pojo.PositionrbtStragy;
import com.portal.service.OkContractService;
import com.portal.service.PositionrbtTakeService;
import com.portal.websockets.taksWebsocket.service.SendMessageService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ContractTask {

    @Resource
    private PositionrbtStragyMapper stragyMapper;

    @Resource
    private PositionrbtDeclineMapper declineMapper;

    @Autowired
    private OkContractService contractService;

    @Autowired
    private PositionrbtTakeService takeService;

    @Autowired
    private SendMessageService sendMessageService;



    @Scheduled(cron = "*/5 * * * * ?")
    public void contract() {

        List<PositionrbtStragy> stragyList = stragyMapper.getEnabled();//查询出启用后的策略
        // With no enabled strategies, no ticker requests are made at all.
        if (CollectionUtils.isEmpty(stragyList)) {
            return;
        }
        MarketDataAPIServiceImpl service = new MarketDataAPIServiceImpl(new APIConfiguration());

        JSONObject jsonObject = service.getTickers("SWAP", null);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        List<Market> marketList = JSONArray.parseArray(jsonArray.toJSONString(), Market.class);
        // Collectors.toMap throws IllegalStateException if two tickers share an instId, and the
        // same holds for the symbol map below.
        Map<String, BigDecimal> marketMap = marketList.stream().collect(Collectors.toMap(Market::getInstId, Market::getLast));


        RequestOptions options = new RequestOptions();
        SyncRequestClient syncRequestClient = SyncRequestClient.create("", "", options);
        List<SymbolPrice> bianTickes = syncRequestClient.getSymbolPriceTicker("");
        Map<String, BigDecimal> bianPriceMap = bianTickes.stream().collect(Collectors.toMap(SymbolPrice::getSymbol, SymbolPrice::getPrice));


        List<Long> ids = stragyList.stream().map(PositionrbtStragy::getId).collect(Collectors.toList());
        // Each group keeps the order in which getByStragyIds returns the rows, and the buy-in
        // index below relies on that order.
        Map<Long, List<PositionrbtDecline>> declineMap = declineMapper.getByStragyIds(ids).stream().collect(Collectors.groupingBy(PositionrbtDecline::getStragyId));
        stragyList.forEach(stragy -> {
            // One per strategy, so a strategy of another bourse never gets the price of the one
            // before it.
            AtomicReference<BigDecimal> close = new AtomicReference<>(BigDecimal.ZERO);
            List<PositionrbtDecline> declineList = declineMap.get(stragy.getId());
            // A strategy with no decline rows is skipped entirely: no price lookup, no earnings
            // update and no order.
            if (!CollectionUtils.isEmpty(declineList)) {
                PositionrbtDecline decline;
                // The index is the buy-in count, clamped to the last row: with four rows, count 2
                // picks index 2 and count 7 picks index 3.
                if (stragy.getBuyInNum() >= declineList.size()) {
                    decline = declineList.get(declineList.size() - 1);
                } else {
                    decline = declineList.get(stragy.getBuyInNum());
                }
                stragy.setDecline(decline);
                if (stragy.getBourseId() == 3) {
                    close.set(marketMap.get(stragy.getSymbol()));
                } else if (stragy.getBourseId() == 2) {
                    // The SWAP instrument id becomes the other map's symbol form: "BTC-USDT-SWAP"
                    // splits to "BTC" and is looked up as "BTCUSDT". A symbol missing from the
                    // chosen map sets close to null, and a bourse id other than 2 or 3 leaves it
                    // at zero.
                    String[] bianTicStr = stragy.getSymbol().split("-USDT-SWAP");
                    close.set(bianPriceMap.get(bianTicStr[0] + "USDT"));
                }

                //更新持仓收益
                try {
                    // A failure here is only printed, so placeOrder below still runs for this
                    // strategy.
                    sendMessageService.updatePositionrbtByUserIdNew(stragy.getUserId(), stragy.getBourseId());
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("更新持仓报错");
                }
                contractService.placeOrder(stragy, close.get());
            }
        });

    }
}

// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.serviceImpl;

import com.core.huobiusdt.response.SwapAvailableLevelRateResponse;
import com.core.huobiusdt.response.SwapCrossAvailableLevelRateResponse;
import com.core.huobiusdt.response.SwapCrossPositionInfoResponse;
import com.core.huobiusdt.response.SwapIndexResponse;
import com.core.huobiusdt.response.SwapMarketHistoryTradeResponse;
import com.core.huobiusdt.response.SwapPositionInfoResponse;
import com.core.huobiusdt.service.MarketAPIService;
import com.core.sim.SimExchange;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Service;

/** Swap positions, lever rates, index prices and recent trades of the in-memory exchange (see HuobiSwapTradeAPIServiceImpl). */
@Service
public class MarketAPIServiceImpl implements MarketAPIService {

    @Override
    public SwapPositionInfoResponse getSwapPositionInfo(String contractCode, String apiKey, String secretKey) {
        SwapPositionInfoResponse response = new SwapPositionInfoResponse();
        response.setData(positions(contractCode, "isolated", apiKey, secretKey, SwapPositionInfoResponse.DataBean.class));
        return response;
    }

    @Override
    public SwapCrossPositionInfoResponse getSwapCrossPositionInfo(String contractCode, String apiKey, String secretKey) {
        SwapCrossPositionInfoResponse response = new SwapCrossPositionInfoResponse();
        response.setData(positions(contractCode, "cross", apiKey, secretKey, SwapCrossPositionInfoResponse.DataBean.class));
        return response;
    }

    @Override
    public SwapAvailableLevelRateResponse getSwapAvailableLevelRate(String contractCode, String apiKey, String secretKey) {
        SwapAvailableLevelRateResponse.DataBean data = new SwapAvailableLevelRateResponse.DataBean();
        data.setAvailableLevelRate(levelRates(contractCode, apiKey, secretKey));
        SwapAvailableLevelRateResponse response = new SwapAvailableLevelRateResponse();
        response.setData(Collections.singletonList(data));
        return response;
    }

    @Override
    public SwapCrossAvailableLevelRateResponse getSwapCrossAvailableLevelRate(String contractCode, String apiKey, String secretKey) {
        SwapCrossAvailableLevelRateResponse.DataBean data = new SwapCrossAvailableLevelRateResponse.DataBean();
        data.setAvailableLevelRate(levelRates(contractCode, apiKey, secretKey));
        SwapCrossAvailableLevelRateResponse response = new SwapCrossAvailableLevelRateResponse();
        response.setData(Collections.singletonList(data));
        return response;
    }

    /** The index price of one contract, or of every USDT contract when the code is empty. */
    @Override
    public SwapIndexResponse getSwapIndex(String contractCode) {
        return HuobiSwapTradeAPIServiceImpl.run(1017, 1047, () -> {
            List<String> symbols = contractCode == null || contractCode.isEmpty() ? SimExchange.symbols("usdt")
                    : Collections.singletonList(SimExchange.symbol(contractCode));
            List<SwapIndexResponse.DataBean> data = new ArrayList<>();
            for (String symbol : symbols) {
                SwapIndexResponse.DataBean index = new SwapIndexResponse.DataBean();
                index.setIndexPrice(SimExchange.price(symbol));
                index.setContractCode(HuobiSwapTradeAPIServiceImpl.code(symbol));
                data.add(index);
            }
            SwapIndexResponse response = new SwapIndexResponse();
            response.setData(data);
            return response;
        });
    }

    /**
     * Recent trades, newest first, one per second of the prices served: the last price of that
     * second, the number of prices served as quantity, "buy" after a rise and "sell" after a fall.
     */
    @Override
    public SwapMarketHistoryTradeResponse getSwapMarketHistoryTrade(String contractCode, int size) {
        return HuobiSwapTradeAPIServiceImpl.run(1017, 1047, () -> {
            List<SwapMarketHistoryTradeResponse.DataBeanX> data = new ArrayList<>();
            String direction = "buy";
            BigDecimal last = null;
            // Each entry here is one second of simulated prices, with that second's closing price
            // and the count of prices as quantity, whereas Huobi's history-trade endpoint returns
            // individual executed trades.
            for (BigDecimal[] candle : SimExchange.candles(contractCode, 1, size)) {
                if (last != null && candle[4].compareTo(last) != 0) {
                    direction = candle[4].compareTo(last) > 0 ? "buy" : "sell";
                }
                last = candle[4];
                SwapMarketHistoryTradeResponse.DataBeanX.DataBean trade = new SwapMarketHistoryTradeResponse.DataBeanX.DataBean();
                trade.setDirection(direction);
                trade.setPrice(candle[4]);
                trade.setQuantity(candle[5]);
                SwapMarketHistoryTradeResponse.DataBeanX second = new SwapMarketHistoryTradeResponse.DataBeanX();
                second.setData(Collections.singletonList(trade));
                data.add(0, second);
            }
            SwapMarketHistoryTradeResponse response = new SwapMarketHistoryTradeResponse();
            response.setData(data);
            return response;
        });
    }

    /** The key's long and short positions on the contract opened in the margin mode, with the contracts not yet held by close orders. */
    private <T> List<T> positions(String contractCode, String mode, String apiKey, String secretKey, Class<T> type) {
        return HuobiSwapTradeAPIServiceImpl.run(1017, 1047, () -> {
            HuobiSwapTradeAPIServiceImpl.key(apiKey, secretKey);
            String symbol = SimExchange.symbol(contractCode);
            SimExchange.price(symbol);
            List<T> data = new ArrayList<>();
            for (String side : new String[]{"long", "short"}) {
                if (mode.equals(HuobiSwapTradeAPIServiceImpl.MODES.get(apiKey + "/" + symbol + "/" + side))
                        && SimExchange.position(apiKey, symbol, side).quantity.signum() > 0) {
                    Map<String, Object> position = new LinkedHashMap<>();
                    position.put("direction", "long".equals(side) ? "buy" : "sell");
                    position.put("leverRate", SimExchange.leverage(apiKey, symbol));
                    position.put("available", HuobiSwapTradeAPIServiceImpl.available(apiKey, symbol, side));
                    data.add(HuobiSwapTradeAPIServiceImpl.MAPPER.convertValue(position, type));
                }
            }
            return data;
        });
    }

    /** The lever rates of the setting lever-rates of the exchange file, comma-separated. */
    private String levelRates(String contractCode, String apiKey, String secretKey) {
        return HuobiSwapTradeAPIServiceImpl.run(1017, 1047, () -> {
            HuobiSwapTradeAPIServiceImpl.key(apiKey, secretKey);
            SimExchange.price(contractCode);
            // The rates come from a simulator setting with a fixed default list, the same for
            // every key and contract, whereas Huobi reports the lever rates available to the
            // account for that contract.
            return SimExchange.setting("lever-rates", "1,2,3,5,10,20,50,75,100,125");
        });
    }
}

// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.service;

import com.core.huobiusdt.response.SwapAvailableLevelRateResponse;
import com.core.huobiusdt.response.SwapCrossAvailableLevelRateResponse;
import com.core.huobiusdt.response.SwapCrossPositionInfoResponse;
import com.core.huobiusdt.response.SwapIndexResponse;
import com.core.huobiusdt.response.SwapMarketHistoryTradeResponse;
import com.core.huobiusdt.response.SwapPositionInfoResponse;

public interface MarketAPIService {

    SwapPositionInfoResponse getSwapPositionInfo(String contractCode, String apiKey, String secretKey);

    SwapCrossPositionInfoResponse getSwapCrossPositionInfo(String contractCode, String apiKey, String secretKey);

    SwapAvailableLevelRateResponse getSwapAvailableLevelRate(String contractCode, String apiKey, String secretKey);

    SwapCrossAvailableLevelRateResponse getSwapCrossAvailableLevelRate(String contractCode, String apiKey, String secretKey);

    SwapIndexResponse getSwapIndex(String contractCode);

    SwapMarketHistoryTradeResponse getSwapMarketHistoryTrade(String contractCode, int size);
}

// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.service;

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
import com.core.huobiusdt.response.SwapContractInfoResponse;
import com.core.huobiusdt.response.SwapCrossLightningClosePositionResponse;
import com.core.huobiusdt.response.SwapCrossOrderInfoResponse;
import com.core.huobiusdt.response.SwapCrossOrderResponse;
import com.core.huobiusdt.response.SwapCrossTriggerOpenordersResponse;
import com.core.huobiusdt.response.SwapCrossTriggerOrderResponse;
import com.core.huobiusdt.response.SwapFeeResponse;
import com.core.huobiusdt.response.SwapFundingRateResponse;
import com.core.huobiusdt.response.SwapLightningClosePositionResponse;
import com.core.huobiusdt.response.SwapOrderInfoResponse;
import com.core.huobiusdt.response.SwapOrderResponse;
import com.core.huobiusdt.response.SwapTpslOpenordersResponse;
import com.core.huobiusdt.response.SwapTriggerOpenordersResponse;
import com.core.huobiusdt.response.SwapTriggerOrderResponse;

/** Failures throw an exception whose message is the exchange's JSON error body, with an integer err_code. */
public interface TradeAPIService {

    void getSwapSwitchLeverRate(String contractCode, Integer leverRate, String apiKey, String secretKey);

    void getSwapCrossSwitchLeverRate(String contractCode, Integer leverRate, String apiKey, String secretKey);

    SwapOrderResponse swapOrderRequest(SwapOrderRequest request, String apiKey, String secretKey);

    SwapCrossOrderResponse swapCrossOrderRequest(SwapCrossOrderRequest request, String apiKey, String secretKey);

    SwapTriggerOrderResponse swapTriggerOrderResponse(SwapTriggerOrderRequest request, String apiKey, String secretKey);

    SwapCrossTriggerOrderResponse swapCrossTriggerOrderResponse(SwapCrossTriggerOrderRequest request, String apiKey, String secretKey);

    SwapOrderInfoResponse swapOrderInfoRequest(SwapOrderInfoRequest request, String apiKey, String secretKey);

    SwapCrossOrderInfoResponse swapCrossOrderInfoRequest(SwapCrossOrderInfoRequest request, String apiKey, String secretKey);

    SwapTriggerOpenordersResponse swapTriggerOpenordersResponse(SwapTriggerOpenordersRequest request, String apiKey, String secretKey);

    SwapCrossTriggerOpenordersResponse swapCrossTriggerOpenordersResponse(SwapCrossTriggerOpenordersRequest request, String apiKey, String secretKey);

    SwapTpslOpenordersResponse swapTpslOpenordersResponse(SwapTpslOpenordersRequest request, String apiKey, String secretKey);

    SwapTpslOpenordersResponse swapCrossTpslOpenordersResponse(SwapTpslOpenordersRequest request, String apiKey, String secretKey);

    void swapTpslOrderResponse(SwapTpslOrderRequest request, String apiKey, String secretKey);

    void swapCrossTpslOrderResponse(SwapTpslOrderRequest request, String apiKey, String secretKey);

    SwapLightningClosePositionResponse swapLightningClosePositionRequest(SwapLightningClosePositionRequest request, String apiKey, String secretKey);

    SwapCrossLightningClosePositionResponse swapCrossLightningClosePositionRequest(SwapCrossLightningClosePositionRequest request, String apiKey, String secretKey);

    void swapCancelRequest(SwapCancelRequest request, String apiKey, String secretKey);

    void swapCrossCancelRequest(SwapCrossCancelRequest request, String apiKey, String secretKey);

    void swapTriggerCancelResponse(SwapTriggerCancelRequest request, String apiKey, String secretKey);

    void swapCrossTriggerCancelResponse(SwapCrossTriggerCancelRequest request, String apiKey, String secretKey);

    void swapTpslCancelResponse(SwapTpslCancelRequest request, String apiKey, String secretKey);

    void swapCrossTpslCancelResponse(SwapTpslCancelRequest request, String apiKey, String secretKey);

    SwapFeeResponse getSwapFeeResponse(String contractCode, String apiKey, String secretKey);

    SwapFundingRateResponse getSwapFundingRate(String contractCode);

    SwapContractInfoResponse getSwapContractInfo(String contractCode, String supportMarginMode);
}

// Stand-in for the Huobi USDT swap client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobiusdt.serviceImpl;

import com.alibaba.fastjson.JSON;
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
import com.core.huobiusdt.service.TradeAPIService;
import com.core.sim.SimExchange;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import org.springframework.stereotype.Service;

/**
 * USDT swaps on the in-memory exchange. Volumes are in contracts of {@code contract.<symbol>} coins
 * (setting of the exchange file, default 0.001). Beside the exchange's orders and positions this
 * keeps what only the swap exchange knows: the margin mode, price type and volume of each order,
 * the margin mode of each position, and the plan and take-profit/stop-loss orders, which are placed
 * on the exchange when a later swap call sees the price reach their trigger price.
 */
@Service
public class HuobiSwapTradeAPIServiceImpl implements TradeAPIService {

    static class Meta {
        String mode;
        String priceType;
        Integer lever;
        BigDecimal volume;
        int tpsl;
    }

    static class Trigger {
        long id;
        String key;
        String symbol;
        String mode;
        boolean tpsl;
        String direction;
        boolean close;
        String triggerType;
        BigDecimal triggerPrice;
        BigDecimal orderPrice;
        BigDecimal volume;
        Integer lever;
        String state = "new";
    }

    static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final Map<Long, Meta> ORDERS = new HashMap<>();
    private static final List<Trigger> TRIGGERS = new ArrayList<>();
    /** key/symbol/side of a position → the margin mode it was opened in. */
    static final Map<String, String> MODES = new HashMap<>();

    @Override
    public void getSwapSwitchLeverRate(String contractCode, Integer leverRate, String apiKey, String secretKey) {
        switchLever(contractCode, leverRate, apiKey, secretKey);
    }

    @Override
    public void getSwapCrossSwitchLeverRate(String contractCode, Integer leverRate, String apiKey, String secretKey) {
        switchLever(contractCode, leverRate, apiKey, secretKey);
    }

    @Override
    public SwapOrderResponse swapOrderRequest(SwapOrderRequest request, String apiKey, String secretKey) {
        SwapOrderResponse response = new SwapOrderResponse();
        response.setData(new SwapOrderResponse.DataBean());
        response.getData().setOrderId(order(request, "isolated", apiKey, secretKey));
        return response;
    }

    @Override
    public SwapCrossOrderResponse swapCrossOrderRequest(SwapCrossOrderRequest request, String apiKey, String secretKey) {
        SwapCrossOrderResponse response = new SwapCrossOrderResponse();
        response.setData(new SwapCrossOrderResponse.DataBean());
        response.getData().setOrderId(order(MAPPER.convertValue(request, SwapOrderRequest.class), "cross", apiKey, secretKey));
        return response;
    }

    @Override
    public SwapTriggerOrderResponse swapTriggerOrderResponse(SwapTriggerOrderRequest request, String apiKey, String secretKey) {
        SwapTriggerOrderResponse.DataBean data = new SwapTriggerOrderResponse.DataBean();
        data.setOrderId(plan(request, "isolated", apiKey, secretKey));
        SwapTriggerOrderResponse response = new SwapTriggerOrderResponse();
        response.setData(Collections.singletonList(data));
        return response;
    }

    @Override
    public SwapCrossTriggerOrderResponse swapCrossTriggerOrderResponse(SwapCrossTriggerOrderRequest request, String apiKey, String secretKey) {
        SwapCrossTriggerOrderResponse.DataBean data = new SwapCrossTriggerOrderResponse.DataBean();
        data.setOrderId(plan(MAPPER.convertValue(request, SwapTriggerOrderRequest.class), "cross", apiKey, secretKey));
        SwapCrossTriggerOrderResponse response = new SwapCrossTriggerOrderResponse();
        response.setData(Collections.singletonList(data));
        return response;
    }

    @Override
    public SwapOrderInfoResponse swapOrderInfoRequest(SwapOrderInfoRequest request, String apiKey, String secretKey) {
        SwapOrderInfoResponse response = new SwapOrderInfoResponse();
        response.setData(Collections.singletonList(MAPPER.convertValue(info(request.getContractCode(), request.getOrderId(), "isolated", apiKey, secretKey),
                SwapOrderInfoResponse.DataBean.class)));
        response.setStatus("ok");
        return response;
    }

    @Override
    public SwapCrossOrderInfoResponse swapCrossOrderInfoRequest(SwapCrossOrderInfoRequest request, String apiKey, String secretKey) {
        SwapCrossOrderInfoResponse response = new SwapCrossOrderInfoResponse();
        response.setData(Collections.singletonList(MAPPER.convertValue(info(request.getContractCode(), request.getOrderId(), "cross", apiKey, secretKey),
                SwapCrossOrderInfoResponse.DataBean.class)));
        response.setStatus("ok");
        return response;
    }

    @Override
    public SwapTriggerOpenordersResponse swapTriggerOpenordersResponse(SwapTriggerOpenordersRequest request, String apiKey, String secretKey) {
        SwapTriggerOpenordersResponse response = new SwapTriggerOpenordersResponse();
        response.setData(openTriggers(request.getContractCode(), "isolated", false, request.getPageIndex(), request.getPageSize(), apiKey, secretKey,
                SwapTriggerOpenordersResponse.DataBean.class));
        response.setStatus("ok");
        return response;
    }

    @Override
    public SwapCrossTriggerOpenordersResponse swapCrossTriggerOpenordersResponse(SwapCrossTriggerOpenordersRequest request, String apiKey, String secretKey) {
        SwapCrossTriggerOpenordersResponse response = new SwapCrossTriggerOpenordersResponse();
        response.setData(openTriggers(request.getContractCode(), "cross", false, request.getPageIndex(), request.getPageSize(), apiKey, secretKey,
                SwapCrossTriggerOpenordersResponse.DataBean.class));
        response.setStatus("ok");
        return response;
    }

    @Override
    public SwapTpslOpenordersResponse swapTpslOpenordersResponse(SwapTpslOpenordersRequest request, String apiKey, String secretKey) {
        SwapTpslOpenordersResponse response = new SwapTpslOpenordersResponse();
        response.setData(openTriggers(request.getContractCode(), "isolated", true, request.getPageIndex(), request.getPageSize(), apiKey, secretKey,
                SwapTpslOpenordersResponse.DataBean.class));
        return response;
    }

    @Override
    public SwapTpslOpenordersResponse swapCrossTpslOpenordersResponse(SwapTpslOpenordersRequest request, String apiKey, String secretKey) {
        SwapTpslOpenordersResponse response = new SwapTpslOpenordersResponse();
        response.setData(openTriggers(request.getContractCode(), "cross", true, request.getPageIndex(), request.getPageSize(), apiKey, secretKey,
                SwapTpslOpenordersResponse.DataBean.class));
        return response;
    }

    @Override
    public void swapTpslOrderResponse(SwapTpslOrderRequest request, String apiKey, String secretKey) {
        tpsl(request, "isolated", apiKey, secretKey);
    }

    @Override
    public void swapCrossTpslOrderResponse(SwapTpslOrderRequest request, String apiKey, String secretKey) {
        tpsl(request, "cross", apiKey, secretKey);
    }

    @Override
    public SwapLightningClosePositionResponse swapLightningClosePositionRequest(SwapLightningClosePositionRequest request, String apiKey, String secretKey) {
        SwapLightningClosePositionResponse response = new SwapLightningClosePositionResponse();
        response.setData(new SwapLightningClosePositionResponse.DataBean());
        response.getData().setOrderId(lightning(request.getContractCode(), request.getDirection(), request.getVolume(), "isolated", apiKey, secretKey));
        return response;
    }

    @Override
    public SwapCrossLightningClosePositionResponse swapCrossLightningClosePositionRequest(SwapCrossLightningClosePositionRequest request, String apiKey, String secretKey) {
        SwapCrossLightningClosePositionResponse response = new SwapCrossLightningClosePositionResponse();
        response.setData(new SwapCrossLightningClosePositionResponse.DataBean());
        response.getData().setOrderId(lightning(request.getContractCode(), request.getDirection(), request.getVolume(), "cross", apiKey, secretKey));
        return response;
    }

    @Override
    public void swapCancelRequest(SwapCancelRequest request, String apiKey, String secretKey) {
        cancel(request.getContractCode(), request.getOrderId(), "isolated", apiKey, secretKey);
    }

    @Override
    public void swapCrossCancelRequest(SwapCrossCancelRequest request, String apiKey, String secretKey) {
        cancel(request.getContractCode(), request.getOrderId(), "cross", apiKey, secretKey);
    }

    @Override
    public void swapTriggerCancelResponse(SwapTriggerCancelRequest request, String apiKey, String secretKey) {
        cancelTrigger(request.getContractCode(), request.getOrderId(), "isolated", false, apiKey, secretKey);
    }

    @Override
    public void swapCrossTriggerCancelResponse(SwapCrossTriggerCancelRequest request, String apiKey, String secretKey) {
        cancelTrigger(request.getContractCode(), request.getOrderId(), "cross", false, apiKey, secretKey);
    }

    @Override
    public void swapTpslCancelResponse(SwapTpslCancelRequest request, String apiKey, String secretKey) {
        cancelTrigger(request.getContractCode(), request.getOrderId(), "isolated", true, apiKey, secretKey);
    }

    @Override
    public void swapCrossTpslCancelResponse(SwapTpslCancelRequest request, String apiKey, String secretKey) {
        cancelTrigger(request.getContractCode(), request.getOrderId(), "cross", true, apiKey, secretKey);
    }

    @Override
    public SwapFeeResponse getSwapFeeResponse(String contractCode, String apiKey, String secretKey) {
        return run(1017, 1047, () -> {
            key(apiKey, secretKey);
            SimExchange.price(contractCode);
            // One fee rate fills all four fields here. On Huobi the maker and taker fees are
            // reported separately and can differ.
            String fee = SimExchange.feeRate().toPlainString();
            SwapFeeResponse.DataBean data = new SwapFeeResponse.DataBean();
            data.setOpenMakerFee(fee);
            data.setOpenTakerFee(fee);
            data.setCloseMakerFee(fee);
            data.setCloseTakerFee(fee);
            SwapFeeResponse response = new SwapFeeResponse();
            response.setData(Collections.singletonList(data));
            return response;
        });
    }

    /** The rate of the setting funding-rate.&lt;symbol&gt; of the exchange file, default 0.0001. */
    @Override
    public SwapFundingRateResponse getSwapFundingRate(String contractCode) {
        return run(1017, 1047, () -> {
            SimExchange.price(contractCode);
            SwapFundingRateResponse.DataBean data = new SwapFundingRateResponse.DataBean();
            // The funding rate here is a fixed setting. On Huobi it changes from one funding
            // period to the next.
            data.setFundingRate(SimExchange.setting("funding-rate." + SimExchange.symbol(contractCode), "0.0001"));
            SwapFundingRateResponse response = new SwapFundingRateResponse();
            response.setData(Collections.singletonList(data));
            return response;
        });
    }

    @Override
    public SwapContractInfoResponse getSwapContractInfo(String contractCode, String supportMarginMode) {
        // The supportMarginMode argument is ignored here, and the one entry returned describes
        // only the given contract. On Huobi the margin mode filters which contracts are listed.
        return run(1017, 1047, () -> {
            SimExchange.price(contractCode);
            SwapContractInfoResponse.DataBean data = new SwapContractInfoResponse.DataBean();
            data.setContractSize(size(contractCode));
            SwapContractInfoResponse response = new SwapContractInfoResponse();
            response.setData(Collections.singletonList(data));
            return response;
        });
    }

    /** Refused with err_code 1045 while the key has open orders on the contract. */
    private void switchLever(String contractCode, Integer leverRate, String apiKey, String secretKey) {
        run(1017, 1047, () -> {
            key(apiKey, secretKey);
            SimExchange.price(contractCode);
            for (SimExchange.Order o : SimExchange.orders(apiKey, contractCode, true)) {
                if (ORDERS.containsKey(o.id)) {
                    throw error(1045, "open orders on " + contractCode + " keep the lever rate");
                }
            }
            if (leverRate == null) {
                throw error(400, "lever_rate is missing");
            }
            SimExchange.setLeverage(apiKey, contractCode, leverRate);
            return null;
        });
    }

    /** Places a limit or post_only order, with the take-profit and stop-loss orders given for an open (a trigger price of 0 gives none). */
    private Long order(SwapOrderRequest r, String mode, String apiKey, String secretKey) {
        boolean close = r.getOffset() == OffsetEnum.CLOSE;
        return run(1017, close ? 1048 : 1047, () -> {
            key(apiKey, secretKey);
            BigDecimal price = SimExchange.price(r.getContractCode());
            String direction = r.getDirection() == DirectionEnum.BUY ? "buy" : "sell";
            String priceType = r.getOrderPriceType() == null ? "limit" : r.getOrderPriceType();
            // Every price type needs a price here and is placed as a limit order at that price. On
            // Huobi the opponent and optimal price types take no price and fill against the book.
            if (r.getPrice() == null || ("post_only".equals(priceType) && ("buy".equals(direction) ? price.compareTo(r.getPrice()) <= 0 : price.compareTo(r.getPrice()) >= 0))) {
                throw error(1069, "price " + r.getPrice() + " is not acceptable for a " + priceType + " " + direction + " at " + price.toPlainString());
            }
            SimExchange.Order o = place(apiKey, r.getContractCode(), mode, direction, close, r.getPrice(), BigDecimal.valueOf(r.getVolume()), r.getLeverRate(), priceType);
            // The take-profit and stop-loss orders begin watching the price as soon as the opening
            // order is placed. On Huobi they take effect only once the opening order has filled.
            if (!close && addTpsl(apiKey, r.getContractCode(), mode, "buy".equals(direction) ? "sell" : "buy", BigDecimal.valueOf(r.getVolume()),
                    r.getTpTriggerPrice(), r.getTpOrderPrice(), r.getSlTriggerPrice(), r.getSlOrderPrice())) {
                ORDERS.get(o.id).tpsl = 1;
            }
            return o.id;
        });
    }

    /** A plan order: placed as a limit order at orderPrice (at market without one) once the price is at or over ("ge") or under ("le") triggerPrice. */
    private Long plan(SwapTriggerOrderRequest r, String mode, String apiKey, String secretKey) {
        return run(1017, 1047, () -> {
            key(apiKey, secretKey);
            SimExchange.price(r.getContractCode());
            if (r.getTriggerPrice() == null || r.getVolume() == null || r.getDirection() == null) {
                throw error(1085, "a plan order needs a trigger price, a volume and a direction");
            }
            Trigger t = new Trigger();
            t.direction = r.getDirection() == DirectionEnum.BUY ? "buy" : "sell";
            t.close = r.getOffset() == OffsetEnum.CLOSE;
            t.triggerType = r.getTriggerType();
            t.triggerPrice = r.getTriggerPrice();
            t.orderPrice = r.getOrderPrice();
            t.volume = r.getVolume();
            t.lever = r.getLeverRate();
            return addTrigger(t, apiKey, r.getContractCode(), mode, false);
        });
    }

    /** Take-profit and stop-loss orders on an open position; direction is the closing side ("sell" closes a long). */
    private void tpsl(SwapTpslOrderRequest r, String mode, String apiKey, String secretKey) {
        run(1017, 1048, () -> {
            key(apiKey, secretKey);
            SimExchange.price(r.getContractCode());
            String side = "sell".equals(r.getDirection()) ? "long" : "short";
            if (!mode.equals(MODES.get(apiKey + "/" + SimExchange.symbol(r.getContractCode()) + "/" + side))
                    || available(apiKey, r.getContractCode(), side).compareTo(r.getVolume()) < 0) {
                throw error(1048, "no " + mode + " " + side + " position of " + r.getVolume() + " contracts to close on " + r.getContractCode());
            }
            addTpsl(apiKey, r.getContractCode(), mode, r.getDirection(), r.getVolume(), r.getTpTriggerPrice(), r.getTpOrderPrice(), r.getSlTriggerPrice(), r.getSlOrderPrice());
            return null;
        });
    }

    /** Closes at market now; the order's price type is "lightning". */
    private Long lightning(String contractCode, String direction, Integer volume, String mode, String apiKey, String secretKey) {
        return run(1017, 1048, () -> {
            key(apiKey, secretKey);
            return place(apiKey, contractCode, mode, direction, true, null, BigDecimal.valueOf(volume), null, "lightning").id;
        });
    }

    /** The order's detail; status 3 while it rests, 6 once filled, 7 once cancelled. */
    private Map<String, Object> info(String contractCode, String orderId, String mode, String apiKey, String secretKey) {
        return run(1017, 1047, () -> {
            key(apiKey, secretKey);
            SimExchange.Order o = find(apiKey, contractCode, orderId, mode, 1017);
            Meta m = ORDERS.get(o.id);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("contractCode", code(o.symbol));
            d.put("orderIdStr", String.valueOf(o.id));
            d.put("volume", m.volume);
            d.put("direction", o.buy ? "buy" : "sell");
            d.put("offset", o.close ? "close" : "open");
            d.put("leverRate", m.lever);
            d.put("orderPriceType", m.priceType);
            d.put("price", o.price != null ? o.price : o.fillPrice);
            d.put("tradeVolume", "filled".equals(o.state) ? m.volume : BigDecimal.ZERO);
            d.put("tradeTurnover", o.filledQuote);
            d.put("fee", o.fee);
            d.put("tradeAvgPrice", o.fillPrice);
            d.put("marginFrozen", "new".equals(o.state) && !o.close
                    ? o.quantity.multiply(o.price).divide(BigDecimal.valueOf(m.lever), 8, RoundingMode.HALF_UP) : BigDecimal.ZERO);
            d.put("profit", o.profit);
            d.put("realProfit", o.profit);
            // Only statuses 3, 6 and 7 occur here, and trade volume is either the whole volume or
            // zero. The Huobi API also reports partly filled orders, with status 4 or 5 and the
            // partial volume.
            d.put("status", "new".equals(o.state) ? 3 : "filled".equals(o.state) ? 6 : 7);
            d.put("marginMode", m.mode);
            d.put("isTpsl", m.tpsl);
            return d;
        });
    }

    /** Untriggered plan (or take-profit/stop-loss) orders, newest first, in one entry; no entry when there are none. */
    private <T> List<T> openTriggers(String contractCode, String mode, boolean tpsl, Integer pageIndex, Integer pageSize, String apiKey, String secretKey, Class<T> type) {
        return run(1017, 1047, () -> {
            key(apiKey, secretKey);
            String symbol = SimExchange.symbol(contractCode);
            SimExchange.price(symbol);
            List<Map<String, Object>> orders = new ArrayList<>();
            for (Trigger t : TRIGGERS) {
                if ("new".equals(t.state) && t.key.equals(apiKey) && t.symbol.equals(symbol) && t.mode.equals(mode) && t.tpsl == tpsl) {
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("orderId", t.id);
                    d.put("contractCode", code(symbol));
                    d.put("volume", t.volume);
                    d.put("direction", t.direction);
                    d.put("offset", t.close ? "close" : "open");
                    d.put("leverRate", t.lever);
                    d.put("orderPriceType", t.orderPrice != null ? "limit" : "opponent");
                    d.put("orderPrice", t.orderPrice);
                    d.put("triggerType", t.triggerType);
                    d.put("triggerPrice", t.triggerPrice);
                    d.put("status", 3);
                    d.put("marginMode", t.mode);
                    orders.add(d);
                }
            }
            // Page index and page size have no defaults here, so both must be given. Huobi uses
            // page 1 with 20 entries when they are left out.
            int from = Math.min(orders.size(), (pageIndex - 1) * pageSize);
            orders = orders.subList(from, Math.min(orders.size(), from + pageSize));
            List<T> data = new ArrayList<>();
            if (!orders.isEmpty()) {
                data.add(MAPPER.convertValue(Collections.singletonMap("orders", orders), type));
            }
            return data;
        });
    }

    private void cancel(String contractCode, String orderId, String mode, String apiKey, String secretKey) {
        run(1061, 1047, () -> {
            key(apiKey, secretKey);
            if (!"new".equals(find(apiKey, contractCode, orderId, mode, 1061).state)) {
                throw error(1071, "order " + orderId + " has already ended");
            }
            SimExchange.cancel(apiKey, orderId, null);
            return null;
        });
    }

    private void cancelTrigger(String contractCode, String orderId, String mode, boolean tpsl, String apiKey, String secretKey) {
        run(1061, 1047, () -> {
            key(apiKey, secretKey);
            for (Trigger t : TRIGGERS) {
                if (String.valueOf(t.id).equals(orderId) && "new".equals(t.state) && t.key.equals(apiKey) && t.symbol.equals(SimExchange.symbol(contractCode))
                        && t.mode.equals(mode) && t.tpsl == tpsl) {
                    t.state = "canceled";
                    return null;
                }
            }
            throw error(1061, "no open order " + orderId + " on " + contractCode);
        });
    }

    /** Adds the take-profit and the stop-loss order whose trigger price is given and positive; true when it added one. */
    private static boolean addTpsl(String key, String contractCode, String mode, String direction, BigDecimal volume,
                                   BigDecimal tpTrigger, BigDecimal tpPrice, BigDecimal slTrigger, BigDecimal slPrice) {
        boolean closesLong = "sell".equals(direction);
        boolean added = false;
        BigDecimal[][] legs = {{tpTrigger, tpPrice}, {slTrigger, slPrice}};
        for (int i = 0; i < 2; i++) {
            if (legs[i][0] != null && legs[i][0].signum() > 0) {
                added = true;
                Trigger t = new Trigger();
                t.direction = direction;
                t.close = true;
                t.triggerType = closesLong == (i == 0) ? "ge" : "le";
                t.triggerPrice = legs[i][0];
                t.orderPrice = legs[i][1];
                t.volume = volume;
                addTrigger(t, key, contractCode, mode, true);
            }
        }
        return added;
    }

    private static long addTrigger(Trigger t, String key, String contractCode, String mode, boolean tpsl) {
        t.id = IDS.incrementAndGet();
        t.key = key;
        t.symbol = SimExchange.symbol(contractCode);
        t.mode = mode;
        t.tpsl = tpsl;
        TRIGGERS.add(0, t);
        return t.id;
    }

    /** Places the plan and take-profit/stop-loss orders whose trigger price the current price has reached. */
    private static void fire() {
        for (Trigger t : TRIGGERS) {
            if ("new".equals(t.state)) {
                int side = SimExchange.price(t.symbol).compareTo(t.triggerPrice);
                if ("ge".equals(t.triggerType) ? side >= 0 : side <= 0) {
                    try {
                        place(t.key, t.symbol, t.mode, t.direction, t.close, t.orderPrice, t.volume, t.lever, t.orderPrice != null ? "limit" : "opponent");
                        t.state = "triggered";
                    } catch (RuntimeException e) {
                        t.state = "failed";
                    }
                }
            }
        }
    }

    /** Places a swap order (at market when price is null) and keeps what the swap exchange knows of it. */
    private static SimExchange.Order place(String key, String contractCode, String mode, String direction, boolean close, BigDecimal price,
                                           BigDecimal volume, Integer lever, String priceType) {
        String symbol = SimExchange.symbol(contractCode);
        String side = "buy".equals(direction) != close ? "long" : "short";
        String position = key + "/" + symbol + "/" + side;
        if (close && !mode.equals(MODES.get(position))) {
            throw error(1048, "no " + mode + " " + side + " position on " + contractCode);
        }
        if (lever != null) {
            SimExchange.setLeverage(key, symbol, lever);
        }
        SimExchange.Order o = SimExchange.place(key, symbol, "buy".equals(direction), price == null ? "market" : "limit", volume.multiply(size(symbol)),
                null, price, null, null, side, close);
        Meta m = new Meta();
        m.mode = mode;
        m.priceType = priceType;
        m.lever = SimExchange.leverage(key, symbol);
        m.volume = volume;
        ORDERS.put(o.id, m);
        if (!close) {
            MODES.put(position, mode);
        }
        return o;
    }

    /** A swap order of the key on the contract in the margin mode, else the error code given. */
    private static SimExchange.Order find(String key, String contractCode, String orderId, String mode, int code) {
        SimExchange.Order o;
        try {
            o = SimExchange.order(key, orderId, null);
        } catch (SimExchange.Failure f) {
            throw error(code, f.getMessage());
        }
        Meta m = ORDERS.get(o.id);
        if (m == null || !m.mode.equals(mode) || !o.symbol.equals(SimExchange.symbol(contractCode))) {
            throw error(code, "order " + orderId + " not found on " + contractCode + " (" + mode + ")");
        }
        return o;
    }

    /** Contracts of the position that no open close order holds yet. */
    static BigDecimal available(String key, String contractCode, String side) {
        BigDecimal size = size(contractCode);
        BigDecimal available = SimExchange.position(key, contractCode, side).quantity.divide(size, 0, RoundingMode.DOWN);
        for (SimExchange.Order o : SimExchange.orders(key, contractCode, true)) {
            if (o.close && side.equals(o.posSide) && ORDERS.containsKey(o.id)) {
                available = available.subtract(ORDERS.get(o.id).volume);
            }
        }
        return available;
    }

    static BigDecimal size(String contractCode) {
        return new BigDecimal(SimExchange.setting("contract." + SimExchange.symbol(contractCode), "0.001"));
    }

    /** btcusdt → BTC-USDT. */
    static String code(String symbol) {
        String[] assets = SimExchange.assets(symbol);
        return assets[0].toUpperCase() + "-" + assets[1].toUpperCase();
    }

    /** Refuses a key that the exchange does not know, or a secret that does not sign for it. */
    static void key(String apiKey, String secretKey) {
        if (!SimExchange.secret(apiKey).equals(secretKey)) {
            throw error(403, "api-signature-not-valid: the secret key does not match the api key");
        }
    }

    /** The exchange's error: an exception whose message is its JSON body. */
    static RuntimeException error(int code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "error");
        body.put("err_code", code);
        body.put("err_msg", message);
        body.put("ts", System.currentTimeMillis());
        return new RuntimeException(JSON.toJSONString(body));
    }

    /**
     * Runs a call under the exchange's lock after placing the triggered orders; failures of the
     * in-memory exchange become the swap exchange's errors (unknown order and insufficient funds
     * with the codes given).
     */
    static <T> T run(int unknownOrder, int insufficient, Supplier<T> call) {
        synchronized (SimExchange.class) {
            try {
                fire();
                return call.get();
            } catch (SimExchange.Failure f) {
                switch (f.kind) {
                    case SimExchange.UNKNOWN_KEY:
                        throw error(403, "api-signature-not-valid: " + f.getMessage());
                    case SimExchange.UNKNOWN_SYMBOL:
                        throw error(1014, f.getMessage());
                    case SimExchange.INSUFFICIENT:
                        throw error(insufficient, f.getMessage());
                    default:
                        throw error(unknownOrder, f.getMessage());
                }
            }
        }
    }
}

// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.client;

import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.huobi.client.req.trade.FeeRateRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.constant.enums.OrderSourceEnum;
import com.core.huobi.model.trade.FeeRate;
import com.core.huobi.model.trade.MatchResult;
import com.core.huobi.model.trade.Order;
import com.core.sim.SimExchange;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Spot orders of one api key on the in-memory exchange; market orders are filled before createOrder returns. */
public class TradeClient {

    private final HuobiOptions options;

    private TradeClient(HuobiOptions options) {
        this.options = options;
    }

    public static TradeClient create(HuobiOptions options) {
        return new TradeClient(options);
    }

    public Long createOrder(CreateOrderRequest request) {
        check(options);
        try {
            // Only the buy prefix and the market suffix of the code are read, so ioc, limit-maker
            // and stop-limit types are all placed as plain limit orders, and the account id,
            // source and stop operator are ignored.
            String code = request.getType().getCode();
            boolean buy = code.startsWith("buy");
            boolean market = code.endsWith("market");
            BigDecimal price = SimExchange.price(request.getSymbol());
            BigDecimal value = buy && market ? request.getAmount() : request.getAmount().multiply(market ? price : request.getPrice());
            String quote = SimExchange.assets(request.getSymbol())[1];
            // The minimum comes from one setting per quote asset, 5 for usdt and 0 otherwise
            // unless set, rather than from each symbol's own limit as on the exchange.
            BigDecimal min = new BigDecimal(SimExchange.setting("min-order-value." + quote, "usdt".equals(quote) ? "5" : "0"));
            if (value.compareTo(min) < 0) {
                throw new RuntimeException("order-value-min-error: order value " + value.toPlainString() + " is under " + min.toPlainString() + " " + quote);
            }
            return SimExchange.place(options.getApiKey(), request.getSymbol(), buy, market ? "market" : "limit", buy && market ? null : request.getAmount(),
                    buy && market ? request.getAmount() : null, market ? null : request.getPrice(), null, null, null, false).id;
        } catch (SimExchange.Failure f) {
            throw error(f);
        }
    }

    public Order getOrder(Long orderId) {
        return toOrder(find(String.valueOf(orderId), null));
    }

    public Order getOrder(String clientOrderId) {
        return toOrder(find(null, clientOrderId));
    }

    /** Cancels by client order id: 1 when the order is now cancelled, 0 when it had already ended. */
    public Integer cancelOrder(String clientOrderId) {
        find(null, clientOrderId);
        return "canceled".equals(SimExchange.cancel(options.getApiKey(), null, clientOrderId).state) ? 1 : 0;
    }

    public List<MatchResult> getMatchResult(Long orderId) {
        SimExchange.Order o = find(String.valueOf(orderId), null);
        List<MatchResult> list = new ArrayList<>();
        // The real call gives one entry per trade; here a filled order gives a single entry for
        // its whole fill, and any other state gives none.
        if ("filled".equals(o.state)) {
            MatchResult m = new MatchResult();
            m.setSymbol(o.symbol);
            m.setPrice(o.fillPrice);
            m.setFilledAmount(o.filledQuantity);
            m.setFilledFees(o.fee);
            m.setFeeDeductCurrency(o.feeAsset);
            list.add(m);
        }
        return list;
    }

    public List<FeeRate> getFeeRate(FeeRateRequest request) {
        check(options);
        List<FeeRate> list = new ArrayList<>();
        try {
            for (String symbol : request.getSymbols().split(",")) {
                SimExchange.price(symbol);
                FeeRate rate = new FeeRate();
                rate.setMakerFeeRate(SimExchange.feeRate());
                rate.setTakerFeeRate(SimExchange.feeRate());
                rate.setActualMakerRate(SimExchange.feeRate());
                list.add(rate);
            }
        } catch (SimExchange.Failure f) {
            throw error(f);
        }
        return list;
    }

    private SimExchange.Order find(String id, String clientId) {
        check(options);
        SimExchange.Order o;
        try {
            o = SimExchange.order(options.getApiKey(), id, clientId);
        } catch (SimExchange.Failure f) {
            throw error(f);
        }
        if (o.swap()) {
            throw new RuntimeException("order-not-found: order " + (id != null ? id : clientId) + " is no spot order");
        }
        return o;
    }

    private static Order toOrder(SimExchange.Order o) {
        Order order = new Order();
        order.setId(o.id);
        order.setSymbol(o.symbol);
        order.setType((o.buy ? "buy-" : "sell-") + ("trigger".equals(o.type) ? "stop-limit" : o.type));
        order.setState("new".equals(o.state) ? "submitted" : o.state);
        order.setSource(OrderSourceEnum.SPOT_API.getCode());
        order.setPrice(o.price);
        order.setStopPrice(o.stopPrice);
        order.setFilledAmount(o.filledQuantity);
        order.setFilledCashAmount(o.filledQuote);
        order.setFilledFees(o.fee);
        return order;
    }

    /** Refuses an api key that the exchange does not know, or a secret that does not sign for it. */
    static void check(HuobiOptions options) {
        try {
            // The real client signs each request with the secret and the exchange checks that
            // signature; here the secret is compared as plain text with the one stored for the
            // key.
            if (!SimExchange.secret(options.getApiKey()).equals(options.getSecretKey())) {
                throw new RuntimeException("api-signature-not-valid: the secret key does not match the api key");
            }
        } catch (SimExchange.Failure f) {
            throw error(f);
        }
    }

    /** The error text that the exchange gives for a failure of the in-memory exchange. */
    static RuntimeException error(SimExchange.Failure f) {
        switch (f.kind) {
            case SimExchange.UNKNOWN_KEY:
                return new RuntimeException("api-signature-not-valid: " + f.getMessage(), f);
            case SimExchange.INSUFFICIENT:
                return new RuntimeException("account-frozen-balance-insufficient-error: " + f.getMessage(), f);
            case SimExchange.UNKNOWN_SYMBOL:
                return new RuntimeException("base-symbol-error: " + f.getMessage(), f);
            default:
                return new RuntimeException("order-not-found: " + f.getMessage(), f);
        }
    }
}

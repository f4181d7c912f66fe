// Stand-in for the Binance spot client: answers from the in-memory exchange in stubs/java/com/core/sim/SimExchange.java.
package com.core.bian.client;

import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.model.market.ExchangeInformation;
import com.core.bian.model.market.ExchangeSymbol;
import com.core.bian.model.market.SymbolPrice;
import com.core.bian.model.market.TradeFee;
import com.core.bian.model.trade.AccountBalance;
import com.core.bian.model.trade.Order;
import com.core.bian.model.trade.OrderFill;
import com.core.bian.request.OrderRequest;
import com.core.bian.request.RequestOptions;
import com.core.sim.SimExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class SyncRequestClient {

    private static final String INVALID_KEY = "[Executing] -2015: Invalid API-key, or secret key";
    private final String apiKey;
    private final String secretKey;

    private SyncRequestClient(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public static SyncRequestClient create() {
        return new SyncRequestClient(null, null);
    }

    public static SyncRequestClient create(String apiKey, String secretKey, RequestOptions options) {
        return new SyncRequestClient(apiKey, secretKey);
    }

    public List<SymbolPrice> getTickerPrice(String symbol) {
        return call(false, () -> Collections.singletonList(SymbolPrice.builder().price(SimExchange.price(symbol)).build()));
    }

    public ExchangeInformation getExchangeInformation() {
        return call(false, () -> {
            List<ExchangeSymbol> symbols = new ArrayList<>();
            for (String symbol : SimExchange.symbols()) {
                // the callers read the first group, the price filter, and the third, the lot size
                List<Map<String, String>> priceFilter = Collections.singletonList(Map.of("filterType", "PRICE_FILTER",
                        "tickSize", SimExchange.setting("ticksz." + symbol, "0.01000000")));
                List<Map<String, String>> lotSize = Collections.singletonList(Map.of("filterType", "LOT_SIZE",
                        "minQty", SimExchange.setting("minqty." + symbol, "0.00100000")));
                symbols.add(ExchangeSymbol.builder().symbol(symbol.toUpperCase())
                        .filters(List.of(priceFilter, Collections.emptyList(), lotSize)).build());
            }
            return ExchangeInformation.builder().symbols(symbols).build();
        });
    }

    public String getAccountStatus() {
        // This always returns "Normal" once the key matches, whereas the real call returns the
        // status the exchange reports for the account.
        return call(true, () -> "Normal");
    }

    public List<AccountBalance> getBalance() {
        return call(true, () -> {
            List<AccountBalance> list = new ArrayList<>();
            SimExchange.balances(apiKey).forEach((asset, balance) ->
                    list.add(AccountBalance.builder().asset(asset.toUpperCase()).balance(balance).build()));
            return list;
        });
    }

    public Order postOrder(OrderRequest request) {
        // timeInForce is never passed on here, whereas Binance requires it on limit orders.
        return call(true, () -> order(SimExchange.place(apiKey, request.getSymbol(), request.getSide() == OrderSide.BUY,
                request.getOrderType() == OrderType.MARKET ? "market" : "limit", request.getQuantity(),
                request.getQuoteOrderQty(), request.getPrice(), null, request.getNewClientOrderId(), null, false)));
    }

    public Order getOrder(String symbol, Long orderId, String origClientOrderId) {
        return call(true, () -> order(SimExchange.order(apiKey, orderId == null ? null : orderId.toString(), origClientOrderId)));
    }

    public Order cancelOrder(String symbol, Long orderId, String origClientOrderId) {
        return call(true, () -> order(SimExchange.cancel(apiKey, orderId == null ? null : orderId.toString(), origClientOrderId)));
    }

    public List<TradeFee> tradeFee(String symbol) {
        return call(true, () -> {
            SimExchange.price(symbol);
            // Binance's trade-fee answer gives maker and taker rates per symbol. Here only one
            // maker rate comes back, the same for every symbol.
            return Collections.singletonList(TradeFee.builder().makerCommission(SimExchange.feeRate()).build());
        });
    }

    private static Order order(SimExchange.Order o) {
        List<OrderFill> fills = new ArrayList<>();
        if ("filled".equals(o.state)) {
            fills.add(OrderFill.builder().price(o.fillPrice).qty(o.filledQuantity).commission(o.fee)
                    .commissionAsset(o.feeAsset.toUpperCase()).build());
        }
        return Order.builder().symbol(o.symbol.toUpperCase()).orderId(o.id).clientOrderId(o.clientId)
                .price(o.price).origQty(o.quantity).cummulativeQuoteQty(o.filledQuote)
                .status(o.state.toUpperCase()).side(o.buy ? "BUY" : "SELL").fills(fills).build();
    }

    /** Runs a call on the exchange, checking the key first when the call is signed, in Binance's error texts. */
    private <T> T call(boolean signed, Supplier<T> call) {
        try {
            if (signed && !SimExchange.secret(apiKey).equals(secretKey)) {
                throw new RuntimeException(INVALID_KEY);
            }
            return call.get();
        } catch (SimExchange.Failure e) {
            if (SimExchange.UNKNOWN_KEY.equals(e.kind)) {
                throw new RuntimeException(INVALID_KEY);
            }
            if (SimExchange.INSUFFICIENT.equals(e.kind)) {
                throw new RuntimeException("[Executing] Account has insufficient balance for requested action.");
            }
            throw new RuntimeException("[Executing] " + e.getMessage());
        }
    }
}

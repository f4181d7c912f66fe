// Stand-in for the Binance USDT futures client: answers from the in-memory exchange in stubs/java/com/core/sim/SimExchange.java.
package com.core.bian.ubw;

import com.core.bian.ubw.model.enums.OrderSide;
import com.core.bian.ubw.model.enums.OrderType;
import com.core.bian.ubw.model.enums.PositionSide;
import com.core.bian.ubw.model.market.PriceChangeTicker;
import com.core.bian.ubw.model.market.SymbolPrice;
import com.core.bian.ubw.model.trade.AccountBalance;
import com.core.bian.ubw.model.trade.AccountInformation;
import com.core.bian.ubw.model.trade.Order;
import com.core.bian.ubw.model.trade.Position;
import com.core.bian.ubw.model.trade.PositionRisk;
import com.core.sim.SimExchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class SyncRequestClient {

    private static final String INVALID_KEY = "[Executing] -2015: Invalid API-key, or secret key";
    /** Keys whose account is in hedge (LONG/SHORT) mode; an account starts in one-way mode. */
    private static final Set<String> HEDGE = ConcurrentHashMap.newKeySet();

    private final String apiKey;
    private final String secretKey;

    private SyncRequestClient(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public static SyncRequestClient create(String apiKey, String secretKey, RequestOptions options) {
        return new SyncRequestClient(apiKey, secretKey);
    }

    /** The price of one market, or of all when {@code symbol} is empty. */
    public List<SymbolPrice> getSymbolPriceTicker(String symbol) {
        return call(false, () -> {
            List<SymbolPrice> list = new ArrayList<>();
            for (String s : markets(symbol)) {
                SymbolPrice price = new SymbolPrice();
                price.setSymbol(s.toUpperCase());
                price.setPrice(SimExchange.price(s));
                list.add(price);
            }
            return list;
        });
    }

    public List<PriceChangeTicker> get24hrTickerPriceChange(String symbol) {
        return call(false, () -> {
            List<PriceChangeTicker> list = new ArrayList<>();
            for (String s : markets(symbol)) {
                PriceChangeTicker ticker = new PriceChangeTicker();
                ticker.setSymbol(s.toUpperCase());
                ticker.setLastPrice(SimExchange.price(s));
                ticker.setOpenPrice(SimExchange.open(s));
                list.add(ticker);
            }
            return list;
        });
    }

    public List<AccountBalance> getBalance() {
        return call(true, () -> {
            List<AccountBalance> list = new ArrayList<>();
            SimExchange.balances(apiKey).forEach((asset, amount) -> {
                AccountBalance balance = new AccountBalance();
                balance.setAsset(asset.toUpperCase());
                balance.setBalance(amount);
                list.add(balance);
            });
            return list;
        });
    }

    /** The positions of a market, on one side or on all sides of the account's mode ({@code side} null). */
    public List<PositionRisk> getPositionRisk(String symbol, PositionSide side) {
        return call(true, () -> {
            List<PositionRisk> list = new ArrayList<>();
            for (PositionSide s : sides()) {
                if (side == null || side == s) {
                    BigDecimal[] p = position(symbol, s);
                    PositionRisk risk = new PositionRisk();
                    risk.setPositionSide(s.name());
                    // This is always cross here, whereas Binance reports each position's actual
                    // margin type.
                    risk.setMarginType("cross");
                    risk.setPositionAmt(p[0]);
                    risk.setEntryPrice(p[1]);
                    risk.setMarkPrice(p[2]);
                    risk.setUnrealizedProfit(p[3]);
                    risk.setLiquidationPrice(p[4]);
                    risk.setLeverage(String.valueOf(SimExchange.leverage(apiKey, symbol)));
                    list.add(risk);
                }
            }
            return list;
        });
    }

    /** One cross position per market and side of the account's mode, flat ones included. */
    public AccountInformation getAccountInformation() {
        return call(true, () -> {
            List<Position> list = new ArrayList<>();
            for (String symbol : markets(null)) {
                for (PositionSide s : sides()) {
                    BigDecimal[] p = position(symbol, s);
                    Position position = new Position();
                    position.setSymbol(symbol.toUpperCase());
                    position.setPositionSide(s.name());
                    position.setIsolated(false);
                    position.setInitialMargin(p[5]);
                    position.setUnrealizedProfit(p[3]);
                    list.add(position);
                }
            }
            AccountInformation information = new AccountInformation();
            information.setPositions(list);
            return information;
        });
    }

    /**
     * Places a market order of {@code quantity} (base units): BUY LONG and SELL SHORT open, SELL LONG
     * and BUY SHORT close. The callers fill no other slot (always null).
     */
    public Order postOrder(String symbol, OrderSide side, PositionSide positionSide, OrderType orderType,
                           String timeInForce, String quantity, String price, String reduceOnly,
                           String newClientOrderId, String stopPrice, String workingType, String responseType) {
        return call(true, () -> {
            // Binance accepts BOTH orders in one-way mode, but this stub refuses every order until
            // changePositionSide(true) has put the key in hedge mode.
            if (!HEDGE.contains(apiKey) || positionSide == PositionSide.BOTH) {
                throw new RuntimeException("[Executing] -4061: position side does not match the account setting");
            }
            boolean buy = side == OrderSide.BUY;
            // orderType and price are ignored, so every order goes in at market. Reduce-only is
            // set from the sides alone (BUY SHORT, SELL LONG), whatever reduceOnly says.
            return order(SimExchange.place(apiKey, symbol, buy, "market", new BigDecimal(quantity), null, null, null,
                    newClientOrderId, positionSide.name().toLowerCase(), buy == (positionSide == PositionSide.SHORT)));
        });
    }

    public Order getOrder(String symbol, Long orderId, String origClientOrderId) {
        return call(true, () -> order(SimExchange.order(apiKey, orderId == null ? null : orderId.toString(), origClientOrderId)));
    }

    public void changeInitialLeverage(String symbol, Integer leverage) {
        call(true, () -> {
            SimExchange.setLeverage(apiKey, symbol, leverage);
            return leverage;
        });
    }

    public void changePositionSide(boolean dualSidePosition) {
        call(true, () -> dualSidePosition ? HEDGE.add(apiKey) : HEDGE.remove(apiKey));
    }

    private static Order order(SimExchange.Order o) {
        Order order = new Order();
        order.setOrderId(o.id);
        order.setClientOrderId(o.clientId);
        order.setStatus(o.state.toUpperCase());
        order.setSide(o.buy ? OrderSide.BUY : OrderSide.SELL);
        order.setExecutedQty(o.filledQuantity);
        order.setCumQuote(o.filledQuote);
        return order;
    }

    /** USDT markets: the one named, or all. */
    private static List<String> markets(String symbol) {
        if (symbol != null && !symbol.isEmpty()) {
            SimExchange.price(symbol);
            return Collections.singletonList(SimExchange.symbol(symbol));
        }
        return SimExchange.symbols("usdt");
    }

    private List<PositionSide> sides() {
        return HEDGE.contains(apiKey) ? List.of(PositionSide.LONG, PositionSide.SHORT) : List.of(PositionSide.BOTH);
    }

    /** {amount (negative when short), entry price, mark price, unrealized profit, liquidation price, initial margin} */
    private BigDecimal[] position(String symbol, PositionSide side) {
        // In one-way mode no position is looked up, so a BOTH position never shows what the
        // account holds, unlike on Binance.
        SimExchange.Position p = side == PositionSide.BOTH ? new SimExchange.Position()
                : SimExchange.position(apiKey, symbol, side.name().toLowerCase());
        BigDecimal mark = SimExchange.price(symbol);
        BigDecimal amount = side == PositionSide.SHORT ? p.quantity.negate() : p.quantity;
        BigDecimal entry = amount.signum() == 0 ? BigDecimal.ZERO : p.avgPrice;
        BigDecimal leverage = BigDecimal.valueOf(SimExchange.leverage(apiKey, symbol));
        // This is a simplified liquidation price: the entry moved by entry/leverage, without the
        // margin balance or maintenance rate that Binance uses. Entry 2000 at leverage 10 gives
        // 1800 long and 2200 short, and a flat position gives 0.
        BigDecimal liquidation = entry.subtract(entry.divide(leverage, 12, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(amount.signum())));
        return new BigDecimal[]{amount, entry, mark, mark.subtract(entry).multiply(amount), liquidation,
                amount.abs().multiply(mark).divide(leverage, 12, RoundingMode.HALF_UP)};
    }

    /** Runs a call on the exchange, checking the key first when the call is signed, in Binance's error texts. */
    private <T> T call(boolean signed, Supplier<T> call) {
        try {
            if (signed && !SimExchange.secret(apiKey).equals(secretKey)) {
                throw new RuntimeException(INVALID_KEY);
            }
            return call.get();
        } catch (SimExchange.Failure e) {
            throw new RuntimeException(SimExchange.UNKNOWN_KEY.equals(e.kind) ? INVALID_KEY : "[Executing] " + e.getMessage());
        }
    }
}

package com.core.sim;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the exchanges (Huobi, Binance, OKEx): one small in-memory exchange, shared by the
 * whole JVM, behind every exchange client stand-in in stubs/java. Prices, api keys with their
 * starting balances and the fee rate come from a properties file (setting {@code exchange.file},
 * default stubs/exchange.properties), read again whenever it changes:
 * <pre>
 * price.btcusdt=43000            a market; btcusdt, BTCUSDT, BTC-USDT, BTC-USDT-SWAP name it
 * fee=0.002                      fee rate of every fill
 * key.myKey=mySecret             an api key that the exchange knows
 * balance.myKey.usdt=10000       its starting balance of an asset
 * </pre>
 * Market orders fill at once at the current price; limit and trigger orders fill when a later
 * call sees the price reach them. Swap positions are kept per key, market and side.
 */
public final class SimExchange {

    /** Failures of the exchange; client stand-ins turn them into their own error texts. */
    public static class Failure extends RuntimeException {
        public final String kind;

        public Failure(String kind, String message) {
            super(message);
            this.kind = kind;
        }
    }

    public static final String UNKNOWN_KEY = "unknown-key";
    public static final String UNKNOWN_SYMBOL = "unknown-symbol";
    public static final String INSUFFICIENT = "insufficient-balance";
    public static final String UNKNOWN_ORDER = "unknown-order";

    public static class Order {
        public long id;
        public String clientId;
        public String key;
        public String symbol;
        /** true for a buy (spot) or for a long side buy (swap). */
        public boolean buy;
        /** "market", "limit" or "trigger". */
        public String type;
        /** base quantity asked; null for a market buy by quote amount. */
        public BigDecimal quantity;
        /** quote amount asked for a market buy. */
        public BigDecimal quoteAmount;
        public BigDecimal price;
        public BigDecimal stopPrice;
        /** "new", "filled" or "canceled". */
        public String state = "new";
        public BigDecimal filledQuantity = BigDecimal.ZERO;
        public BigDecimal filledQuote = BigDecimal.ZERO;
        public BigDecimal fee = BigDecimal.ZERO;
        public String feeAsset;
        public BigDecimal fillPrice;
        /** swap orders only: "long" or "short", and whether the order opens or closes it. */
        public String posSide;
        public boolean close;
        public BigDecimal profit = BigDecimal.ZERO;

        public boolean swap() {
            return posSide != null;
        }
    }

    public static class Position {
        public BigDecimal quantity = BigDecimal.ZERO;
        public BigDecimal avgPrice = BigDecimal.ZERO;
        public BigDecimal margin = BigDecimal.ZERO;
    }

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 1000);
    private static String file = "stubs/exchange.properties";
    private static long loaded = -1;
    private static final Map<String, BigDecimal> PRICES = new LinkedHashMap<>();
    private static final Map<String, BigDecimal> OPENS = new HashMap<>();
    private static final Map<String, List<BigDecimal[]>> HISTORY = new HashMap<>();
    private static final Map<String, String> SECRETS = new HashMap<>();
    private static final Map<String, Map<String, BigDecimal>> BALANCES = new HashMap<>();
    private static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    private static final Map<String, Position> POSITIONS = new HashMap<>();
    private static final Map<String, Integer> LEVERAGE = new HashMap<>();
    private static BigDecimal feeRate = new BigDecimal("0.002");
    private static Properties settings = new Properties();

    private SimExchange() {
    }

    public static synchronized void setFile(String path) {
        file = path;
        loaded = -1;
    }

    /** Reads the file again when it changed, then fills the open orders that the price reached. */
    private static void refresh() {
        File f = new File(file);
        if (f.lastModified() != loaded) {
            loaded = f.lastModified();
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("exchange file " + f.getAbsolutePath() + " unreadable", e);
            }
            settings = p;
            feeRate = new BigDecimal(p.getProperty("fee", "0.002"));
            for (String name : p.stringPropertyNames()) {
                String value = p.getProperty(name).trim();
                if (name.startsWith("price.")) {
                    String symbol = symbol(name.substring(6));
                    BigDecimal price = new BigDecimal(value);
                    OPENS.putIfAbsent(symbol, price);
                    PRICES.put(symbol, price);
                } else if (name.startsWith("key.")) {
                    String key = name.substring(4);
                    SECRETS.put(key, value);
                    if (!BALANCES.containsKey(key)) {
                        Map<String, BigDecimal> balances = new HashMap<>();
                        String prefix = "balance." + key + ".";
                        for (String b : p.stringPropertyNames()) {
                            if (b.startsWith(prefix)) {
                                balances.put(b.substring(prefix.length()).toLowerCase(), new BigDecimal(p.getProperty(b).trim()));
                            }
                        }
                        BALANCES.put(key, balances);
                    }
                }
            }
        }
        for (Order o : ORDERS.values()) {
            if ("new".equals(o.state)) {
                BigDecimal price = PRICES.get(o.symbol);
                if ("trigger".equals(o.type) && reached(o.stopPrice, price, o)) {
                    o.type = o.price == null ? "market" : "limit";
                }
                if ("market".equals(o.type) || ("limit".equals(o.type) && reached(o.price, price, o))) {
                    try {
                        fill(o, price);
                    } catch (Failure e) {
                        o.state = "canceled";
                    }
                }
            }
        }
    }

    /** A buy that opens (or a sell that closes a short) fills at or under its price, the rest at or over it. */
    private static boolean reached(BigDecimal limit, BigDecimal price, Order o) {
        boolean buying = o.swap() ? ("long".equals(o.posSide) != o.close) : o.buy;
        return buying ? price.compareTo(limit) <= 0 : price.compareTo(limit) >= 0;
    }

    /** btcusdt, BTCUSDT, BTC-USDT, BTC-USDT-SWAP and btc_usdt all give btcusdt. */
    public static String symbol(String any) {
        return any.toLowerCase().replace("-swap", "").replace("-", "").replace("_", "").replace("/", "");
    }

    /** The base and quote asset of a market, in lower case. */
    public static String[] assets(String symbol) {
        String s = symbol(symbol);
        for (String quote : new String[]{"usdt", "busd", "usdc", "husd", "btc", "eth", "ht", "bnb"}) {
            if (s.endsWith(quote) && s.length() > quote.length()) {
                return new String[]{s.substring(0, s.length() - quote.length()), quote};
            }
        }
        return new String[]{s, "usdt"};
    }

    /** A setting of the exchange file, e.g. a contract size. */
    public static synchronized String setting(String name, String otherwise) {
        refresh();
        return settings.getProperty(name, otherwise);
    }

    public static synchronized BigDecimal feeRate() {
        refresh();
        return feeRate;
    }

    public static synchronized boolean listed(String symbol) {
        refresh();
        return PRICES.containsKey(symbol(symbol));
    }

    public static synchronized List<String> symbols() {
        refresh();
        return new ArrayList<>(PRICES.keySet());
    }

    /** The markets quoted in {@code quote} (lower case); those quoted in USDT are also the swaps. */
    public static synchronized List<String> symbols(String quote) {
        List<String> list = new ArrayList<>();
        for (String s : symbols()) {
            if (quote.equals(assets(s)[1])) {
                list.add(s);
            }
        }
        return list;
    }

    /** The current price; each price served is kept for the candles. */
    public static synchronized BigDecimal price(String symbol) {
        refresh();
        String s = symbol(symbol);
        BigDecimal price = PRICES.get(s);
        if (price == null) {
            throw new Failure(UNKNOWN_SYMBOL, "unknown symbol " + symbol);
        }
        List<BigDecimal[]> history = HISTORY.computeIfAbsent(s, k -> new ArrayList<>());
        history.add(new BigDecimal[]{BigDecimal.valueOf(System.currentTimeMillis()), price});
        if (history.size() > 10000) {
            history.subList(0, 5000).clear();
        }
        return price;
    }

    /** The first price that this run saw of the market. */
    public static synchronized BigDecimal open(String symbol) {
        price(symbol);
        return OPENS.get(symbol(symbol));
    }

    /**
     * Candles of {@code seconds} each, oldest first, at most {@code count}, built from the prices
     * served: {time millis, open, high, low, close, volume (number of prices served)}.
     */
    public static synchronized List<BigDecimal[]> candles(String symbol, long seconds, int count) {
        price(symbol);
        Map<Long, BigDecimal[]> candles = new LinkedHashMap<>();
        for (BigDecimal[] point : HISTORY.get(symbol(symbol))) {
            long start = point[0].longValue() / (seconds * 1000) * seconds * 1000;
            BigDecimal p = point[1];
            BigDecimal[] c = candles.get(start);
            if (c == null) {
                candles.put(start, new BigDecimal[]{BigDecimal.valueOf(start), p, p, p, p, BigDecimal.ONE});
            } else {
                c[2] = c[2].max(p);
                c[3] = c[3].min(p);
                c[4] = p;
                c[5] = c[5].add(BigDecimal.ONE);
            }
        }
        List<BigDecimal[]> list = new ArrayList<>(candles.values());
        return list.subList(Math.max(0, list.size() - count), list.size());
    }

    /** The balances of a key (asset in lower case), a copy in the order of the assets. */
    public static synchronized Map<String, BigDecimal> balances(String key) {
        refresh();
        Map<String, BigDecimal> balances = BALANCES.get(key);
        if (balances == null) {
            throw new Failure(UNKNOWN_KEY, "unknown api key " + key);
        }
        return new TreeMap<>(balances);
    }

    public static synchronized BigDecimal balance(String key, String asset) {
        return balances(key).getOrDefault(asset.toLowerCase(), BigDecimal.ZERO);
    }

    public static synchronized String secret(String key) {
        balances(key);
        return SECRETS.get(key);
    }

    public static synchronized int leverage(String key, String symbol) {
        return LEVERAGE.getOrDefault(key + "/" + symbol(symbol), 10);
    }

    public static synchronized void setLeverage(String key, String symbol, int leverage) {
        balances(key);
        LEVERAGE.put(key + "/" + symbol(symbol), leverage);
    }

    /** The position of a key on a swap market and side ("long" or "short"). */
    public static synchronized Position position(String key, String symbol, String posSide) {
        balances(key);
        return POSITIONS.computeIfAbsent(key + "/" + symbol(symbol) + "/" + posSide, k -> new Position());
    }

    /**
     * Places a spot order ({@code posSide} null) or a swap order. A market buy may give a quote
     * amount instead of a quantity. Market orders are filled before this returns.
     */
    public static synchronized Order place(String key, String symbol, boolean buy, String type, BigDecimal quantity,
                                           BigDecimal quoteAmount, BigDecimal price, BigDecimal stopPrice,
                                           String clientId, String posSide, boolean close) {
        balances(key);
        Order o = new Order();
        o.id = IDS.incrementAndGet();
        o.key = key;
        o.symbol = symbol(symbol);
        price(o.symbol);
        o.buy = buy;
        o.type = type;
        o.quantity = quantity;
        o.quoteAmount = quoteAmount;
        o.price = price;
        o.stopPrice = stopPrice;
        o.clientId = clientId;
        o.posSide = posSide;
        o.close = close;
        if ("market".equals(type)) {
            fill(o, PRICES.get(o.symbol));
        } else {
            check(o, price != null ? price : stopPrice);
        }
        ORDERS.put(String.valueOf(o.id), o);
        refresh();
        return o;
    }

    /** Refuses an order that the key could not pay for at this price. */
    private static void check(Order o, BigDecimal price) {
        Map<String, BigDecimal> balances = BALANCES.get(o.key);
        String[] assets = assets(o.symbol);
        BigDecimal quantity = o.quantity != null ? o.quantity : o.quoteAmount.divide(price, 12, RoundingMode.DOWN);
        if (o.swap()) {
            if (o.close) {
                Position p = POSITIONS.computeIfAbsent(o.key + "/" + o.symbol + "/" + o.posSide, k -> new Position());
                if (p.quantity.compareTo(quantity) < 0) {
                    throw new Failure(INSUFFICIENT, "position " + p.quantity.toPlainString() + " smaller than " + quantity.toPlainString());
                }
            } else if (balances.getOrDefault("usdt", BigDecimal.ZERO).compareTo(margin(o, quantity, price).add(quantity.multiply(price).multiply(feeRate))) < 0) {
                throw new Failure(INSUFFICIENT, "insufficient usdt margin");
            }
        } else if (o.buy ? balances.getOrDefault(assets[1], BigDecimal.ZERO).compareTo(quantity.multiply(price)) < 0
                : balances.getOrDefault(assets[0], BigDecimal.ZERO).compareTo(quantity) < 0) {
            throw new Failure(INSUFFICIENT, "insufficient " + (o.buy ? assets[1] : assets[0]) + " balance");
        }
    }

    private static BigDecimal margin(Order o, BigDecimal quantity, BigDecimal price) {
        return quantity.multiply(price).divide(BigDecimal.valueOf(leverage(o.key, o.symbol)), 12, RoundingMode.HALF_UP);
    }

    private static void fill(Order o, BigDecimal price) {
        check(o, price);
        Map<String, BigDecimal> balances = BALANCES.get(o.key);
        String[] assets = assets(o.symbol);
        BigDecimal quantity = o.quantity != null ? o.quantity : o.quoteAmount.divide(price, 12, RoundingMode.DOWN);
        BigDecimal quote = quantity.multiply(price);
        if (o.swap()) {
            Position p = POSITIONS.computeIfAbsent(o.key + "/" + o.symbol + "/" + o.posSide, k -> new Position());
            BigDecimal fee = quote.multiply(feeRate);
            BigDecimal usdt = balances.getOrDefault("usdt", BigDecimal.ZERO).subtract(fee);
            if (o.close) {
                BigDecimal share = p.margin.multiply(quantity).divide(p.quantity, 12, RoundingMode.HALF_UP);
                BigDecimal diff = price.subtract(p.avgPrice).multiply(quantity);
                o.profit = "long".equals(o.posSide) ? diff : diff.negate();
                usdt = usdt.add(share).add(o.profit);
                p.margin = p.margin.subtract(share);
                p.quantity = p.quantity.subtract(quantity);
            } else {
                BigDecimal margin = margin(o, quantity, price);
                usdt = usdt.subtract(margin);
                p.avgPrice = p.avgPrice.multiply(p.quantity).add(quote).divide(p.quantity.add(quantity), 12, RoundingMode.HALF_UP);
                p.quantity = p.quantity.add(quantity);
                p.margin = p.margin.add(margin);
            }
            balances.put("usdt", usdt);
            o.fee = fee;
            o.feeAsset = "usdt";
        } else if (o.buy) {
            o.fee = quantity.multiply(feeRate);
            o.feeAsset = assets[0];
            balances.put(assets[1], balances.getOrDefault(assets[1], BigDecimal.ZERO).subtract(quote));
            balances.put(assets[0], balances.getOrDefault(assets[0], BigDecimal.ZERO).add(quantity).subtract(o.fee));
        } else {
            o.fee = quote.multiply(feeRate);
            o.feeAsset = assets[1];
            balances.put(assets[0], balances.getOrDefault(assets[0], BigDecimal.ZERO).subtract(quantity));
            balances.put(assets[1], balances.getOrDefault(assets[1], BigDecimal.ZERO).add(quote).subtract(o.fee));
        }
        o.filledQuantity = quantity;
        o.filledQuote = quote;
        o.fillPrice = price;
        o.state = "filled";
    }

    /** An order by its id, or by the client id that its key gave it. */
    public static synchronized Order order(String key, String id, String clientId) {
        refresh();
        Order o = id != null ? ORDERS.get(id) : null;
        if (o == null && clientId != null) {
            for (Order each : ORDERS.values()) {
                if (clientId.equals(each.clientId) && (key == null || key.equals(each.key))) {
                    o = each;
                }
            }
        }
        if (o == null || (key != null && !key.equals(o.key))) {
            throw new Failure(UNKNOWN_ORDER, "order " + (id != null ? id : clientId) + " not found");
        }
        return o;
    }

    /** The orders of a key, newest first, on one market or all ({@code symbol} null), open ones only or all. */
    public static synchronized List<Order> orders(String key, String symbol, boolean openOnly) {
        balances(key);
        List<Order> list = new ArrayList<>();
        for (Order o : ORDERS.values()) {
            if (o.key.equals(key) && (symbol == null || o.symbol.equals(symbol(symbol))) && (!openOnly || "new".equals(o.state))) {
                list.add(0, o);
            }
        }
        return list;
    }

    /** Cancels an open order; a filled or cancelled one stays as it is. */
    public static synchronized Order cancel(String key, String id, String clientId) {
        Order o = order(key, id, clientId);
        if ("new".equals(o.state)) {
            o.state = "canceled";
        }
        return o;
    }
}

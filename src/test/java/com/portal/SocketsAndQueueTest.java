/*
 * Opens real websocket clients on the server's random port to check the three push endpoints. It
 * also drives the hang-sell path by calling DealService directly and polling the operation log
 * until the result appears. Pushes to the default client land in the shared received queue, which
 * tests poll with a ten-second limit and clear when only later pushes count. A separate queue is
 * passed in where two clients' pushes must be told apart. Strategy state the endpoints don't
 * expose is set on the mapper's entity and in Redis before the sale is placed.
 */
package com.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.common.utils.GenerateUtils;
import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.enums.TimeInForce;
import com.core.bian.request.OrderRequest;
import com.core.mapper.UserTradingOnMapper;
import com.core.pojo.TradingOnStrategy;
import com.portal.service.DealService;
import com.portal.websockets.WsMixedPlace;

import java.io.Reader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The three websockets, through a real connection, and the hang-sell queue, through the real broker. */
class SocketsAndQueueTest extends PortalTest {

    @LocalServerPort
    private int port;
    @Autowired
    private DealService dealService;
    @Autowired
    private UserTradingOnMapper tradingOnMapper;
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Under JUnit's default per-method lifecycle each test gets a new instance, so this queue
     * starts empty in every test.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private WebSocketClient connect(String path) throws Exception {
        return connect(path, received);
    }

    /**
     * The client only forwards text messages to the queue and ignores open, close and error, so a
     * failure shows up later as a poll that returns null.
     */
    private WebSocketClient connect(String path, BlockingQueue<String> received) throws Exception {
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + port + path)) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
                received.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        // Fails the test if the handshake does not finish within 5 seconds, rather than handing
        // back an unconnected client.
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        return client;
    }

    @Test
    void rankingSocketPushesTradesAndIndexPrices() throws Exception {
        WebSocketClient client = connect("/websocket/local/getRankingLists/1/BTC-USDT");
        BlockingQueue<String> eth = new LinkedBlockingQueue<>();
        WebSocketClient ethClient = connect("/websocket/local/getRankingLists/1/ETH-USDT", eth);
        try {
            JSONObject result = JSON.parseObject(received.poll(10, TimeUnit.SECONDS)).getJSONObject("result");
            JSONArray symbols = result.getJSONArray("symbolsList");
            // The path names the pair as BTC-USDT, but the pushed symbol list names it BTC/USDT.
            assertTrue(symbols.stream().anyMatch(s -> "BTC/USDT".equals(((JSONObject) s).getString("symbol"))));
            for (int i = 0; i < 3; i++) {
                // Each of the next three pushes to the ETH client carries a price under 10000.
                assertTrue(JSON.parseObject(eth.poll(10, TimeUnit.SECONDS)).getJSONObject("result").getBigDecimal("price").intValue() < 10000);
            }
            // A third client on bourse 2 connects and closes at once. The pause gives the server
            // time to handle the close, and clearing the queue keeps only pushes that come
            // afterwards.
            connect("/websocket/local/getRankingLists/2/BTC-USDT").closeBlocking();
            Thread.sleep(1500);
            received.clear();
            assertNotNull(received.poll(10, TimeUnit.SECONDS), "a second client's close stopped the first's pushes");
        } finally {
            ethClient.closeBlocking();
            client.closeBlocking();
        }
    }

    @Test
    void positionSocketPushesTheUsersOpenOrders() throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(token, listKey("k12w", "usdt", "10000"), 1);
        post("/position/placeOrder", token, "placeType", "1", "contractCode", "BTC-USDT", "volume", "1", "price", "39000",
                "direction", "buy", "offset", "open", "leverRate", "5", "orderPriceType", "0");
        WebSocketClient client = connect("/websocket/user/position/" + info(token).getString("id") + "/BTC-USDT/1");
        String other = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(other, listKey("k26w", "usdt", "10000"), 1);
        post("/position/placeOrder", other, "placeType", "1", "contractCode", "BTC-USDT", "volume", "1", "price", "38000",
                "direction", "buy", "offset", "open", "leverRate", "5", "orderPriceType", "0");
        WebSocketClient second = connect("/websocket/user/position/" + info(other).getString("id") + "/BTC-USDT/1");
        try {
            // Both position clients feed the same queue; the first push carries the first user's
            // 39000 order.
            JSONObject list = JSON.parseObject(received.poll(10, TimeUnit.SECONDS)).getJSONObject("result").getJSONObject("list");
            assertEquals("39000", list.getJSONArray("fixedList").getJSONObject(0).getString("price"));
            // each user is pushed its own orders, and the second still is once the first has gone
            await("the second user's own orders", 10, () -> pushedPrice(), "38000"::equals);
            client.closeBlocking();
            received.clear();
            // Once the first client is closed and the queue cleared, the next push must still be
            // the second user's.
            assertEquals("38000", pushedPrice());
        } finally {
            // The finally block closes both clients in case an assertion fails before the first
            // client is closed.
            client.closeBlocking();
            second.closeBlocking();
        }
    }

    /**
     * Returns null when nothing arrives in 10 seconds, so await keeps trying and assertEquals
     * fails with null.
     */
    private String pushedPrice() throws Exception {
        String message = received.poll(10, TimeUnit.SECONDS);
        return message == null ? null : JSON.parseObject(message).getJSONObject("result").getJSONObject("list")
                .getJSONArray("fixedList").getJSONObject(0).getString("price");
    }

    @Test
    void mixedPlaceSocketPushesTheRanking() throws Exception {
        // Gives the ranking at least one mixed record to list.
        jdbc.update("INSERT INTO mixed_records (user_id, direction, profit) VALUES (?, 1, 1)", info(newUser(newPhone())).getLong("id"));
        // Counts the open sockets in the static set before connecting, so the test can later wait
        // for the set to return to that size.
        int open = WsMixedPlace.webSockets.size();
        WebSocketClient client = connect("/websocket/mixed/place");
        try {
            // Sending the text "ranking" asks the socket for a reply whose result holds the list.
            client.send("ranking");
            assertNotNull(JSON.parseObject(received.poll(10, TimeUnit.SECONDS)).getJSONObject("result").getJSONArray("list"));
            assertTrue(client.isOpen());
        } finally {
            client.closeBlocking();
        }
        // Polls for up to 5 seconds, since the server may drop the socket from the set after the
        // client's close has returned.
        await("the closed socket to leave the set", 5, WsMixedPlace.webSockets::size, size -> size == open);
    }

    /** A user's stopped Binance BTC strategy holding 0.01 BTC, hung out for sale at the price given: the user's token. */
    private String hangSell(String key, String price) throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        // Binds a bourse 2 key holding 1000 USDT and 1 BTC, enough for the 0.01 BTC sale.
        bindKey(token, listKey(key, "usdt", "1000", "btc", "1"), 2);
        Map<String, Object> setup = new HashMap<>();
        setup.put("tradingOnId", 3);
        setup.put("bourseId", 2);
        setup.put("firstOrder", 20);
        setup.put("orderQuantity", 5);
        setup.put("stopProfit", 1);
        setup.put("profitCallback", 0.5);
        setup.put("buyInCallback", 0.5);
        postJson("/api/user-strategy/setup", token, setup);
        Long userId = info(token).getLong("id");
        // Takes the first strategy row the mapper returns for this user.
        TradingOnStrategy strategy = tradingOnMapper.getByIdAndUserId(null, userId, null, 2L).get(0);
        strategy.setTakeNum(new BigDecimal("0.01"));
        // 0.01 BTC bought at 42000 is 420 USDT, matching the buy price stored in Redis below.
        strategy.setTakeAmount(new BigDecimal("420"));
        // The Redis key joins trading-on, user id and 2 with no separators; for example trading-on
        // 3 and user 57 give buy_price:3572.
        redisUtils.set("buy_price:" + strategy.getTradingOn() + userId + 2, "42000");
        // Places a good-till-cancelled limit sell of the held amount at the given price, with a
        // fresh client order id.
        dealService.biAnhangSell(strategy, OrderRequest.builder().symbol(strategy.getSymbol()).orderType(OrderType.LIMIT)
                .quantity(strategy.getTakeNum()).side(OrderSide.SELL).price(new BigDecimal(price)).timeInForce(TimeInForce.GTC)
                .newClientOrderId(String.valueOf(GenerateUtils.getId())).build());
        return token;
    }

    private String soldLog(String token) throws Exception {
        JSONArray logs = post("/api/logs/list", token, "pageNum", "1", "pageSize", "20").getJSONObject("result").getJSONArray("list");
        // Returns the first log title containing the hang-sell success text, or null if none has
        // appeared yet.
        return logs.stream().map(l -> ((JSONObject) l).getString("title")).filter(t -> t.contains("挂卖成功")).findFirst().orElse(null);
    }

    @Test
    void hangSellIsRecordedWhenFilledAndPlacedAgainAtTheCurrentPriceWhenOpen() throws Exception {
        String filled = hangSell("k12q1", "42500");
        String open = hangSell("k12q2", "50000");
        // Waits up to 60 rounds of 500 ms, about 30 seconds, until both users have a sale logged.
        for (int i = 0; i < 60 && (soldLog(filled) == null || soldLog(open) == null); i++) {
            Thread.sleep(500);
        }
        assertNotNull(soldLog(filled));
        // The sale placed at 42500 is logged at that price.
        assertTrue(soldLog(filled).endsWith("成交价格:42500"));
        // Reads the current BTC price from the same exchange file the in-memory exchange uses.
        Properties market = new Properties();
        try (Reader reader = Files.newBufferedReader(EXCHANGE_FILE)) {
            market.load(reader);
        }
        // The order placed at 50000 ends up logged at the current market price instead of its own.
        assertTrue(soldLog(open).endsWith("成交价格:" + market.getProperty("price.btcusdt")));
    }
}

/*
 * Tests manual USDT swap trading under /position. Each user holds an activated code and a key
 * listed with 10000 USDT, bound on bourse 1. The helpers wrap placing an order at lever rate 5,
 * reading open orders and positions by type, and reading the available position size for BTC-USDT.
 * Tests that move price.btcusdt restore it to 43000 in finally, and some read the stored position
 * row through UserPositionTradingonService to check profit and size.
 */
package com.portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.core.pojo.UserPositionTradingon;
import com.portal.service.UserPositionTradingonService;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Manual Huobi USDT-swap trading under /position. */
class SwapTradingTest extends PortalTest {

    @Autowired
    private UserPositionTradingonService positions;

    private String trader(String key) throws Exception {
        String token = activeUser(newPhone(), "V1uGshUN", "100");
        bindKey(token, listKey(key, "usdt", "10000"), 1);
        return token;
    }

    /**
     * Every order sent here uses lever rate 5 and orderPriceType 0. Plan orders are posted
     * directly with orderPriceType 1 and a triggerPrice.
     */
    private JSONObject order(String token, String placeType, String code, String volume, String price, String direction, String offset) throws Exception {
        return post("/position/placeOrder", token, "placeType", placeType, "contractCode", code, "volume", volume, "price", price,
                "direction", direction, "offset", offset, "leverRate", "5", "orderPriceType", "0");
    }

    private JSONObject open(String token, String code, String type) throws Exception {
        // The position read endpoints take the contract as constructCode, while placeOrder takes
        // contractCode.
        return post("/position/queryPositionForType", token, "constructCode", code, "type", type).getJSONObject("result");
    }

    private int available(String token, String type) throws Exception {
        return post("/position/getUserPositionInfo", token, "constructCode", "BTC-USDT", "type", type)
                .getJSONObject("result").getIntValue("available");
    }

    @Test
    void placeOrderWithKeysOnTwoExchangesOpensThePosition() throws Exception {
        String token = trader("k12s1");
        // The same key name is also bound on bourse 2, and the order must still open 2 contracts
        // on type 0.
        bindKey(token, "k12s1", 2);
        assertEquals(200, order(token, "0", "BTC-USDT", "2", "43000", "buy", "open").getIntValue("code"));
        assertEquals(2, available(token, "0"));
    }

    @Test
    void placeOrderAnswersTheCodesMessages() throws Exception {
        String token = trader("k12s2");
        // placeType 2 is outside the accepted position types, 1000000 contracts exceed the
        // available margin, and XYZ-USDT is not a known contract.
        assertEquals("仓位类型错误", order(token, "2", "BTC-USDT", "1", "43000", "buy", "open").getString("message"));
        assertEquals("可用担保资产不足", order(token, "0", "BTC-USDT", "1000000", "43000", "buy", "open").getString("message"));
        assertEquals("合约不存在", order(token, "0", "XYZ-USDT", "1", "43000", "buy", "open").getString("message"));
    }

    @Test
    void lightningCloseClosesPartOfThePosition() throws Exception {
        String token = trader("k12s3");
        String other = trader("k16s3");
        order(other, "0", "BTC-USDT", "1", "39000", "buy", "open");
        order(token, "0", "BTC-USDT", "3", "43000", "buy", "open");
        setLine("price.btcusdt", "44000");
        try {
            // Two lightning closes of 1 contract at 44000 leave 1 of the 3 contracts open.
            for (int i = 0; i < 2; i++) {
                JSONObject closed = post("/position/lightningLiquidation", token, "type", "0", "constructCode", "BTC-USDT", "volume", "1",
                        "direction", "sell", "offset", "close", "playType", "1");
                assertEquals(200, closed.getJSONObject("result").getIntValue("code"));
            }
        } finally {
            setLine("price.btcusdt", "43000");
        }
        assertEquals(1, available(token, "0"));
        assertEquals(1, open(other, "BTC-USDT", "0").getJSONArray("fixedList").size());
        // The last contract is closed at 43000, its opening price.
        ok(order(token, "0", "BTC-USDT", "1", "43000", "sell", "close"));
        assertEquals(0, available(token, "0"));
        // each lightning close of 1 contract of 0.001 BTC gained 1, and the last close at 43000 nothing
        assertEquals(0, new BigDecimal(2).compareTo(positions.getOne(new LambdaQueryWrapper<UserPositionTradingon>()
                .eq(UserPositionTradingon::getUserId, info(token).getLong("id"))).getProfit()));
        // The newest asset-flow entry is the fee of that last close, 0.001.
        JSONObject fee = post("/api/user-asset-flow/list", token).getJSONObject("result").getJSONArray("list").getJSONObject(0);
        assertEquals("合约逐仓下单卖出扣除 类型：limit", fee.getString("describe"));
        assertEquals(0, fee.getBigDecimal("amount").compareTo(new BigDecimal("0.001")));
        JSONObject noKey = post("/position/lightningLiquidation", newUser(newPhone()), "type", "0", "constructCode", "BTC-USDT",
                "volume", "1", "direction", "sell", "offset", "close", "playType", "1");
        // A user without a key gets no result.
        assertNull(noKey.get("result"));
    }

    @Test
    void takeProfitAndStopLossAreListedUntilCancelled() throws Exception {
        String token = trader("k12s4");
        order(token, "0", "BTC-USDT", "2", "43000", "buy", "open");
        // A take profit at 50000 and a stop loss at 30000 on 1 of 2 contracts are listed as two
        // entries. Cancelling one with canlType 2 leaves one.
        assertEquals(200, post("/position/doPositionForType", token, "constructCode", "BTC-USDT", "direction", "sell", "type", "0",
                "volume", "1", "tpTriggerPrice", "50000", "slTriggerPrice", "30000").getIntValue("code"));
        JSONArray tpsl = open(token, "BTC-USDT", "0").getJSONArray("profitAndLossList");
        assertEquals(2, tpsl.size());
        post("/position/cancelOrder", token, "constructCode", "BTC-USDT", "orderId", tpsl.getJSONObject(0).getString("orderId"),
                "canlType", "2", "type", "0");
        assertEquals(1, open(token, "BTC-USDT", "0").getJSONArray("profitAndLossList").size());
        // Type 1 holds no position, and the refusal carries an err_code of 1048 in its message.
        JSONObject refused = post("/position/doPositionForType", token, "constructCode", "BTC-USDT", "direction", "sell", "type", "1",
                "volume", "1", "tpTriggerPrice", "50000");
        assertTrue(refused.getString("message").contains("\"err_code\":1048"));
    }

    @Test
    void closingPlanOrderTakesItsVolumeOffThePosition() throws Exception {
        String token = trader("k26s1");
        order(token, "0", "BTC-USDT", "2", "43000", "buy", "open");
        ok(post("/position/placeOrder", token, "placeType", "0", "contractCode", "BTC-USDT", "volume", "1", "triggerPrice", "50000",
                "direction", "sell", "offset", "close", "leverRate", "5", "orderPriceType", "1"));
        // A closing plan order for 1 of 2 contracts lowers the open row's positionNum to 1 even
        // though the price has not reached its 50000 trigger.
        assertEquals(0, BigDecimal.ONE.compareTo(new BigDecimal(positions.getOne(new LambdaQueryWrapper<UserPositionTradingon>()
                .eq(UserPositionTradingon::getUserId, info(token).getLong("id")).eq(UserPositionTradingon::getState, 0)).getPositionNum())));
    }

    @Test
    void cancelOrderCancelsLimitAndPlanOrders() throws Exception {
        String token = trader("k12s5");
        order(token, "1", "ETH-USDT", "3", "2000", "buy", "open");
        post("/position/placeOrder", token, "placeType", "1", "contractCode", "ETH-USDT", "volume", "1", "triggerPrice", "2600",
                "direction", "buy", "offset", "open", "leverRate", "5", "orderPriceType", "1");
        JSONObject orders = open(token, "ETH-USDT", "1");
        // Limit orders are cancelled by orderIdStr with canlType 0, and plan orders by orderId
        // with canlType 1.
        String limitId = orders.getJSONArray("fixedList").getJSONObject(0).getString("orderIdStr");
        String planId = orders.getJSONArray("planList").getJSONObject(0).getString("orderId");
        post("/position/cancelOrder", token, "constructCode", "ETH-USDT", "orderId", limitId, "canlType", "0", "type", "1");
        // the limit order's cancel left no open position to update
        ok(post("/position/cancelOrder", token, "constructCode", "ETH-USDT", "orderId", planId, "canlType", "1", "type", "1"));
        orders = open(token, "ETH-USDT", "1");
        assertEquals(0, orders.getJSONArray("fixedList").size());
        // Once both are cancelled, the limit list is empty and the plan list is absent altogether.
        assertNull(orders.get("planList"));
        // A user with no key bound is refused with the unbound-key message.
        assertEquals("apiKey未绑定", post("/position/cancelOrder", newUser(newPhone()), "constructCode", "ETH-USDT", "orderId", limitId,
                "canlType", "0", "type", "1").getString("message"));
    }

    @Test
    void openOrdersPositionAndLeverageAreShown() throws Exception {
        String token = trader("k12s6");
        order(token, "1", "BTC-USDT", "1", "40000", "buy", "open");
        // The limit price comes back as the string 40000, and lever rate 5 must be among the
        // available rates.
        assertEquals("40000", open(token, "BTC-USDT", "1").getJSONArray("fixedList").getJSONObject(0).getString("price"));
        assertTrue(post("/position/getUserPositionLeveRate", token, "constructCode", "BTC-USDT", "type", "1")
                .getJSONObject("result").getString("availableLevelRate").contains("5"));
        // Leaving out type is rejected by request binding with the framework's missing-parameter
        // message.
        assertEquals("Required request parameter 'type' for method parameter type Integer is not present",
                post("/position/getUserPositionInfo", token, "constructCode", "BTC-USDT").getString("message"));
    }

    @Test
    void referenceDataOfAContract() throws Exception {
        // The funding rate line comes back as coinFees. These reference endpoints are called
        // without a token.
        setLine("funding-rate.btcusdt", "0.00012");
        assertEquals(0, post("/position/getUserFees", null, "constructCode", "BTC-USDT").getJSONObject("result")
                .getBigDecimal("coinFees").compareTo(new BigDecimal("0.00012")));
        // Each contract is 0.001 BTC, which is why each earlier lightning close of 1 contract
        // gained 1000 × 0.001 = 1.
        assertEquals("0.001", post("/position/getSwapContractSize", null, "constructCode", "BTC-USDT").getString("result"));
        assertEquals("Required request parameter 'constructCode' for method parameter type String is not present",
                post("/position/getUserFees", null).getString("message"));
    }
}

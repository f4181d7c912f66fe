// Stand-in for the OKEx v5 client: orders on the in-memory exchange in stubs/java/com/core/sim/SimExchange.java.
package com.core.okex.service.trade.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.core.okex.bean.trade.param.PlaceOrder;
import com.core.okex.config.APIConfiguration;
import com.core.sim.SimExchange;

import java.math.BigDecimal;
import java.math.RoundingMode;

import static com.core.okex.config.APIConfiguration.ok;
import static com.core.okex.config.APIConfiguration.text;

public class TradeAPIServiceImpl {

    private final APIConfiguration configuration;

    public TradeAPIServiceImpl(APIConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * A spot order (no posSide; a market buy spends sz of the quote currency, a sell sells sz) or a
     * swap order of sz contracts: buy long and sell short open, sell long and buy short close.
     */
    public JSONObject placeOrder(PlaceOrder order) {
        String key = configuration.key();
        boolean buy = "buy".equals(order.getSide());
        BigDecimal sz = new BigDecimal(order.getSz());
        SimExchange.Order o = order.getPosSide() == null
                ? SimExchange.place(key, order.getInstId(), buy, order.getOrdType(), buy ? null : sz, buy ? sz : null,
                null, null, order.getClOrdId(), null, false)
                : SimExchange.place(key, order.getInstId(), buy, order.getOrdType(), sz.multiply(APIConfiguration.ctVal(order.getInstId())),
                null, null, null, order.getClOrdId(), order.getPosSide(), buy == "short".equals(order.getPosSide()));
        JSONArray data = new JSONArray();
        data.add(new JSONObject(true).fluentPut("ordId", String.valueOf(o.id)).fluentPut("clOrdId", o.clientId));
        return ok(data);
    }

    /** An order; swap sizes in contracts, the fee as a negative amount (base coin on a spot buy, else quote). */
    public JSONObject getOrderDetails(String instId, String ordId, String clOrdId) {
        SimExchange.Order o = SimExchange.order(configuration.key(), ordId, clOrdId);
        BigDecimal ctVal = o.swap() ? APIConfiguration.ctVal(o.symbol) : BigDecimal.ONE;
        BigDecimal sz = o.quoteAmount != null ? o.quoteAmount : o.quantity.divide(ctVal, 8, RoundingMode.DOWN);
        JSONArray data = new JSONArray();
        data.add(new JSONObject(true).fluentPut("ordId", String.valueOf(o.id)).fluentPut("clOrdId", o.clientId)
                .fluentPut("state", o.state).fluentPut("side", o.buy ? "buy" : "sell").fluentPut("sz", text(sz))
                .fluentPut("accFillSz", text(o.filledQuantity.divide(ctVal, 8, RoundingMode.DOWN)))
                .fluentPut("avgPx", text(o.fillPrice)).fluentPut("fee", text(o.fee.negate())));
        return ok(data);
    }
}

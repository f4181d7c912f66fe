// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.client;

import com.core.huobi.client.req.algo.CancelAlgoOrderRequest;
import com.core.huobi.client.req.algo.CreateAlgoOrderRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.enums.AlgoOrderSideEnum;
import com.core.huobi.model.algo.AlgoOrder;
import com.core.huobi.model.algo.CancelAlgoOrderResult;
import com.core.sim.SimExchange;
import java.util.ArrayList;
import java.util.List;

/** Stop-market orders of one api key, kept by client order id; the exchange places them when the price reaches the stop price. */
public class AlgoClient {

    private final HuobiOptions options;

    private AlgoClient(HuobiOptions options) {
        this.options = options;
    }

    public static AlgoClient create(HuobiOptions options) {
        return new AlgoClient(options);
    }

    public String createAlgoOrder(CreateAlgoOrderRequest request) {
        TradeClient.check(options);
        boolean buy = request.getOrderSide() != AlgoOrderSideEnum.SELL;
        try {
            // The account id, order type and time in force of the request are never read here,
            // whereas the real client sends them to the exchange.
            SimExchange.place(options.getApiKey(), request.getSymbol(), buy, "trigger", buy ? null : request.getOrderSize(),
                    buy ? request.getOrderValue() : null, null, request.getStopPrice(), request.getClientOrderId(), null, false);
        } catch (SimExchange.Failure f) {
            throw TradeClient.error(f);
        }
        return request.getClientOrderId();
    }

    /** "created" until the stop price is reached, "triggered" once the order was placed, "canceled" when cancelled before. */
    public AlgoOrder getAlgoOrdersSpecific(String clientOrderId) {
        SimExchange.Order o = find(clientOrderId);
        AlgoOrder order = new AlgoOrder();
        order.setClientOrderId(clientOrderId);
        order.setOrderStatus(!"trigger".equals(o.type) ? "triggered" : "new".equals(o.state) ? "created" : "canceled");
        return order;
    }

    public CancelAlgoOrderResult cancelAlgoOrder(CancelAlgoOrderRequest request) {
        List<String> accepted = new ArrayList<>();
        for (String id : request.getClientOrderIds()) {
            // An unknown client order id throws and ends the whole batch, where the real API lists
            // it as rejected; ids that cannot be cancelled are only left out of accepted.
            SimExchange.Order o = find(id);
            if ("trigger".equals(o.type) && "new".equals(o.state) && "trigger".equals(SimExchange.cancel(options.getApiKey(), null, id).type)) {
                accepted.add(id);
            }
        }
        CancelAlgoOrderResult result = new CancelAlgoOrderResult();
        result.setAccepted(accepted);
        return result;
    }

    private SimExchange.Order find(String clientOrderId) {
        TradeClient.check(options);
        try {
            return SimExchange.order(options.getApiKey(), null, clientOrderId);
        } catch (SimExchange.Failure f) {
            throw TradeClient.error(f);
        }
    }
}

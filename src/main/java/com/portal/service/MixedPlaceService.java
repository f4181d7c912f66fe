package com.portal.service;

import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.pojo.MixedStrategy;

import java.math.BigDecimal;

public interface MixedPlaceService {
    /**
     * Request comes before strategy here, the reverse of MixedPlaceBianService.placeOrder.
     */
    void placeOrder(CreateOrderRequest orderRequest, MixedStrategy mixedStrategy, BigDecimal yestPrice);
}

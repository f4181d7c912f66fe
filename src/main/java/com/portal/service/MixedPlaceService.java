/*
 * Declares one void order placement taking a CreateOrderRequest, its MixedStrategy and a
 * BigDecimal market price, in that order.
 */
package com.portal.service;

import com.core.huobi.client.req.trade.CreateOrderRequest;
import com.core.pojo.MixedStrategy;

import java.math.BigDecimal;

public interface MixedPlaceService {
    void placeOrder(CreateOrderRequest orderRequest, MixedStrategy mixedStrategy, BigDecimal marketPrice);
}

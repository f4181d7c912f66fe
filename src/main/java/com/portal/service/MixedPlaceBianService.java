/*
 * Declares one void order placement from a strategy, an OrderRequest and an int mode.
 */
package com.portal.service;

import com.core.bian.request.OrderRequest;
import com.core.pojo.MixedStrategy;

public interface MixedPlaceBianService {
    void placeOrder(MixedStrategy mixedStrategy, OrderRequest orderRequest, int mode);
}

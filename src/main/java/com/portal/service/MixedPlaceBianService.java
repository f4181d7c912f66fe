package com.portal.service;

import com.core.bian.request.OrderRequest;
import com.core.pojo.MixedStrategy;

public interface MixedPlaceBianService {
    /**
     * Strategy comes before request here, the reverse of MixedPlaceService.placeOrder.
     */
    void placeOrder(MixedStrategy mixedStrategy, OrderRequest orderRequest, int i);
}

/*
 * Declares placing a position-robot order from a strategy, a request form, an integer type and a
 * switched string.
 */
package com.portal.service;

import com.core.pojo.PositionrbtStragy;
import com.portal.form.BianOrderPositionRbt;

public interface BianPositionrbtService {

    void placeOrder(PositionrbtStragy strategy, BianOrderPositionRbt request, Integer type, String switched);
}

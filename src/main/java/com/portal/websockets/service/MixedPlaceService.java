/*
 * Contract for one ticker snapshot shared by all callers, wrapped in a CommonResult.
 */
package com.portal.websockets.service;

import com.common.result.CommonResult;

public interface MixedPlaceService {
    CommonResult getTickers();
}

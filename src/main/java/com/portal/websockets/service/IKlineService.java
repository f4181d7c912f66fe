/*
 * Contract for a per-user, per-symbol ticker snapshot wrapped in a CommonResult.
 */
package com.portal.websockets.service;

import com.common.result.CommonResult;

public interface IKlineService {
    CommonResult getTickers(Long userId, String symbolName);
}

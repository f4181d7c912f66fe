/*
 * Contract for a user's positions filtered by symbol and type, wrapped in a CommonResult.
 */
package com.portal.websockets.service;

import com.common.result.CommonResult;

public interface WsUserPositonService {
    CommonResult getTickers(Long userId, String symbolName, String type);
}

/*
 * Declares a single no-argument call returning tickers wrapped in a CommonResult.
 */
package com.portal.service;

import com.common.result.CommonResult;

/**
 * @Description: K线业务类
 */
public interface IKlineService {

    CommonResult getTickers();
}

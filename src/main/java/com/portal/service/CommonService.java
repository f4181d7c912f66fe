/*
 * Declares sending an SMS to a phone for a user, with an integer type.
 */
package com.portal.service;

import com.common.result.CommonResult;

public interface CommonService {

    CommonResult sendSms(Long userId, Integer type, String phone);
}

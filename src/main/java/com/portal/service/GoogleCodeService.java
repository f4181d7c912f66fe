/*
 * Declares no MyBatis-Plus base; every method takes a userId, and verification receives the code
 * as a Long and returns a Boolean.
 */
package com.portal.service;

import com.common.result.CommonResult;
import com.core.response.GoogleCodeResponse;
import com.portal.form.GoogleForm;

public interface GoogleCodeService {

    GoogleCodeResponse getSecret(Long userId);

    Boolean verifyGoogleCode(Long code, Long userId);

    CommonResult binding(GoogleForm googleForm, Long userId);

}

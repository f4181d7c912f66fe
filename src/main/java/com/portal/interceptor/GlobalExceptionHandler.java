/*
 * Catches any exception thrown from a controller, prints its stack trace and returns a
 * CommonResult error built from the exception message as the response body.
 */
package com.portal.interceptor;

import com.common.result.CommonResult;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class GlobalExceptionHandler {

	@ExceptionHandler(value = Exception.class)
    @ResponseBody
    public CommonResult defaultErrorHandler(Exception e) {
		e.printStackTrace();
        return CommonResult.error(e.getMessage());
    }
}

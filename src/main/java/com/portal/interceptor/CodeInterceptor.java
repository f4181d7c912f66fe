/*
 * Lets a request through only for a currently activated user. The resolver's getUser turns the
 * token into a freshly loaded user. A missing user gets the login-lost JSON result, an inactive or
 * expired one gets an error result, and in both cases the handler is skipped.
 */
package com.portal.interceptor;

import com.common.result.CommonResult;
import com.core.pojo.User;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Lets a request through only when the user holds an activation code that has not expired.
 */
public class CodeInterceptor implements HandlerInterceptor {

    /**
     * Filled by Spring, so this interceptor only works when it is registered as a Spring-managed
     * bean.
     */
    @Autowired
    private LoginUserHandlerMethodArgumentResolver loginUserResolver;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        User user = loginUserResolver.getUser(request);
        if (user == null) {
            return LoginHandleInterceptor.refuse(response, CommonResult.loginLose());
        }
        // A null expiry time counts as not expired, so only a stored date earlier than now blocks
        // the request.
        boolean expired = user.getExpireTime() != null && user.getExpireTime().before(new Date());
        if (user.getIsActive() == null || user.getIsActive() != 1 || expired) {
            return LoginHandleInterceptor.refuse(response, CommonResult.error("未购买激活码"));
        }
        return true;
    }
}

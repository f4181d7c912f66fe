/*
 * Admits a request only when a logged-in user is found from it and at least one CurrencyMandate
 * row matches that user and their current bourseId; otherwise it hands a login-lost or bind-api
 * error to LoginHandleInterceptor.refuse and returns its result.
 */
package com.portal.interceptor;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.result.CommonResult;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.User;
import com.portal.service.CurrencyMandateService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Lets a request through only when the user has bound api keys for the current exchange.
 */
public class ApiInterceptor implements HandlerInterceptor {

    /**
     * Both fields are filled only when the interceptor is created as a Spring bean; an instance
     * built with new keeps them null.
     */
    @Autowired
    private LoginUserHandlerMethodArgumentResolver loginUserResolver;

    @Autowired
    private CurrencyMandateService currencyMandateService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        User user = loginUserResolver.getUser(request);
        if (user == null) {
            return LoginHandleInterceptor.refuse(response, CommonResult.loginLose());
        }
        LambdaQueryWrapper<CurrencyMandate> lambda = new LambdaQueryWrapper<>();
        // If the user's bourseId is null, the SQL compares with NULL, matches no row, and the
        // request is refused.
        lambda.eq(CurrencyMandate::getUserId, user.getId())
                .eq(CurrencyMandate::getCurrencyId, user.getBourseId());
        if (currencyMandateService.count(lambda) == 0) {
            return LoginHandleInterceptor.refuse(response, CommonResult.error("请先绑定api"));
        }
        return true;
    }
}

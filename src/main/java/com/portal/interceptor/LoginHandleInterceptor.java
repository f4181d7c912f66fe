/*
 * Admits a request only when its auth token exists as a key in Redis. Also holds the shared
 * refusal writer that both interceptors use to answer with a JSON CommonResult instead of running
 * the handler.
 */
package com.portal.interceptor;

import com.common.result.CommonResult;
import com.common.utils.GeneralUtils;
import com.common.utils.JsonUtils;
import com.common.utils.RedisUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

public class LoginHandleInterceptor implements HandlerInterceptor {

    @Autowired
    private RedisUtils redisUtils;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String token = GeneralUtils.getAuthToken(request);
        // Only the key's presence is checked here; the value stored under it is read later by the
        // argument resolver.
        if (StringUtils.isEmpty(token) || !redisUtils.hasKey(token)) {
            return refuse(response, CommonResult.loginLose());
        }
        return true;
    }

    /**
     * Writes the result as the UTF-8 JSON body of a refused request.
     */
    static boolean refuse(HttpServletResponse response, CommonResult result) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JsonUtils.objectToJson(result));
        // Returning false tells Spring MVC to stop the chain, so the JSON written above is the
        // whole response.
        return false;
    }
}

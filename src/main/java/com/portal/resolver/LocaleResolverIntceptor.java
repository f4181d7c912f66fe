package com.portal.resolver;

import com.common.utils.RedisUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Stores the request's language (Accept-Language) under the Redis key "language": "en_US" for
 * English, else (also without the header) "zh_CN".
 */
public class LocaleResolverIntceptor implements HandlerInterceptor {

    @Autowired
    private RedisUtils redisUtils;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        boolean english = request.getHeader("Accept-Language") != null
                && Locale.ENGLISH.getLanguage().equals(request.getLocale().getLanguage());
        String language = english ? "en_US" : "zh_CN";
        redisUtils.set("language", language);
        return true;
    }
}

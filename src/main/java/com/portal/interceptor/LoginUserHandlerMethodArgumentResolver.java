/*
 * Turns the request's auth token into the logged-in user. The token keys a Redis entry holding the
 * user as JSON, and that entry yields the user id. The id is injected into controller parameters
 * that are marked with LoginUser and typed Long, or is used to reload the full user from
 * UserService. A missing or unknown token gives null.
 */
package com.portal.interceptor;

import com.common.utils.GeneralUtils;
import com.common.utils.JsonUtils;
import com.common.utils.RedisUtils;
import com.core.pojo.User;
import com.portal.annotation.LoginUser;
import com.portal.service.UserService;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class LoginUserHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    @Autowired
    private RedisUtils redisUtils;

    @Autowired
    private UserService userService;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Both checks must hold; a LoginUser parameter of any other type is left to other
        // resolvers.
        return parameter.hasParameterAnnotation(LoginUser.class) && Long.class.isAssignableFrom(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        return getUserId(webRequest.getNativeRequest(HttpServletRequest.class));
    }

    /**
     * The id of the user logged in with the request's token, or null without a valid token.
     */
    public Long getUserId(HttpServletRequest request) {
        String token = GeneralUtils.getAuthToken(request);
        // An empty token skips Redis entirely, and a token with no stored entry also ends in null.
        String json = StringUtils.isEmpty(token) ? null : redisUtils.get(token);
        User user = json == null ? null : JsonUtils.jsonToPojo(json, User.class);
        return user == null ? null : user.getId();
    }

    /**
     * The user logged in with the request's token, as stored now, or null without a valid token.
     */
    public User getUser(HttpServletRequest request) {
        Long userId = getUserId(request);
        // The stored JSON only supplies the id; the user is read again so callers see it as
        // UserService returns it now, not the copy kept under the token.
        return userId == null ? null : userService.getById(userId);
    }
}

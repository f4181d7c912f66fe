package com.common.utils;

import javax.servlet.http.HttpServletRequest;

public class GeneralUtils {

    /**
     * The login token, sent in the request header "token" as the login reply names it.
     */
    public static String getAuthToken(HttpServletRequest request) {
        return request.getHeader("token");
    }
}

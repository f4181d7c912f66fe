/*
 * Finds a request's client IP, preferring proxy headers in a fixed order, and looks up a city for
 * an IP.
 */
package com.common.utils;

import com.core.ip.IpLocator;

import javax.servlet.http.HttpServletRequest;

public class IpUtils {

    private static final String[] PROXY_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    public static String getIpAddr(HttpServletRequest request) {
        for (String header : PROXY_HEADERS) {
            String ip = request.getHeader(header);
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                // A header may hold a comma-separated chain of hops, and only the first entry,
                // trimmed, is kept.
                return ip.split(",")[0].trim();
            }
        }
        // Used only when no header holds a usable value.
        return request.getRemoteAddr();
    }

    public static String getCity(String ip) {
        return IpLocator.getCity(ip);
    }
}

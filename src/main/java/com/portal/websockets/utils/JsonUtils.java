/*
 * Turns a map into a string by delegating to a new WebSocketMessageFilter on each call.
 */
package com.portal.websockets.utils;

import com.portal.websockets.filter.WebSocketMessageFilter;

import java.util.Map;

public class JsonUtils {

    public static String stringify(Map map) {
        return new WebSocketMessageFilter().stringify(map);
    }
}

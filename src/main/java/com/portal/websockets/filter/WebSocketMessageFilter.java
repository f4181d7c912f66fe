/*
 * Handles one incoming WebSocket text frame: a frame containing "ping" gets a "pong" reply, and
 * any other frame is parsed from JSON into a map.
 */
package com.portal.websockets.filter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.websocket.Session;

public class WebSocketMessageFilter {
    public Map getFilterMsg (Session session, ReentrantLock reentrantLock, String msg){
        try {
            // This is a substring match, so a frame with "ping" anywhere, even inside a JSON
            // value, is answered and not parsed; if the session is closed, the method falls
            // through and returns null.
            if(msg.contains("ping")){
                if(session.isOpen()) {
                    // The caller's lock serializes this send with any other sends that share the
                    // same lock on the session.
                    reentrantLock.lock();
                    try {
                        session.getAsyncRemote().sendText("pong");
                        return null;
                    } finally {
                        reentrantLock.unlock();
                    }
                }
            }else{
                return parse(msg);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    public Map parse(String json){
        ObjectMapper om = new ObjectMapper();
        Map map = new HashMap();
        try{
            // If the JSON cannot be read, the empty map created above is returned instead.
            map = om.readValue(json, Map.class);
        }catch (IOException e) { }
        return map;
    }
    public String stringify(Map map){
        String json = "";
        ObjectMapper om = new ObjectMapper();
        try {
            json = om.writeValueAsString(map);
        }catch (JsonProcessingException e){ }
        return json;
    }
}

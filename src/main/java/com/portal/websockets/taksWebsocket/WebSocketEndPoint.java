/*
 * Keeps open websocket sessions keyed by user id in a shared concurrent map and pushes text to
 * chosen users or to every stored user.
 */
package com.portal.websockets.taksWebsocket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

/**
 * The websocket sessions of the users, by user id, that SendMessageService pushes to.
 */
public class WebSocketEndPoint {

    public static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    public static void sendToUser(List<String> userIds, String message) {
        for (String userId : userIds) {
            Session session = SESSIONS.get(userId);
            // Missing or closed sessions are skipped. Sends are asynchronous, and no delivery
            // result is checked.
            if (session != null && session.isOpen()) {
                session.getAsyncRemote().sendText(message);
            }
        }
    }

    public static void batchSend(String message) {
        // A snapshot of the keys is taken, so sessions added or removed during the loop don't
        // change who is sent to.
        sendToUser(List.copyOf(SESSIONS.keySet()), message);
    }
}

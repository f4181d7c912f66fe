/*
 * Declares send operations that take a map or a message and return a string, plus position-update
 * calls.
 */
package com.portal.websockets.taksWebsocket.service;

import java.util.Map;

public interface SendMessageService {

    String sendToUser(Map<String, Object> map);

    String batchSend(String message);

    Map taskSendByUserId();

    void updatePositionrbtByUserId();

    void updatePositionrbtByUserIdNew(Long userId, Long bourseId);
}

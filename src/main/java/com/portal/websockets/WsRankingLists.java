/*
 * Serves a per-connection WebSocket endpoint at
 * /websocket/local/getRankingLists/{userId}/{symbolName}. onOpen copies both path values onto the
 * instance and registers it in the static webSockets set, and onClose removes it. Each incoming
 * message calls IKlineService.getTickers with the stored userId and symbolName, so it relies on
 * the fields set in onOpen. sendMessage writes one string to every registered open session, not
 * only to this connection's user.
 */
package com.portal.websockets;

import com.portal.websockets.service.IKlineService;
import com.portal.websockets.utils.SpringUtils;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import lombok.Data;
import org.java_websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Data
@Component
@ServerEndpoint(value = "/websocket/local/getRankingLists/{userId}/{symbolName}")
public class WsRankingLists {

    private static final Logger log = LoggerFactory.getLogger(WsRankingLists.class);

    //超时时间为两分钟
    public static long MAX_TIME_OUT = 2 * 60 * 1000L;

    /**
     * 用来存放每个客户端对应的WsRankingLists对象。
     */
    public static CopyOnWriteArraySet<WsRankingLists> webSockets = new CopyOnWriteArraySet<>();

    private static volatile CopyOnWriteArraySet<String> userIds = new CopyOnWriteArraySet<>();

    private ReentrantLock reentrantLock = new ReentrantLock();
    /**
     * 节点客户端连接，用来连接远程服务端
     */
    private WebSocketClient webSocketClient;

    /**
     * 节点服务端session
     */
    private Session session;

    /**
     * 标识
     */
    private String mark;

    /**
     * symbol名称
     */
    private String symbolName;

    private Long userId;

    /**
     * 当连接建立
     */
    @OnOpen
    public void onOpen(Session session, @PathParam("userId") Long userId, @PathParam("symbolName") String symbolName) {
        // Any exception during registration is only logged and not rethrown. Steps after the
        // failing one are then skipped; for example, the session may be in webSockets without its
        // timeout set.
        try {
            this.mark = "userId";
            this.session = session;
            this.symbolName = symbolName;
            this.userId = userId;
            webSockets.add(this);
            session.setMaxIdleTimeout(MAX_TIME_OUT);
            userIds.add(mark);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * 当连接关闭
     */
    @OnClose
    public void onClose() {
        try {
            webSockets.remove(this);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * 当收到消息
     */
    @OnMessage
    public void onMessage(String message) {
        // 从Spring容器中获取服务
        IKlineService iKlineService = (IKlineService) SpringUtils.getBean("IKlineServiceImpl");
        iKlineService.getTickers(userId, symbolName);
    }


    public void sendMessage(String message) {
        for (WsRankingLists webSocket : webSockets) {
            try {
                //回话是否打开。
                if (webSocket.session.isOpen()) {
                    reentrantLock.lock();
                    try {
                        webSocket.session.getAsyncRemote().sendText(message);
                    } finally {
                        reentrantLock.unlock();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

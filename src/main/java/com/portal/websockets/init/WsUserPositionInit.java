/*
 * Every second, starting at once, pushes each user-position connection its own positions, looked
 * up by that connection's user id, symbol and type, as {"result": {"list": ...}} JSON. The work
 * runs on a two-thread scheduled pool created at bean startup. A run does nothing when no
 * connection is registered.
 */
package com.portal.websockets.init;

import com.portal.service.UserPositionRecordsService;
import com.portal.websockets.WsUserPositionLists;
import com.portal.websockets.service.WsUserPositonService;
import com.portal.websockets.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
* 用户持仓信息推送服务
*/
@Component
public class WsUserPositionInit {
    private static final Logger log = LoggerFactory.getLogger(WsUserPositionInit.class);
    @Autowired
    private WsUserPositionLists wsUserPositionLists;
    @Autowired
    private WsUserPositonService wsUserPositonService;
    @Autowired
    UserPositionRecordsService userPositionRecordsService;
    @PostConstruct
    public void pushLocalMarket() {
        try{
            int [] delaySeconds = new int[]{1};
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                try {

                    if (wsUserPositionLists.webSockets.size() > 0) {
                        // One result map is reused for all connections. Its "result" entry is
                        // replaced on each iteration and serialized right away, so each message
                        // carries only that connection's list.
                        Map result = new HashMap<>();
                        Long userId = null;
                        String symbolName = null;
                        String type = null;
                        // 每个连接只收到自己的用户、交易对与类型的持仓
                        for(WsUserPositionLists webSocket: wsUserPositionLists.webSockets) {
                            userId = webSocket.getUserId();
                            symbolName = webSocket.getSymbolName();
                            type = webSocket.getType();
                            Map<String,Object> map = new HashMap<>();
                            // The service is queried for every connection, even one whose session
                            // is closed and will not receive the message.
                            map.put("list", wsUserPositonService.getTickers(userId, symbolName, type).getResult());
                            result.put("result", map);
                            if (webSocket.getSession().isOpen()) {
                                webSocket.getSession().getAsyncRemote().sendText(JsonUtils.stringify(result));
                            }
                        }
                    }
                } catch (Exception e1) {
                    log.error(e1.getMessage(), e1);
                    delaySeconds[0] = 50;
                }
            }, 0, delaySeconds[0], TimeUnit.SECONDS);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

/*
 * Every second, starting at once, builds a ticker snapshot for each ranking-list connection from
 * that connection's user and symbol, and sends it as {"result": ...} JSON to the sessions still
 * open. The task runs on a two-thread scheduled pool created at bean startup.
 */
package com.portal.websockets.init;

import com.portal.websockets.WsRankingLists;
import com.portal.websockets.service.IKlineService;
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
* 定时向排行榜连接推送成交与行情数据
*/
@Component
public class GetTickers {
    private static final Logger log = LoggerFactory.getLogger(GetTickers.class);
    @Autowired
    private WsRankingLists wsRankingLists;
    @Autowired
    private IKlineService iKlineService;
    @PostConstruct
    public void pushLocalMarket() {
        try{
            int [] delaySeconds = new int[]{1};
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
            // With a fixed delay, each run starts one second after the previous one finishes, so
            // slow service calls stretch the cycle instead of overlapping runs.
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                // Catching here keeps the schedule alive, because a scheduled task that throws is
                // not run again. A failure for one connection still skips the remaining
                // connections for that run.
                try {
                    // 每个连接按自己的用户与交易对推送
                    for(WsRankingLists webSocket: wsRankingLists.webSockets) {
                        Map result = new HashMap<>();
                        result.put("result", iKlineService.getTickers(webSocket.getUserId(), webSocket.getSymbolName()).getResult());
                        if (webSocket.getSession().isOpen()) {
                            webSocket.getSession().getAsyncRemote().sendText(JsonUtils.stringify(result));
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

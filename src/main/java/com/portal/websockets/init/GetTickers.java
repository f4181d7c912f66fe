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
            int [] i = new int[]{1};
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                try {
                    if (wsRankingLists.webSockets.size() > 0) {
                        Map result = new HashMap<>();
                        Long userId = null;
                        String symbolName = null;
                        // 只取第一个连接的用户与交易对
                        for(WsRankingLists webSocket: wsRankingLists.webSockets) {
                            userId = webSocket.getUserId();
                            symbolName = webSocket.getSymbolName();
                            break;
                        }
                        result.put("result", iKlineService.getTickers(userId, symbolName).getResult());
                        wsRankingLists.sendMessage(JsonUtils.stringify(result));
                    }
                } catch (Exception e1) {
                    log.error(e1.getMessage(), e1);
                    i[0] = 50;
                }
            }, 0, i[0], TimeUnit.SECONDS);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

/*
 * Once a second, on a single-thread scheduler started at bean startup, fetches one shared ticker
 * snapshot and broadcasts it as {"result": ...} JSON to the mixed-place connections.
 */
package com.portal.websockets.init;

import com.portal.websockets.WsMixedPlace;
import com.portal.websockets.service.MixedPlaceService;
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

@Component
public class MixedPlaceInit {
    private static final Logger log = LoggerFactory.getLogger(MixedPlaceInit.class);
    @Autowired
    private WsMixedPlace wsMixedPlace;
    @Autowired
    private MixedPlaceService mixedPlaceService;
    @PostConstruct
    public void pushLocalMarket() {
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            try {
                // The service is called only when at least one connection exists, and only once
                // per run for all of them, not once per user.
                if (wsMixedPlace.webSockets.size() > 0) {
                    Map result = new HashMap<>();
                    result.put("result", mixedPlaceService.getTickers().getResult());
                    wsMixedPlace.sendMessage(JsonUtils.stringify(result));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }
}

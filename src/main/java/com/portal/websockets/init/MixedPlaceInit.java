package com.portal.websockets.init;

import com.portal.websockets.WsMixedPlace;
import com.portal.websockets.service.MixedPlaceService;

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
    }
}

/*
 * Serves ticker data by delegating to the asset-flow ranking list. It is registered under the bean
 * name MixedPlaceServiceImpl with prototype scope, so every lookup gets a new instance.
 */
package com.portal.service.impl;

import com.common.result.CommonResult;
import com.portal.service.IKlineService;
import com.portal.service.UserAssetFlowService;
import com.portal.websockets.service.MixedPlaceService;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * <p>
 * IKlineService的实现
 * </p>
 */
@Scope(value = "prototype")
@Service(value = "MixedPlaceServiceImpl")
public class IKlineServiceImpl implements IKlineService, MixedPlaceService {

    private static final Logger log = LoggerFactory.getLogger(IKlineServiceImpl.class);
    @Autowired
    UserAssetFlowService userAssetFlowService;

    /**
     * A ParseException from the ranking query is printed, and null is returned instead of a
     * result.
     */
    @Override
    public CommonResult getTickers() {

        CommonResult result=null;
        try {
            result=userAssetFlowService.rankingList(null);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  result;
    }
}

package com.portal.websockets.serviceImpl;

import com.common.result.CommonResult;
import com.portal.service.PositionService;
import com.portal.websockets.service.WsUserPositonService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The user's contract positions of one pair and margin type (0 isolated, 1 cross), as
 * /position/queryPositionForType answers them.
 */
@Service("WsUserPositionServiceImpl")
public class WsUserPositionServiceImpl implements WsUserPositonService {

    @Autowired
    private PositionService positionService;

    @Override
    public CommonResult getTickers(Long userId, String symbolName, String type) {
        return CommonResult.success(positionService.queryPositionForType(symbolName, Integer.valueOf(type), userId));
    }
}

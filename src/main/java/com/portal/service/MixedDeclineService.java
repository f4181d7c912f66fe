package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.MixedDecline;
import com.core.pojo.MixedStrategy;

public interface MixedDeclineService extends IService<MixedDecline> {
    /**
     * Takes the whole MixedStrategy and returns void, so no outcome reaches the caller.
     */
    void startMixed(MixedStrategy mixedStrategy);
}

/*
 * Extends IService CRUD for MixedDecline; its one added call starts from a MixedStrategy and
 * returns nothing.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.MixedDecline;
import com.core.pojo.MixedStrategy;

public interface MixedDeclineService extends IService<MixedDecline> {
    void startMixed(MixedStrategy mixedStrategy);
}

package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.PositionrbtDecline;

/**
 * <p>
 * 仓位商品设置表 服务类
 * </p>
 *
 */
public interface PositionrbtDeclineService extends IService<PositionrbtDecline> {

}

package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.UserErrors;

/**
 * <p>
 * 用户错误订单表 服务类
 * </p>
 *
 */
public interface UserErrorsService extends IService<UserErrors> {

}

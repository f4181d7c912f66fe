package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.UserLoginLogs;

/**
 * <p>
 * 会员登录日志 服务类
 * </p>
 *
 */
public interface UserLoginLogsService extends IService<UserLoginLogs> {

}

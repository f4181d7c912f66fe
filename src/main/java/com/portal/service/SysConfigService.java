/*
 * Service contract for SysConfig records, adding nothing beyond the generic MyBatis-Plus CRUD
 * operations.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.SysConfig;

public interface SysConfigService extends IService<SysConfig> {


}

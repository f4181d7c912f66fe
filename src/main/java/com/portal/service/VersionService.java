package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.Version;
import com.core.response.VersionResponse;

/**
 * <p>
 * 版本表 服务类
 * </p>
 *
 */
public interface VersionService extends IService<Version> {

    /**
     * 查询系统版本
     * @param type
     * @return
     */
    VersionResponse sysVersion(Integer type);

}

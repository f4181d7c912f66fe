/*
 * Generic MyBatis-Plus service for Banner rows, adding no methods.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.Banner;

public interface BannerService extends IService<Banner> {
}

/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Banner rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Banner;

public interface BannerMapper extends BaseMapper<Banner> {
}

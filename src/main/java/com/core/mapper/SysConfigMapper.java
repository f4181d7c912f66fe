/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for SysConfig rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.SysConfig;

public interface SysConfigMapper extends BaseMapper<SysConfig> {
}

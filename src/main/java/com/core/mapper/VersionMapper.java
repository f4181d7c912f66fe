/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Version rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Version;

public interface VersionMapper extends BaseMapper<Version> {
}

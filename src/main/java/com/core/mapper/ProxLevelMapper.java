/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for ProxLevel rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.ProxLevel;

public interface ProxLevelMapper extends BaseMapper<ProxLevel> {
}

/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for UserLevel rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserLevel;

public interface UserLevelMapper extends BaseMapper<UserLevel> {
}

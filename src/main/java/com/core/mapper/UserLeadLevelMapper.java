/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for UserLeadLevel rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserLeadLevel;

public interface UserLeadLevelMapper extends BaseMapper<UserLeadLevel> {
}

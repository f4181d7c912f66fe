/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for UserDecline rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserDecline;

public interface UserDeclineMapper extends BaseMapper<UserDecline> {
}

/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for UserErrors rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserErrors;

public interface UserErrorsMapper extends BaseMapper<UserErrors> {
}

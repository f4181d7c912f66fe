/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for User rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.User;

public interface UserMapper extends BaseMapper<User> {
}

/*
 * MyBatis-Plus mapper for UserStrategy rows; it adds nothing to BaseMapper's inherited CRUD.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserStrategy;

public interface UserStrategyMapper extends BaseMapper<UserStrategy> {
}

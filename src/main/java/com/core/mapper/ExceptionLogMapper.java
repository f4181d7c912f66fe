/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for ExceptionLog rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.ExceptionLog;

public interface ExceptionLogMapper extends BaseMapper<ExceptionLog> {
}

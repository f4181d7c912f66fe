/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Logs rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Logs;

public interface LogsMapper extends BaseMapper<Logs> {
}

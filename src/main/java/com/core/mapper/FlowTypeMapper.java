/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for FlowType rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.FlowType;

public interface FlowTypeMapper extends BaseMapper<FlowType> {
}

/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for PositionSet rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.PositionSet;

public interface PositionSetMapper extends BaseMapper<PositionSet> {
}

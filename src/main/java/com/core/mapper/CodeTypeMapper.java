/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for CodeType rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.CodeType;

public interface CodeTypeMapper extends BaseMapper<CodeType> {
}

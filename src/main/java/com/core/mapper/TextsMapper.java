/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Texts rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Texts;

public interface TextsMapper extends BaseMapper<Texts> {
}

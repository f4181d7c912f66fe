/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Bourse rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Bourse;

public interface BourseMapper extends BaseMapper<Bourse> {
}

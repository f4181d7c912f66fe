/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Straddle rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Straddle;

public interface StraddleMapper extends BaseMapper<Straddle> {
}

/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for StraddleTradingOn rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.StraddleTradingOn;

public interface StraddleTradingOnMapper extends BaseMapper<StraddleTradingOn> {
}

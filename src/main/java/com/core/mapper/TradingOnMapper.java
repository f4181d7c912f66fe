/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for TradingOn rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.TradingOn;

public interface TradingOnMapper extends BaseMapper<TradingOn> {
}

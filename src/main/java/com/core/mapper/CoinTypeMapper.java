/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for CoinType rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.CoinType;

public interface CoinTypeMapper extends BaseMapper<CoinType> {
}

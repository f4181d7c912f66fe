/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Withdraw rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Withdraw;

public interface WithdrawMapper extends BaseMapper<Withdraw> {
}

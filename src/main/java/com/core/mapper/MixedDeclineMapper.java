/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for MixedDecline rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.MixedDecline;

public interface MixedDeclineMapper extends BaseMapper<MixedDecline> {
}

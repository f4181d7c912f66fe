/*
 * MyBatis-Plus mapper for PositionrbtStragy with two list queries.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.PositionrbtStragy;
import org.apache.ibatis.annotations.Param;

import java.util.List;

public interface PositionrbtStragyMapper extends BaseMapper<PositionrbtStragy> {

    /**
     * Takes no arguments and returns the enabled strategies.
     */
    List<PositionrbtStragy> getEnabled();

    List<PositionrbtStragy> stragyListByTrandnonId(@Param("userId") Long userId);
}

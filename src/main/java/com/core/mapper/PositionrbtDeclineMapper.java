/*
 * MyBatis-Plus mapper for PositionrbtDecline rows plus a batch lookup.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.PositionrbtDecline;
import org.apache.ibatis.annotations.Param;

import java.util.List;

public interface PositionrbtDeclineMapper extends BaseMapper<PositionrbtDecline> {

    /**
     * Fetches decline rows for several strategy ids in one call.
     */
    List<PositionrbtDecline> getByStragyIds(@Param("ids") List<Long> ids);
}

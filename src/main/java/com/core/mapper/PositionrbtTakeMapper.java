/*
 * MyBatis-Plus mapper for PositionrbtTake that adds task lists, a paged position query, strategy
 * switching and running positions.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.core.pojo.PositionrbtTake;
import com.core.query.TakePositionrbtQuery;
import com.core.response.PositionrbtTakeResp;
import com.core.response.PositionrbtTakeRespTask;
import com.core.response.PositionrbtTakeRuningResp;
import org.apache.ibatis.annotations.Param;

import java.util.List;

public interface PositionrbtTakeMapper extends BaseMapper<PositionrbtTake> {

    /**
     * Takes no arguments, so it returns task rows across all users at once.
     */
    List<PositionrbtTakeRespTask> updateUserPositionrbtTask();

    /**
     * Task rows narrowed to one user and one bourse.
     */
    List<PositionrbtTakeRespTask> getTakePositionTask(@Param("userId") Long userId, @Param("bourseId") Long bourseId);

    /**
     * Filters come in one query object bound as "query", and the page sets size and offset.
     */
    Page<PositionrbtTakeResp> getTakePosition(Page<PositionrbtTakeResp> page, @Param("query") TakePositionrbtQuery query);

    /**
     * Callers pass a positionrbt_stragy id: this switches the strategy.
     */
    void updateEnable(@Param("id") Long id, @Param("enabled") boolean enabled);

    /**
     * Returns running positions as response DTOs, with no filter arguments.
     */
    List<PositionrbtTakeRuningResp> getRuningPositions();
}

/*
 * MyBatis-Plus mapper for StraddleRecords that adds profit, count, bill and yesterday-record
 * queries.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.core.pojo.StraddleRecords;
import com.core.response.RecordsResponse;
import com.core.response.StraddleRecordsResponse;
import org.apache.ibatis.annotations.Param;

import java.math.BigDecimal;
import java.util.List;

public interface StraddleRecordsMapper extends BaseMapper<StraddleRecords> {

    /**
     * Sums profit for one strategy id.
     */
    BigDecimal getProfit(@Param("strategyId") Long strategyId);

    /**
     * Counts records for bourse, user and strategy, with the minute argument as an extra filter.
     */
    Integer getRecordsCount(@Param("bourseId") Long bourseId, @Param("userId") Long userId, @Param("strategyId") Long strategyId, @Param("minute") Integer minute);

    /**
     * Bill total for a user, narrowed by an Integer type.
     */
    BigDecimal billHeard(@Param("type") Integer type, @Param("userId") Long userId);

    /**
     * Paged bill rows, filtered by the same type and user as billHeard.
     */
    IPage<StraddleRecordsResponse> billList(Page<StraddleRecordsResponse> page, @Param("type") Integer type, @Param("userId") Long userId);

    List<RecordsResponse> getYesterdayRecords();
}

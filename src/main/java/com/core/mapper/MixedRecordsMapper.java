/*
 * MyBatis-Plus mapper for MixedRecords that adds paged and per-user record lists, yesterday's
 * records and profit and turnover sums.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.core.pojo.MixedRecords;
import com.core.response.RecordsResponse;
import org.apache.ibatis.annotations.Param;

import java.math.BigDecimal;
import java.util.List;

public interface MixedRecordsMapper extends BaseMapper<MixedRecords> {

    /**
     * Filters by user, type, bourse name and symbol, and the page argument sets size and offset.
     */
    Page<MixedRecords> records(Page<MixedRecords> page, @Param("userId") Long userId, @Param("type") Integer type,
                               @Param("bourseName") String bourseName, @Param("symbol") String symbol);

    List<RecordsResponse> getYesterdayRecords();

    List<MixedRecords> getTodayRecords(@Param("userId") Long userId);

    List<MixedRecords> getTotalRecords(@Param("userId") Long userId);

    /**
     * The start and end values bound the rows returned, a manual window kept apart from Page-based
     * paging.
     */
    List<MixedRecords> getTotalRecordsPage(@Param("userId") Long userId, @Param("start") Integer start, @Param("end") Integer end);

    /**
     * The Boolean today flag picks the time window that the profit sum covers.
     */
    BigDecimal getAdminProfit(@Param("today") Boolean today);

    BigDecimal getTurnover(@Param("userId") Long userId, @Param("today") Boolean today);
}

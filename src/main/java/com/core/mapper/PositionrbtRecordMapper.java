/*
 * MyBatis-Plus mapper for PositionrbtRecord with paged search, a profit-rate summary and
 * yesterday's records.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.core.pojo.PositionrbtRecord;
import com.core.query.PositionrbtRecordsQuery;
import com.core.response.PositionrbtProfitRateResp;
import com.core.response.RecordsResponse;
import org.apache.ibatis.annotations.Param;

import java.util.List;

public interface PositionrbtRecordMapper extends BaseMapper<PositionrbtRecord> {

    /**
     * Search filters travel in one query object, bound under the name "query".
     */
    Page<PositionrbtRecord> getRecords(Page<PositionrbtRecord> page, @Param("query") PositionrbtRecordsQuery query);

    /**
     * Returns a single profit-rate summary object for one user.
     */
    PositionrbtProfitRateResp queryProfitRate(@Param("userId") Long userId);

    List<RecordsResponse> getYesterdayRecords();
}

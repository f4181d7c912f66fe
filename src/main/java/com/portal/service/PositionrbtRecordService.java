package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.PositionrbtRecord;
import com.core.query.PositionrbtRecordsQuery;
import com.core.response.RecordsResponse;

import java.util.List;

/**
 * <p>
 * 仓位商品记录表 服务类
 * </p>
 *
 */
public interface PositionrbtRecordService extends IService<PositionrbtRecord> {

    CommonResult<?> getPosition(Long userId, String instId, String instType, Long bourseId);

    CommonResult<?> getTicks(Long userId, Long bourseId);

    /**
     * Paging and filters come from the query object. The other methods are scoped by explicit user
     * or exchange ids.
     */
    CommonResult<?> getRecords(PositionrbtRecordsQuery form);

    CommonResult<?> queryProfitRate(Long userId);

    /**
     * Takes no user or strategy, so it covers every record its implementation selects.
     */
    List<RecordsResponse> getYesterdayRecords();
}

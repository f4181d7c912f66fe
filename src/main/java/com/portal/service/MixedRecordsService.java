/*
 * Extends IService CRUD for MixedRecords with an insert, a query-driven listing and per-day and
 * total record lists.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.MixedRecords;
import com.core.response.RecordsResponse;
import com.portal.query.MixedRecordsQuery;

import java.util.List;

public interface MixedRecordsService extends IService<MixedRecords> {
    boolean insertRecord(MixedRecords mixedRecords);

    CommonResult<?> records(MixedRecordsQuery mixedRecordsQuery);

    /**
     * Takes no userId and returns RecordsResponse objects rather than MixedRecords entities.
     */
    List<RecordsResponse> getYesterdayRecords();

    List<MixedRecords> getTodayRecords(Long userId);

    List<MixedRecords> getTotalRecords(Long userId);

    /**
     * Adds Integer start and end arguments to the userId-only getTotalRecords overload.
     */
    List<MixedRecords> getTotalRecords(Long userId, Integer start, Integer end);
}

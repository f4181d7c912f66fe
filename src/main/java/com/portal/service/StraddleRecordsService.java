/*
 * Adds user-scoped reads for cross-coin trade records to the MyBatis-Plus generic service: two
 * paged listings and one keyed summary map.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.page.CommonPage;
import com.core.pojo.StraddleRecords;
import com.core.query.RecordsQuery;
import com.core.response.StraddleRecordsResponse;
import com.portal.query.StraddleRecordsQuery;

import java.util.Map;

/**
 * <p>
 * 用户跨币种交易记录表 服务类
 * </p>
 *
 */
public interface StraddleRecordsService extends IService<StraddleRecords> {

    CommonPage getList(StraddleRecordsQuery queryForm, Long userId);

    Map<String,Object> billHeard(Long userId);

    /**
     * Unlike getList, takes the shared core query type and returns typed page rows.
     */
    CommonPage<StraddleRecordsResponse> billList(RecordsQuery queryForm, Long userId);
}

/*
 * Extends the MyBatis-Plus IService CRUD for Documentary with an entity-based action and a
 * per-user follow listing.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.Documentary;
import com.core.response.DocumentaryFollowResponse;
import com.portal.query.PageQuery;

public interface DocumentaryService extends IService<Documentary> {

    CommonResult doDocumentary(Documentary documentary);

    /**
     * Takes paging from PageQuery and the user separately as userId.
     */
    DocumentaryFollowResponse followList(PageQuery query, Long userId);
}

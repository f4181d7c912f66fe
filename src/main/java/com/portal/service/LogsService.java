/*
 * Extends IService CRUD for Logs with a paged per-user listing and two void inserts.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.page.CommonPage;
import com.core.pojo.Logs;
import com.portal.query.PageQuery;

public interface LogsService extends IService<Logs> {
    CommonPage getList(PageQuery query, Long currentUserId);

    void insertLogs(String title, Long userId, Integer type, Long bourseId);

    /**
     * Unlike insertLogs, takes no type argument and puts userId first.
     */
    void insertErrorLog(Long userId, String title, Long bourseId);
}

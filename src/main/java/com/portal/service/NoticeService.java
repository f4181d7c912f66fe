/*
 * Same shape as the news service: IService CRUD for Notice plus a PageQuery listing returning
 * CommonPage.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.page.CommonPage;
import com.core.pojo.Notice;
import com.portal.query.PageQuery;

public interface NoticeService extends IService<Notice> {
    CommonPage getList(PageQuery query);
}

/*
 * Extends IService CRUD for News with a PageQuery-driven listing that returns a CommonPage.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.page.CommonPage;
import com.core.pojo.News;
import com.portal.query.PageQuery;

public interface NewsService extends IService<News> {
    CommonPage getList(PageQuery query);
}

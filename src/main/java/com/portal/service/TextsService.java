/*
 * Service contract for Texts records, adding one paged listing, driven by a PageQuery, to the
 * MyBatis-Plus CRUD operations.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.page.CommonPage;
import com.core.pojo.Texts;
import com.portal.query.PageQuery;

public interface TextsService extends IService<Texts> {


    CommonPage getList(PageQuery query);
}

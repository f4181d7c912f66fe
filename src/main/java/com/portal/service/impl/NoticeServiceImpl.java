/*
 * Returns notices one page at a time, newest first, by building a MyBatis-Plus page from the
 * caller's page number and size and wrapping the inherited page result in CommonPage.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.NoticeMapper;
import com.core.page.CommonPage;
import com.core.pojo.Notice;
import com.portal.query.PageQuery;
import com.portal.service.NoticeService;

import org.springframework.stereotype.Service;

@Service
public class NoticeServiceImpl extends ServiceImpl<NoticeMapper, Notice> implements NoticeService {
    @Override
    public CommonPage getList(PageQuery query) {
        Page page = new Page(query.getPageNum(), query.getPageSize());
        LambdaQueryWrapper<Notice> lambda = new QueryWrapper<Notice>().lambda();
        // No condition is added, so every notice row can appear and only the sort order is set.
        lambda.orderByDesc(Notice::getCreateTime);
        return CommonPage.page(page(page, lambda));
    }
}

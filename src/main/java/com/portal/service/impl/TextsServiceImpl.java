/*
 * Pages the stored texts, newest first by creation time, and wraps the result in the shared
 * CommonPage form.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.TextsMapper;
import com.core.page.CommonPage;
import com.core.pojo.Texts;
import com.portal.query.PageQuery;
import com.portal.service.TextsService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 文本 服务实现类
 * </p>
 */
@Service
public class TextsServiceImpl extends ServiceImpl<TextsMapper, Texts> implements TextsService {

    @Override
    public CommonPage getList(PageQuery query) {
        Page page = new Page<>(query.getPageNum(),query.getPageSize());
        LambdaQueryWrapper<Texts> lambda = new QueryWrapper().lambda();
        lambda.orderByDesc(Texts::getCreateTime);
        // Page number and size come straight from the query.
        return CommonPage.page(this.page(page,lambda));
    }
}

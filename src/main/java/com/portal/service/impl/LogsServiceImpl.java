/*
 * Stores and lists per-user log entries through the MyBatis-Plus service base. insertLogs and
 * insertErrorLog each save one Logs row built from their arguments, and getList returns one user's
 * rows one page at a time.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.LogEnum;
import com.core.mapper.LogsMapper;
import com.core.page.CommonPage;
import com.core.pojo.Logs;
import com.core.pojo.User;
import com.portal.query.PageQuery;
import com.portal.service.LogsService;
import com.portal.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogsServiceImpl extends ServiceImpl<LogsMapper, Logs> implements LogsService {

    @Autowired
    private UserService userService;

    @Override
    public CommonPage getList(PageQuery pageQuery,Long userId) {
        User user = userService.getById(userId);
        QueryWrapper<Logs> wrapper = new QueryWrapper<>();
        // Keeps only the given user's rows and orders them by id descending, so higher ids come
        // first.
        wrapper.lambda().eq(Logs::getUserId,userId).orderByDesc(Logs::getId);
        Page<Logs> page = new Page<>(pageQuery.getPageNum().intValue(), pageQuery.getPageSize().intValue());
        // page(page, wrapper) runs the filtered query with the page limits, and CommonPage.page
        // wraps the result for the caller.
        return CommonPage.page(page(page,wrapper));
    }

    @Override
    public void insertLogs(String title, Long userId, Integer type, Long bourseId) {
        save(Logs.builder().title(title).userId(userId).type(type).bourseId(bourseId).build());
    }

    @Override
    public void insertErrorLog(Long userId, String title, Long bourseId) {
        // The type is always the ERROR value of LogEnum, and a fixed invalid-access-key message is
        // appended to the caller's title.
        save(Logs.builder().title(title + " KEY失效 - Signature not valid: Incorrect Access key [Access key错误]").userId(userId).type(LogEnum.ERROR.getType()).bourseId(bourseId).build());
    }

}

/*
 * Serves one user's straddle records in three ways: a filtered, newest-first page of their
 * records, a map holding today's and total profit, and a page of bill entries. The first builds
 * its query with a lambda wrapper, while the other two hand their queries to custom
 * StraddleRecordsMapper methods on baseMapper.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.StraddleRecordsMapper;
import com.core.page.CommonPage;
import com.core.pojo.StraddleRecords;
import com.core.query.QueryLambda;
import com.core.query.RecordsQuery;
import com.core.response.StraddleRecordsResponse;
import com.portal.query.StraddleRecordsQuery;
import com.portal.service.StraddleRecordsService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class StraddleRecordsServiceImpl extends ServiceImpl<StraddleRecordsMapper, StraddleRecords> implements StraddleRecordsService {
    @Override
    public CommonPage getList(StraddleRecordsQuery query,Long userId) {
        Page<StraddleRecords> page=new Page(query.getPageNum(),query.getPageSize());
        LambdaQueryWrapper<StraddleRecords> lambda = QueryLambda.getLambda();
        // The strategy and type filters are applied only when they are supplied, and a null leaves
        // that column unfiltered.
        if(query.getStrategyId()!=null){
            lambda.eq(StraddleRecords::getStraddleStrategyId, query.getStrategyId());
        }
        if(query.getType()!=null){
            lambda.eq(StraddleRecords::getType, query.getType());
        }
        // This filter is always added, which limits the results to the given user.
        lambda.eq(StraddleRecords::getUserId, userId);
        lambda.orderByDesc(StraddleRecords::getCreateTime);
        return CommonPage.page(page(page, lambda));
    }

    @Override
    public Map<String, Object> billHeard(Long userId) {
        Map<String, Object> map=new HashMap<>();
        // The same mapper query runs twice, with 1 for the today figure and null for the total,
        // and each result is stored unchanged under its key.
        BigDecimal todayProfit= baseMapper.billHeard(1,userId);
        BigDecimal totalProfit= baseMapper.billHeard(null,userId);
        map.put("todayProfit",todayProfit);
        map.put("totalProfit",totalProfit);
        return map;
    }

    @Override
    public CommonPage<StraddleRecordsResponse> billList(RecordsQuery query, Long userId) {
        Page<StraddleRecordsResponse> page=new Page(query.getPageNum(),query.getPageSize());
        // The page and the type filter go to the custom mapper query, which returns response rows
        // directly instead of using the inherited page call.
        IPage<StraddleRecordsResponse> responseIPage= baseMapper.billList(page,query.getType(),userId);
        return CommonPage.page(responseIPage);
    }
}

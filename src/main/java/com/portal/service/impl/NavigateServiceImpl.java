/*
 * Returns every navigation row, sorted by sort descending, wrapped in a success result, with no
 * paging or filter.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.mapper.NavigateMapper;
import com.core.pojo.Navigate;
import com.core.query.QueryLambda;
import com.portal.service.NavigateService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 导航表 服务实现类
 * </p>
 *
 */
@Service
public class NavigateServiceImpl extends ServiceImpl<NavigateMapper, Navigate> implements NavigateService {

    @Override
    public CommonResult getList() {
        LambdaQueryWrapper<Navigate> lambda = QueryLambda.getLambda();
        // Highest sort value comes first; rows with equal sort have no fixed order among
        // themselves.
        lambda.orderByDesc(Navigate::getSort);
        return CommonResult.success(list(lambda));
    }
}

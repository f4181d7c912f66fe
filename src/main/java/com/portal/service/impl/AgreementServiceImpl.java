/*
 * Returns the platform agreement for a given type, mapped to its response shape.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.benaMapper.BeanMapper;
import com.core.mapper.AgreementMapper;
import com.core.pojo.Agreement;
import com.core.response.AgreementResponse;
import com.portal.service.AgreementService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 平台协议 服务实现类
 * </p>
 */
@Service
public class AgreementServiceImpl extends ServiceImpl<AgreementMapper, Agreement> implements AgreementService {

    /**
     * @param type 类型：1.注册协议 2.关于我们 3.联系我们
     */
    @Override
    public AgreementResponse getAgreement(Integer type) {
        LambdaQueryWrapper<Agreement> lambda = new QueryWrapper<Agreement>().lambda();
        lambda.eq(Agreement::getType, type);
        // Passing false makes getOne return one row instead of throwing when several match the
        // type; with no match it yields null, which is handed to BeanMapper as is.
        return BeanMapper.map(getOne(lambda, false), AgreementResponse.class);
    }
}

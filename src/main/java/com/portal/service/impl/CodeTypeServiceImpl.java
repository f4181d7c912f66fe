/*
 * Activation code type service. pageList returns every code type in one unpaged list through the
 * inherited list(), and nothing else is added to the generic CRUD methods.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.CodeTypeMapper;
import com.core.pojo.CodeType;
import com.portal.service.CodeTypeService;

import org.springframework.stereotype.Service;

import java.util.List;

/**
 * <p>
 * 激活码类型 服务实现类
 * </p>
 */
@Service
public class CodeTypeServiceImpl extends ServiceImpl<CodeTypeMapper, CodeType> implements CodeTypeService {

    @Override
    public List<CodeType> pageList() {
        return list();
    }
}

package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.FlowTypeMapper;
import com.core.pojo.FlowType;
import com.portal.service.FlowTypeService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 流水订单类型 服务实现类
 * </p>
 */
@Service
public class FlowTypeServiceImpl extends ServiceImpl<FlowTypeMapper, FlowType> implements FlowTypeService {

}

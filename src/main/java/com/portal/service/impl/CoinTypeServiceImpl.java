/*
 * CoinType service exposing only the generic MyBatis-Plus CRUD methods inherited through
 * ServiceImpl.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.CoinTypeMapper;
import com.core.pojo.CoinType;
import com.portal.service.CoinTypeService;

import org.springframework.stereotype.Service;

@Service
public class CoinTypeServiceImpl extends ServiceImpl<CoinTypeMapper, CoinType> implements CoinTypeService {

}

/*
 * Banner service relying only on the generic CRUD methods inherited from MyBatis-Plus ServiceImpl
 * over BannerMapper.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.BannerMapper;
import com.core.pojo.Banner;
import com.portal.service.BannerService;

import org.springframework.stereotype.Service;

@Service
public class BannerServiceImpl extends ServiceImpl<BannerMapper, Banner> implements BannerService {

}

/*
 * Exposes the inherited MyBatis-Plus CRUD operations for PositionrbtDecline records as a Spring
 * service, with no methods of its own.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.PositionrbtDeclineMapper;
import com.core.pojo.PositionrbtDecline;
import com.portal.service.PositionrbtDeclineService;

import org.springframework.stereotype.Service;

@Service
public class PositionrbtDeclineServiceImpl extends ServiceImpl<PositionrbtDeclineMapper, PositionrbtDecline> implements PositionrbtDeclineService {

}

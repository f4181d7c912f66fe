/*
 * Gives UserLoginLogs records MyBatis-Plus's generic CRUD operations through UserLoginLogsMapper,
 * and adds no methods of its own.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.UserLoginLogsMapper;
import com.core.pojo.UserLoginLogs;
import com.portal.service.UserLoginLogsService;

import org.springframework.stereotype.Service;

@Service
public class UserLoginLogsServiceImpl extends ServiceImpl<UserLoginLogsMapper, UserLoginLogs> implements UserLoginLogsService {
}

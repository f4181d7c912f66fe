/*
 * Provides the standard MyBatis-Plus service operations for UserErrors rows through
 * UserErrorsMapper, adding no methods of its own.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.UserErrorsMapper;
import com.core.pojo.UserErrors;
import com.portal.service.UserErrorsService;

import org.springframework.stereotype.Service;

@Service
public class UserErrorsServiceImpl extends ServiceImpl<UserErrorsMapper, UserErrors> implements UserErrorsService {

}

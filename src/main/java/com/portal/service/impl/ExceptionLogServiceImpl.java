/*
 * Writes one exception log row holding a user id, message, type and amount. It runs in its own new
 * transaction, so the row is committed even when the caller's transaction later rolls back.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.ExceptionLogMapper;
import com.core.pojo.ExceptionLog;
import com.portal.service.ExceptionLogService;

import java.math.BigDecimal;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExceptionLogServiceImpl extends ServiceImpl<ExceptionLogMapper, ExceptionLog> implements ExceptionLogService {

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void insertExceptionLog(Long userId,String message,Integer type,BigDecimal amount) {

        ExceptionLog log = new ExceptionLog();
        log.setMessage(message);
        log.setUserId(userId);
        log.setAmount(amount);
        log.setType(type);
        this.save(log);
    }
}

/*
 * Extends IService CRUD for ExceptionLog, adding a void insert of user id, message, integer type
 * and BigDecimal amount.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.ExceptionLog;

import java.math.BigDecimal;

public interface ExceptionLogService extends IService<ExceptionLog> {

    void insertExceptionLog(Long userId, String message, Integer type, BigDecimal amount);

}

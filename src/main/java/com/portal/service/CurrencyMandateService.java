package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.CurrencyMandate;

/**
 * Inherits MyBatis-Plus IService CRUD for CurrencyMandate, and every method declared here also
 * takes a userId.
 */
public interface CurrencyMandateService extends IService<CurrencyMandate> {

    CommonResult apiAuthorization(String apiKey, String api_secret, Long exchange_id, Long userId,String remark);

    CommonResult isAuthorization(Long userId, Long exchange_id);

    Boolean checkApikey(String apiKey, String api_secret, Long userId, String exchange);

    CommonResult delete(Long id,Long userId);

    CommonResult detail(Long id,Long userId);
}

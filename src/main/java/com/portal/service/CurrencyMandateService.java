package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.CurrencyMandate;

/**
 * Inherits MyBatis-Plus IService CRUD for CurrencyMandate, and every method declared here also
 * takes a userId, except checkApikey.
 */
public interface CurrencyMandateService extends IService<CurrencyMandate> {

    CommonResult apiAuthorization(String apiKey, String secretkey, Long userId, Long currencyId,String passphrase);

    CommonResult isAuthorization(Long currencyId, Long userId);

    Boolean checkApikey(String apiKey, String secretkey, Long currencyId, String passphrase);

    CommonResult delete(Long currencyId,Long userId);

    CommonResult detail(Long currencyId,Long userId);
}

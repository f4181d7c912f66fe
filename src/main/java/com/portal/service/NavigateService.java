/*
 * Extends IService CRUD for Navigate with one no-argument listing returned as a CommonResult.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.Navigate;

public interface NavigateService extends IService<Navigate> {
    CommonResult getList();
}

/*
 * ActivationCode service declaring purchase from a form, activation by code string and a paged
 * list, each taking the acting user's id.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.ActivationCode;
import com.portal.form.ActivationCodeForm;
import com.portal.query.PageQuery;

public interface ActivationCodeService extends IService<ActivationCode> {

    CommonResult buy(ActivationCodeForm code, Long userId);

    CommonResult active(String code, Long userId);

    CommonPage getList(PageQuery query, Long userId);
}

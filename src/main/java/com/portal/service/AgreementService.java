package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.Agreement;
import com.core.response.AgreementResponse;

/**
 * Service for Agreement rows, plus a lookup of the agreement response by type.
 */
public interface AgreementService extends IService<Agreement> {

    AgreementResponse getAgreement(Integer type);
}

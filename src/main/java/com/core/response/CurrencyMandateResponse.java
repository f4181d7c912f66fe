/*
 * API view of an exchange authorization holding the record id, owner user id, exchange id in
 * currencyId, and the apikey and secretkey strings.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * No passphrase field: BeanUtils.copyProperties would copy it unmasked.
 */
@Data
@ApiModel("币种授权详情")
public class CurrencyMandateResponse {

    private Long id;

    private Long userId;

    @ApiModelProperty("交易所id")
    private Long currencyId;

    @ApiModelProperty("apikey")
    private String apikey;

    @ApiModelProperty("secretkey")
    private String secretkey;
}

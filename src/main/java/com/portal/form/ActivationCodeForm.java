/*
 * Carries a request to buy activation codes: which code type, how many, and the payment password
 * that authorizes the purchase.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "购买激活码表单")
public class ActivationCodeForm {

    @ApiModelProperty(value = "激活码类型id", required = true)
    private Long codeTypeId;

    @ApiModelProperty(value = "购买数量", required = true)
    private Integer num;

    @ApiModelProperty(value = "支付密码", required = true)
    private String payPassword;
}

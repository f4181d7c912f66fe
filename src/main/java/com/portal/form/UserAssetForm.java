/*
 * Requests a USDT withdrawal: the amount and destination address, authorized by the payment
 * password and an SMS code.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel(value = "提币表单")
public class UserAssetForm {

    @ApiModelProperty(value = "支付密码", required = true)
    private String password;

    @ApiModelProperty(value = "短信验证码", required = true)
    private String code;

    /**
     * BigDecimal keeps the requested amount exact, so 0.1 is not turned into a binary double.
     */
    @ApiModelProperty(value = "提币数量", required = true)
    private BigDecimal amount;

    @ApiModelProperty(value = "提币地址", required = true)
    private String usdtAddr;
}

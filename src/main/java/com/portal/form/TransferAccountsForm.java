/*
 * Carries an account-to-account transfer request (receiving account, BigDecimal amount,
 * verification code, payment password); Lombok @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @Description: 互转表单数据
 */
@Data
@ApiModel(value = "互转表单数据")
public class TransferAccountsForm implements Serializable
{
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "接收账户", required = true)
    private String receiveAccount;

    @ApiModelProperty(value = "转出数量", required = true)
    private BigDecimal transferOutQuantity;

    @ApiModelProperty(value = "验证码", required = true)
    private String checkCode;

    @ApiModelProperty(value = "支付密码", required = true)
    private String payPassword;

    /**
     * Marked not required and described as not sent by the front end, so it is null unless set
     * after binding.
     */
    @ApiModelProperty(value = "用户id 注：前端不用传", required = false)
    private Long userId;

}

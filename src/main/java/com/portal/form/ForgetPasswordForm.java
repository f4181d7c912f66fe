/*
 * Carries a password reset: the username and phone that identify the account, the new password,
 * and a verification code.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "忘记密码表单")
public class ForgetPasswordForm {

    /**
     * required = true only marks the API docs; nothing here rejects a missing value.
     */
    @ApiModelProperty(value = "用户名", required = true)
    private String username;

    @ApiModelProperty(value = "手机号", required = true)
    private String phone;

    @ApiModelProperty(value = "新密码", required = true)
    private String password;

    @ApiModelProperty(value = "验证码", required = true)
    private String code;
}

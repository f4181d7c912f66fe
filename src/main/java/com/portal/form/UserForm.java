/*
 * Carries a registration: username, login password, nickname, an invitation code, and a
 * verification code.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "注册表单")
public class UserForm {

    @ApiModelProperty(value = "用户名", required = true)
    private String username;

    @ApiModelProperty(value = "登录密码", required = true)
    private String password;

    @ApiModelProperty(value = "昵称", required = true)
    private String nickname;

    @ApiModelProperty(value = "邀请码", required = true)
    private String invitationCode;

    /**
     * Every field is marked required only in the API docs; no validation annotation enforces it.
     */
    @ApiModelProperty(value = "验证码", required = true)
    private String code;
}

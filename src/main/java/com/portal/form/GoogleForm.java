/*
 * Submits a Google secret together with a verification code.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "谷歌验证表单")
public class GoogleForm {

    @ApiModelProperty(value = "谷歌密钥", required = true)
    private String secretKey;

    /**
     * As a Long the code drops leading zeros, so 012345 arrives as 12345.
     */
    @ApiModelProperty(value = "验证码：邮箱验证时为邮箱验证码，谷歌验证时为谷歌验证码", required = true)
    private Long code;
}

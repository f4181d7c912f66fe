/*
 * Returns a Google Authenticator secret both as raw text for manual entry and as QR-code content
 * for scanning.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("谷歌验证密钥")
public class GoogleCodeResponse {

    @ApiModelProperty("密钥")
    private String secretKey;

    @ApiModelProperty("二维码内容")
    private String secretQrCode;
}

/*
 * Binding status for email and Google authenticator, each 0 for no and 1 for yes.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("是否绑定邮箱或谷歌")
public class BindResponse {

    @ApiModelProperty("是否绑定邮箱 0否 1是")
    private Integer email;

    @ApiModelProperty("是否绑定谷歌 0否 1是")
    private Integer google;
}

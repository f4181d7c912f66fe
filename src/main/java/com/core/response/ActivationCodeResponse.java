/*
 * API view of an activation code with the same field names and types as the ActivationCode entity,
 * so copying properties by name fills every field.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@ApiModel("激活码")
public class ActivationCodeResponse {

    private Long id;

    @ApiModelProperty("激活码")
    private String code;

    @ApiModelProperty("所属用户id")
    private Long userId;

    @ApiModelProperty("激活码类型id")
    private Long codeTypeId;

    @ApiModelProperty("状态 0未使用 1已使用")
    private Integer state;

    @ApiModelProperty("创建时间")
    private LocalDateTime createTime;
}

/*
 * API view of a platform agreement with the same fields and types as Agreement, so each lines up
 * when copied by name.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("平台协议")
public class AgreementResponse {

    private Long id;

    @ApiModelProperty("类型：1.注册协议 2.关于我们 3.联系我们")
    private Integer type;

    @ApiModelProperty("标题")
    private String title;

    @ApiModelProperty("内容")
    private String content;
}

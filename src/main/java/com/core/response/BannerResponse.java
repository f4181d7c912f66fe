/*
 * API view of a banner matching Banner's id, image and link fields name for name.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("轮播图")
public class BannerResponse {

    private Long id;

    @ApiModelProperty("图片地址")
    private String image;

    @ApiModelProperty("跳转链接")
    private String link;
}

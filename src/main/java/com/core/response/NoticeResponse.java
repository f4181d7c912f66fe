/*
 * Carries one announcement for display: its id, title, content and publish time, in the same shape
 * as a news item but as a separate type.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@ApiModel("公告")
public class NoticeResponse {

    private Long id;

    @ApiModelProperty("标题")
    private String title;

    @ApiModelProperty("内容")
    private String content;

    @ApiModelProperty("发布时间")
    private LocalDateTime createTime;
}

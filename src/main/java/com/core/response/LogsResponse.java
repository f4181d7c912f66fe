/*
 * Shows one log entry of a user: the displayed text held in title, a numeric type, the exchange it
 * concerns and when it was written.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@ApiModel("日志")
public class LogsResponse {

    private Long id;

    private Long userId;

    @ApiModelProperty("内容")
    private String title;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("时间")
    private LocalDateTime createTime;
}

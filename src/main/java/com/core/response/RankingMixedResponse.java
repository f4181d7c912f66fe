/*
 * Ranks one user by profit: user id, name and avatar with today's and cumulative earnings; the
 * JSON keys follow the field names exactly as spelled.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("收益排行")
public class RankingMixedResponse {

    @ApiModelProperty("用户id")
    private Long userid;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("头像")
    private String avatar;

    @ApiModelProperty("今日收益")
    private BigDecimal todyAmount;

    @ApiModelProperty("累计收益")
    private BigDecimal totleAmount;
}

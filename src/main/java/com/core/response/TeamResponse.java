/*
 * Summarizes the caller's team: counts of activated and not-yet-activated members as Long values,
 * and daily and total profit amounts.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("团队统计")
public class TeamResponse {

    @ApiModelProperty("激活人数")
    private Long active;

    @ApiModelProperty("未激活人数")
    private Long notActive;

    @ApiModelProperty("日收益")
    private BigDecimal dayProfit;

    @ApiModelProperty("总收益")
    private BigDecimal sumProfit;
}

/*
 * Summarizes the lead trader's copy trading: how many users follow and how many positions they
 * hold, today's, yesterday's and total profit, and the profit-share ratio.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("带单管理")
public class WithDocumentResponse {

    @ApiModelProperty("跟随人数")
    private Integer documentNum;

    @ApiModelProperty("跟随者持仓数")
    private Integer makeNum;

    @ApiModelProperty("今日收益")
    private BigDecimal todayProfit;

    @ApiModelProperty("昨日收益")
    private BigDecimal yestDayProfit;

    @ApiModelProperty("累计收益")
    private BigDecimal totalProfit;

    @ApiModelProperty("分润比例")
    private BigDecimal shareRatio;
}

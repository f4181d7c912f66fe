/*
 * Returns two contract profit figures for the user, today's and the running total, as exact
 * BigDecimal amounts.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("合约盈利（今日，累计）")
public class PositionrbtProfitRateResp {

    @ApiModelProperty("今日盈利")
    private BigDecimal todayProfit;

    @ApiModelProperty("累计盈利")
    private BigDecimal totalProfit;
}

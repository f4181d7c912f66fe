/*
 * Records one leg of a triangular-arbitrage run for the user's statement: the strategy, symbol, a
 * type code, average price, traded value and quantity, fee and profit.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
@ApiModel("三角套利电子账单")
public class StraddleRecordsResponse {

    private Long id;

    @ApiModelProperty("策略id")
    private Long straddleStrategyId;

    @ApiModelProperty("交易对")
    private String symbol;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("成交均价")
    private BigDecimal avgPrice;

    /**
     * Per the labels, makePrice holds the traded value and makeAmount the traded quantity.
     */
    @ApiModelProperty("成交金额")
    private BigDecimal makePrice;

    @ApiModelProperty("成交数量")
    private BigDecimal makeAmount;

    @ApiModelProperty("手续费")
    private BigDecimal brokerage;

    @ApiModelProperty("收益")
    private BigDecimal profit;

    @ApiModelProperty("时间")
    private Date createTime;
}

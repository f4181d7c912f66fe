/*
 * Shows one contract position: its state and direction, size and margin, average entry, latest and
 * mark prices, unrealized profit with its rate, and the estimated liquidation price.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("合约持仓")
public class PositionrbtTakeResp {

    @ApiModelProperty("持仓id")
    private Long id;

    /**
     * state and direction are small integer codes, and only 0 and 1 are labelled for each.
     */
    @ApiModelProperty("状态 0持仓中 1已平仓")
    private Integer state;

    @ApiModelProperty("交易对：BTC-USDT-SWAP")
    private String symbol;

    @ApiModelProperty("方向 0多 1空")
    private Integer direction;

    @ApiModelProperty("持仓数量")
    private BigDecimal takeNum;

    @ApiModelProperty("保证金")
    private BigDecimal takeAmount;

    @ApiModelProperty("开仓均价")
    private BigDecimal avgPrice;

    @ApiModelProperty("最新价")
    private BigDecimal lastPrice;

    @ApiModelProperty("标记价格")
    private BigDecimal close;

    @ApiModelProperty("未实现收益")
    private BigDecimal profit;

    @ApiModelProperty("收益率")
    private BigDecimal profitRate;

    @ApiModelProperty("预估强平价")
    private BigDecimal liqPx;
}

/*
 * Details one trading pair in the user's strategy: its type and enabled flag, add-position count,
 * position size, amount and average price, latest price and change, with the full settings nested
 * as a UserStrategyResponse.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("交易详情")
public class UserTradingOnResponse {

    @ApiModelProperty("策略id")
    private Long id;

    @ApiModelProperty("交易对id")
    private Long tradingOnId;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("交易对，如 BTC/USDT")
    private String tradingOn;

    @ApiModelProperty("策略类型")
    private Integer type;

    @ApiModelProperty("是否启用 0否 1是")
    private Integer enabled;

    @ApiModelProperty("补仓次数")
    private Integer buyInNum;

    @ApiModelProperty("持仓数量")
    private BigDecimal takeNum;

    @ApiModelProperty("持仓金额")
    private BigDecimal takeAmount;

    @ApiModelProperty("持仓均价")
    private BigDecimal takeAvgPrice;

    @ApiModelProperty("最新价")
    private BigDecimal presentPrice;

    @ApiModelProperty("涨跌幅")
    private BigDecimal rose;

    /**
     * A nested object, so the JSON puts the settings under the strategyResponse key, and null when
     * no settings are attached.
     */
    @ApiModelProperty("策略设置")
    private UserStrategyResponse strategyResponse;
}

/*
 * Describes one trading pair under a mixed strategy: the open position (amount, quantity, average
 * price, add-position count), market data (latest price and change), the strategy's sizing,
 * take-profit and add-position settings, and flags for set, enabled and paused.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("混合策略交易详情")
public class MixedTradingOnResponse {

    @ApiModelProperty("策略id")
    private Long id;

    @ApiModelProperty("策略id")
    private Long strategyId;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("交易币对，如 BTC/USDT")
    private String coinSymbol;

    @ApiModelProperty("交易对")
    private String tradingOn;

    @ApiModelProperty("持仓金额")
    private BigDecimal takeAmount;

    @ApiModelProperty("持仓数量")
    private BigDecimal takeNum;

    @ApiModelProperty("持仓均价")
    private BigDecimal avgPrice;

    @ApiModelProperty("补仓次数")
    private Integer buyInNum;

    @ApiModelProperty("涨跌幅")
    private BigDecimal rose;

    @ApiModelProperty("最新价")
    private BigDecimal tsPrice;

    @ApiModelProperty("开仓额度")
    private BigDecimal openPrice;

    @ApiModelProperty("倍数")
    private BigDecimal multiple;

    @ApiModelProperty("分仓止盈比例")
    private BigDecimal stopProfit;

    @ApiModelProperty("全仓止盈比例")
    private BigDecimal crossStopProfit;

    @ApiModelProperty("分仓止盈回调")
    private BigDecimal stopCallback;

    @ApiModelProperty("全仓止盈回调")
    private BigDecimal crossStopCallback;

    @ApiModelProperty("补仓跌幅")
    private BigDecimal marginLoss;

    @ApiModelProperty("回调跌幅")
    private BigDecimal pullbackDecline;

    @ApiModelProperty("策略类型")
    private Integer strategyType;

    /**
     * enabled, isSet and isStop are independent 0/1 integers, so a strategy can be set but
     * disabled, or enabled but paused.
     */
    @ApiModelProperty("是否启用 0否 1是")
    private Integer enabled;

    @ApiModelProperty("补仓价")
    private BigDecimal buyInPrice;

    @ApiModelProperty("浮动盈亏")
    private BigDecimal floatingLoss;

    @ApiModelProperty("是否设置策略 0否 1是")
    private Integer isSet;

    @ApiModelProperty("是否暂停 0否 1是")
    private Integer isStop;
}

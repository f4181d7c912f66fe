/*
 * Lists one trading pair with the user's position and strategy state on it: three symbol forms for
 * different exchanges, the average price, amount and quantity held, change and floating profit,
 * and the strategy type, id and set, enabled and paused flags.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("交易对列表")
public class TradingOnResponse {

    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("交易对id")
    private Long tradingOnId;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    /**
     * Three spellings of one pair, per the labels: tradingOn for display, symbol joined in lower
     * case, and instId with a hyphen, e.g. BTC/USDT, btcusdt and BTC-USDT.
     */
    @ApiModelProperty("交易对，如 BTC/USDT")
    private String tradingOn;

    @ApiModelProperty("交易所交易对，如 btcusdt")
    private String symbol;

    @ApiModelProperty("okex 交易对，如 BTC-USDT")
    private String instId;

    @ApiModelProperty("持仓均价")
    private BigDecimal avgPrice;

    @ApiModelProperty("持仓金额")
    private BigDecimal takeAmount;

    @ApiModelProperty("持仓数量")
    private BigDecimal takeNum;

    @ApiModelProperty("涨跌幅")
    private BigDecimal rose;

    @ApiModelProperty("浮动盈亏")
    private BigDecimal floatingLoss;

    @ApiModelProperty("策略类型 0-未设置 1-缓跌布局")
    private Integer strategyType;

    @ApiModelProperty("策略id")
    private Long strategyId;

    @ApiModelProperty("是否设置策略 0-未设置 1-已设置")
    private Integer isSet;

    @ApiModelProperty("是否启用 0否 1是")
    private Integer enabled;

    @ApiModelProperty("是否暂停 0否 1是")
    private Integer isStop;

    @ApiModelProperty("补仓次数")
    private Integer buyInNum;
}

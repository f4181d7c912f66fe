/*
 * Shows the strategy settings a user applied to one trading pair: order size and quantity,
 * doubling, take-profit and callbacks, plus the current add-position decline and price.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("用户策略设置")
public class UserStrategyResponse {

    @ApiModelProperty("策略id")
    private Long strategyId;

    @ApiModelProperty("交易对id")
    private Long tradingOnId;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("首单额度")
    private BigDecimal firstOrder;

    @ApiModelProperty("是否开启加倍 0.关闭 1.开启")
    private Integer isDouble;

    @ApiModelProperty("下单数量")
    private BigDecimal orderQuantity;

    @ApiModelProperty("止盈比例")
    private BigDecimal stopProfit;

    @ApiModelProperty("盈利回调")
    private BigDecimal profitCallback;

    @ApiModelProperty("补仓回调")
    private BigDecimal buyInCallback;

    /**
     * A single current value, whereas DefaultSetupQueryResponse carries the whole list of decline
     * steps.
     */
    @ApiModelProperty("当前补仓跌幅")
    private BigDecimal buyInDecline;

    @ApiModelProperty("补仓价")
    private BigDecimal buyInPrice;
}

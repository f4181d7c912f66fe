/*
 * Carries a default strategy setup to the client: the ids tie it to a strategy, trading pair and
 * exchange, and the rest are first-order size, doubling, order quantity, take-profit and callback
 * settings plus the list of add-position decline steps.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
@ApiModel("默认策略设置")
public class DefaultSetupQueryResponse {

    @ApiModelProperty("策略id")
    private Long strategyId;

    @ApiModelProperty("交易对id")
    private Long tradingOnId;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("首单额度")
    private BigDecimal firstOrder;

    /**
     * An Integer flag, so the JSON carries 0 or 1 here rather than true or false.
     */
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

    @ApiModelProperty("补仓跌幅数组集合")
    private List<DeclineTypeResopnse> buyInDecline;
}

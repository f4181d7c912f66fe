/*
 * Shows one triangular-arbitrage strategy: its title, exchange, fee, invested amount, profit and
 * enabled switch, with its trading pairs as TradingOnListResponse rows.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@Data
@ApiModel("三角套利策略")
public class StrategyResponse {

    @ApiModelProperty("策略id")
    private Long id;

    private Long userId;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("标题")
    private String title;

    @ApiModelProperty("手续费")
    private BigDecimal fees;

    @ApiModelProperty("投入金额")
    private BigDecimal totalAmount;

    @ApiModelProperty("收益")
    private BigDecimal profit;

    /**
     * A Boolean, so the JSON gives true or false here, unlike the 0/1 integer flags in other
     * responses.
     */
    @ApiModelProperty("是否启用")
    private Boolean enabled;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("交易对")
    private List<TradingOnListResponse> tradingOnList;
}

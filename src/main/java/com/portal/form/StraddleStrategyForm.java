/*
 * Holds a strategy create-or-edit request; with only @Data it has accessors and an implicit no-arg
 * constructor but no builder.
 */
package com.portal.form;

import com.core.response.TradingOnListResponse;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
public class StraddleStrategyForm {

    @ApiModelProperty(value = "修改必传")
    private Long id;

    @ApiModelProperty(value = "交易所id")
    private Long bourseId;

    @ApiModelProperty(value = "策略名称")
    private String title;

    @ApiModelProperty(value = "手续费")
    private BigDecimal fees;

    @ApiModelProperty(value = "总投入")
    private BigDecimal totalAmount;

    /**
     * The generated getter and setter hand over the list reference itself, so changes through one
     * holder show through the other.
     */
    @ApiModelProperty(value = "交易对列表")
    private List<TradingOnListResponse> tradingOnList;
}

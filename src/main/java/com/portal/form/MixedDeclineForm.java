/*
 * Holds the settings for a mixed strategy's decline rule: the add-position count, the drop that
 * triggers an add, a multiple, a pullback decline and a partial take-profit ratio. Lombok supplies
 * accessors, a builder and an all-args constructor.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.math.BigDecimal;

@Data
@Builder
@ApiModel(value = "混合策略跌幅表单")
@AllArgsConstructor
public class MixedDeclineForm {

    private static final long serialVersionUID = 1L;

    //补仓次数
    @ApiModelProperty(value = "次数", required = true)
    private Integer num;

    //补仓跌幅
    @ApiModelProperty(value = "补仓跌幅", required = true)
    private BigDecimal marginLoss;

    //倍数
    @ApiModelProperty(value = "倍数", required = true)
    private BigDecimal multiple;

    //回调跌幅
    @ApiModelProperty(value = "回调跌幅", required = true)
    private BigDecimal pullbackDecline;

    //止盈比例
    @ApiModelProperty(value = "分仓止盈比例", required = true)
    private BigDecimal stopProfit;

    /**
     * Kept beside the all-args constructor so binding code can create an empty instance, with
     * every field starting null.
     */
    public MixedDeclineForm() {
    }
}

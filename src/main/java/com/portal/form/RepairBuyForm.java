/*
 * Carries a one-click top-up request through Lombok accessors, builder and constructors, with
 * Swagger annotations that only document the fields.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@ApiModel(value = "一键补仓表单")
public class RepairBuyForm {

    private static final long serialVersionUID = 1L;

    /**
     * A client-sent value is bound like any other field, since nothing here clears or overrides
     * it.
     */
    @ApiModelProperty(value = "userId:前端不需要传，后端能获取", required = false)
    private Long userId;

    @ApiModelProperty(value = "交易对id", required = true)
    private Long tradingOnId;

    @ApiModelProperty(value = "交易所id", required = true)
    private Long bourseId;

    /**
     * BigDecimal keeps the purchase quantity exact, free of binary rounding.
     */
    @ApiModelProperty(value = "购买数量", required = true)
    private BigDecimal buyNum;
}

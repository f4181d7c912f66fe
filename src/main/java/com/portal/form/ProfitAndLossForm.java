/*
 * Carries a take-profit/stop-loss order request as a plain Lombok bean with accessors,
 * equals/hashCode, toString, a builder and no-arg and all-args constructors. Swagger annotations
 * only document the fields, so the "required" flags are not enforced, and nothing in the class
 * checks values or field combinations.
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
@ApiModel(value = "止盈止损表单")
public class ProfitAndLossForm {

    @ApiModelProperty(value = "交易对:例如 BTC-USDT", required = true)
    private String constructCode;

    @ApiModelProperty(value = "买卖方向:buy-买，sell-卖", required = true)
    private String direction;

    /**
     * Boxed Integer, so an omitted mode stays null rather than defaulting to 0.
     */
    @ApiModelProperty(value = "类型：0逐仓，1全仓", required = true)
    private Integer type;

    @ApiModelProperty(value = "委托数量(张)", required = true)
    private BigDecimal volume;

    /**
     * The take-profit and stop-loss groups are independent, nullable fields; a request may fill
     * either, both or neither.
     */
    @ApiModelProperty(value = "止盈触发价格", required = false)
    private BigDecimal tpTriggerPrice;

    @ApiModelProperty(value = "止盈委托价格", required = false)
    private BigDecimal tpOrderPrice;

    @ApiModelProperty(value = "止盈委托类型:不填默认为limit", required = false)
    private String tpOrderPriceType;

    @ApiModelProperty(value = "止损触发价格", required = false)
    private BigDecimal slTriggerPrice;

    @ApiModelProperty(value = "止损委托价格", required = false)
    private BigDecimal slOrderPrice;

    @ApiModelProperty(value = "止损委托类型", required = false)
    private String slOrderPriceType;

}

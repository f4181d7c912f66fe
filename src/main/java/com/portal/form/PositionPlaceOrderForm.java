/*
 * Holds one contract order request as a plain Lombok data object with accessors, equality, a
 * builder, and no-argument and all-argument constructors, documented for Swagger. Its fields fall
 * into four groups: the shared order parameters, take-profit and stop-loss triggers, plan-order
 * prices, and a close-position flag.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

/**
 * @Description : 合约下单表单
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(value = "合约下单表单")
public class PositionPlaceOrderForm {

    private static final long serialVersionUID = 1L;

    //公共参数 start
    @ApiModelProperty(value = "类型：1 - 全仓，0 - 逐仓", required = true)
    private String placeType;

    @ApiModelProperty(value = "合约代码:例如：BTC-USDT-SWAP", required = true)
    private String contractCode;

    /**
     * Optional on input, since the annotation says the backend generates this id.
     */
    @ApiModelProperty(value = "自定义订单id，后台自动生成", required = false)
    private String clientOrderId;

    /**
     * Counted in whole contracts, so it is a Long rather than a decimal amount.
     */
    @ApiModelProperty(value = "委托张数", required = true)
    private Long volume;

    @ApiModelProperty(value = "价格", required = false)
    private BigDecimal price;

    @ApiModelProperty(value = "仓位方向: buy - 买 ; sell - 卖", required = true)
    private String direction;

    @ApiModelProperty(value = "开平方向: open - 开 ;close - 平", required = true)
    private String offset;

    /**
     * Needed when opening a plan order but may be left out when closing one.
     */
    @ApiModelProperty(value = "杠杆倍数[计划下单的时候：开仓必须填写，平仓可以不填 “开仓”若有10倍多单，就不能再下20倍多单]", required = false)
    private Integer leverRate;

    /**
     * A string code: "0" is a limit order, "1" a plan order and "2" a maker-only order.
     */
    @ApiModelProperty(value = "订单报价类型: 0 - 限价委托， 1 - 计划委托 ， 2 - 只做marker单", required = true)
    private String orderPriceType;
    //公共参数 end

    //止盈止损
    @ApiModelProperty(value = "止盈触发价格", required = false)
    private BigDecimal tpTriggerPrice;

    /**
     * Both trigger prices are optional BigDecimals and stay null when unused.
     */
    @ApiModelProperty(value = "止损触发价格", required = false)
    private BigDecimal slTriggerPrice;

    //计划委托下单
    @ApiModelProperty(value = "计划下单时触发价格必填,触发价，精度超过最小变动单位会报错", required = false)
    private BigDecimal triggerPrice;

    /**
     * Per the annotation, a price finer than the contract's minimum tick is rejected.
     */
    @ApiModelProperty(value = "计划下单委托价非必填,精度超过最小变动单位会报错", required = false)
    private BigDecimal orderPrice;

    //额外参数
    @ApiModelProperty(value = "是否为平仓:0不是，1是", required = false)
    private Integer isClos;



}

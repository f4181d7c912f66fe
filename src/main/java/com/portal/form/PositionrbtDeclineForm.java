/*
 * Holds one top-up step of a contract strategy, made of a top-up count, a ratio, a top-up callback
 * ratio and a multiple, and is described to Swagger as a form.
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
 * Lombok generates the accessors, equals, hashCode, toString, a builder and both constructors; any
 * field left unset stays null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("合约补仓设置信息表单")
public class PositionrbtDeclineForm {


    /**
     * 补仓次数
     */
    @ApiModelProperty("补仓次数")
    private Integer num;

    /**
     * 比例
     */
    @ApiModelProperty("比例")
    private BigDecimal rate;

    /**
     * 补仓回调
     */
    @ApiModelProperty("补仓回调")
    private BigDecimal backRate;


    /**
     * 倍数
     */
    @ApiModelProperty("倍数")
    private Integer multiple;



}

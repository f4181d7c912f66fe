/*
 * Carries a user's position setting: a cap on the total U amount allowed for quantitative trading
 * and a start or stop switch.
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
 * @Description : 仓位设置表单
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(value = "仓位设置表单")
public class PositionSetForm {

    private static final long serialVersionUID = 1L;

    /**
     * Optional, so a caller may leave it null.
     */
    @ApiModelProperty(value = "用户id", required = false)
    private Long userId;

    @ApiModelProperty(value = "允许量化总u数量", required = true)
    private BigDecimal alloweNum;

    /**
     * Boxed Boolean that stands for the documented 0/1 states and may be null.
     */
    @ApiModelProperty(value = "启动状态：0停止，1启动", required = true)
    private Boolean enable;

}

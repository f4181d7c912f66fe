/*
 * Shows one balance change of the user: its direction via stat, the amount and description, the
 * flow type id and name, whether it has arrived, the balance before and after, and a visibility
 * flag.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
@ApiModel("资产流水")
public class UserAssetFlowResponse {

    private Long id;

    private Long userId;

    @ApiModelProperty("金额")
    private BigDecimal amount;

    @ApiModelProperty("描述")
    private String describe;

    @ApiModelProperty("流水类型id")
    private Integer flowTypeId;

    @ApiModelProperty("流水类型名称")
    private String flowTypeName;

    /**
     * isAccount and stat are Boolean values, while isShow is a 0/1 integer.
     */
    @ApiModelProperty("是否到账")
    private Boolean isAccount;

    @ApiModelProperty("true 收入 false 支出")
    private Boolean stat;

    @ApiModelProperty("变动前余额")
    private BigDecimal before;

    @ApiModelProperty("变动后余额")
    private BigDecimal after;

    @ApiModelProperty("时间")
    private Date createTime;

    @ApiModelProperty("是否显示 0否 1是（转账流水为1）")
    private Integer isShow;
}

/*
 * Reports a deposit: the destination address, the amount, and the transaction hash.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel(value = "充值表单")
public class RechargeForm {

    @ApiModelProperty(value = "充值地址", required = true)
    private String to;

    @ApiModelProperty(value = "充值数量", required = true)
    private BigDecimal value;

    /**
     * Jackson takes the JSON key tx_hash from the Lombok getter getTx_hash.
     */
    @ApiModelProperty(value = "交易哈希", required = true)
    private String tx_hash;
}

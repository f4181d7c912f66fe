/*
 * One add-position drop setting, pairing the step number in declineTypeId with its decline value,
 * both marked required.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("补仓跌幅")
public class DeclineTypeResopnse {

    @ApiModelProperty(value = "跌幅类型id（第几次补仓）", required = true)
    private Long declineTypeId;

    @ApiModelProperty(value = "补仓跌幅", required = true)
    private BigDecimal decline;
}

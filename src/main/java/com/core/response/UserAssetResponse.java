/*
 * Reports a user's asset summary: USDT balance, deposit address, and total and today's trading
 * volume.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("用户资产")
public class UserAssetResponse {

    private Long userId;

    @ApiModelProperty("USDT 余额")
    private BigDecimal usdt;

    @ApiModelProperty("充值地址")
    private String usdtAddr;

    @ApiModelProperty("总交易量")
    private BigDecimal grandTotal;

    @ApiModelProperty("今日交易量")
    private BigDecimal realTotal;
}

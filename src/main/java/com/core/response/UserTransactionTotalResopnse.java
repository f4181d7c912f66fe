/*
 * Lists one statement entry across all days: time, a type given as text rather than a code, and
 * the profit.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
@ApiModel("电子账单")
public class UserTransactionTotalResopnse {

    @ApiModelProperty("时间")
    private LocalDateTime createTime;

    @ApiModelProperty("类型")
    private String type;

    @ApiModelProperty("收益")
    private BigDecimal profit;
}

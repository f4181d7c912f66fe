/*
 * Lists one of today's trades in the user's statement: time, symbol, profit and the order id it
 * came from.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
@ApiModel("今日电子账单")
public class UserTransactionTodayResopnse {

    @ApiModelProperty("时间")
    private LocalDateTime createTime;

    @ApiModelProperty("交易对")
    private String symbol;

    @ApiModelProperty("收益")
    private BigDecimal profit;

    @ApiModelProperty("订单id")
    private Long orderId;
}

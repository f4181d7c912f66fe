/*
 * Holds the strategy settings for a single trading pair on one exchange, with the same parameter
 * fields as the batch form. It adds a record id and a user id, neither of which carries Swagger
 * annotations. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.portal.form;

import com.core.response.DeclineTypeResopnse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

/**
 * @Description: 系统设置表单
 */
@Data
@ApiModel(value = "系统设置表单")
public class UserStrategyRequest
{


    /**
     * Has no Swagger annotation, so it is left out of the documented model and is null unless a
     * caller sets it.
     */
    private Long id;
    @ApiModelProperty(value = "交易对id", required = true)
    private Long tradingOnId;

    @ApiModelProperty(value = "交易所id", required = true)
    private Long bourseId;


    @ApiModelProperty(value = "首单额度", required = true)
    private BigDecimal firstOrder;

    /**
     * Documented values are 0 (off) and 1 (on). As an Integer it can also be null.
     */
    @ApiModelProperty(value = "是否开启加倍 0.关闭 1.开启", required = true)
    private Integer isDouble;

    @ApiModelProperty(value = "下单数量", required = true)
    private BigDecimal orderQuantity;

    @ApiModelProperty(value = "止盈比例", required = true)
    private BigDecimal stopProfit;

    @ApiModelProperty(value = "盈利回调", required = true)
    private BigDecimal profitCallback;

    @ApiModelProperty(value = "补仓回调", required = true)
    private BigDecimal buyInCallback;

    @ApiModelProperty(value = "策略id", required = true)
    private Long strategyId;

    @ApiModelProperty("补仓跌幅数组集合")
    private List<DeclineTypeResopnse> buyInDecline;

    /**
     * Not documented for clients, like the id above, so the request body need not include it.
     */
    private Long userId;


}

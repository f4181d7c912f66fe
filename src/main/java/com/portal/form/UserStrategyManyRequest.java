/*
 * Holds one batch of trading-strategy settings that applies the same parameters to several trading
 * pairs on one exchange. Lombok @Data supplies the accessors, and the Swagger annotations only
 * document each field.
 */
package com.portal.form;

import com.core.response.DeclineTypeResopnse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

/**
 * @Description: 批量交易设置表单
 */
@Data
@ApiModel(value = "批量交易设置表单")
public class UserStrategyManyRequest
{


    /**
     * Holds several trading pair ids against one shared settings block. The single-pair form holds
     * one id plus a record id and user id.
     */
    @ApiModelProperty(value = "交易对id集合", required = true)
    private List<Long> tradingOnIds;

    @ApiModelProperty(value = "交易所id", required = true)
    private Long bourseId;


    @ApiModelProperty(value = "首单额度", required = true)
    private BigDecimal firstOrder;

    /**
     * The flag is an Integer with documented values 0 (off) and 1 (on), so null and other values
     * are possible here.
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

    /**
     * Each element uses the shared DeclineTypeResopnse type from the core response package rather
     * than a form-specific type.
     */
    @ApiModelProperty("补仓跌幅数组集合")
    private List<DeclineTypeResopnse> buyInDecline;


}

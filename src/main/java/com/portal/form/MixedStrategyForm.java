/*
 * Carries the request body for setting up a mixed strategy: trading pairs, exchange, opening
 * amount, switches, order count, take-profit settings and decline steps. Lombok generates the
 * accessors, equals, hashCode, builder and constructors, while the Swagger annotations only
 * describe fields for the API docs.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.List;

/*
 * 功能描述:混合策略表单实体
 */
@ApiModel("混合策略表单")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class MixedStrategyForm {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "userId:前端不需要传，后端能获取", required = false)
    private Long userId;

    /**
     * A list, so one request can apply the same settings to several trading pairs.
     */
    @ApiModelProperty(value = "交易对id", required = true)
    private List<Long> tradingOnId;

    @ApiModelProperty(value = "交易所id", required = true)
    private Long bourseId;

    @ApiModelProperty(value = "开仓额度", required = true)
    private BigDecimal openPrice;

    /**
     * Both switches are Integer rather than boolean, so an omitted value arrives as null and is
     * distinct from 0.
     */
    @ApiModelProperty(value = "是否开启开仓加倍0否，1是", required = true)
    private Integer isDouble;

    @ApiModelProperty(value = "是否开启趋势指标0否，1是", required = true)
    private Integer isIndex;

    @ApiModelProperty(value = "做单数量", required = true)
    private Integer makeNum;

    @ApiModelProperty(value = "全仓止盈比例", required = true)
    private BigDecimal crossStopProfit;

    @ApiModelProperty(value = "全仓止盈回调", required = true)
    private BigDecimal crossStopCallback;

    @ApiModelProperty(value = "分仓止盈回调", required = true)
    private BigDecimal stopCallback;

    /**
     * No default is set, so an omitted list stays null rather than empty.
     */
    @ApiModelProperty(value = "跌幅设置集合", required = true)
    private List<MixedDeclineForm> declineList;


}

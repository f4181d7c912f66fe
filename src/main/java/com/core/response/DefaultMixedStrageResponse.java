/*
 * Default settings for a new mixed strategy: the list of MixedDecline steps plus opening amount,
 * doubling and trend flags, order count, whole-position take-profit ratio and callback, and
 * partial callback. Apart from the list, its fields reuse MixedStrategy's names and types, so they
 * can be copied onto a new strategy by property name.
 */
package com.core.response;

import com.core.pojo.MixedDecline;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("初始经典策略设置")
public class DefaultMixedStrageResponse {

    @ApiModelProperty("跌幅设置集合")
    private List<MixedDecline> list;

    @ApiModelProperty("开仓额度")
    private BigDecimal openPrice;

    @ApiModelProperty("是否开启开仓加倍0否，1是")
    private Integer isDouble;

    @ApiModelProperty("是否开启趋势指标0否，1是")
    private Integer isIndex;

    @ApiModelProperty("做单数量")
    private Integer makeNum;

    @ApiModelProperty("全仓止盈比例")
    private BigDecimal crossStopProfit;

    @ApiModelProperty("全仓止盈回调")
    private BigDecimal crossStopCallback;

    @ApiModelProperty("分仓止盈回调")
    private BigDecimal stopCallback;
}

/*
 * Serves two reward views with one type, so each view's unused fields stay null. @Builder together
 * with both constructors keeps builder use working while still letting an empty instance be filled
 * by setters for dividend rows.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Two shapes: myAward fills the four totals, and the rows of UserAssetFlowMapper.myDividend fill
 * amount, describe and createTime.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("我的奖励")
public class MyAwardResponse {

    @ApiModelProperty("今日奖励")
    private BigDecimal todayProfit;

    @ApiModelProperty("累计奖励")
    private BigDecimal totalProfit;

    @ApiModelProperty("总奖励")
    private BigDecimal totalAware;

    @ApiModelProperty("邀请人数")
    private Integer num;

    @ApiModelProperty("分红金额")
    private BigDecimal amount;

    @ApiModelProperty("描述")
    private String describe;

    @ApiModelProperty("时间")
    private Date createTime;
}

/*
 * Paging filters for trade record queries. The user id comes from the server, and the other fields
 * narrow results by robot type, time window, exchange, pair, order and side.
 */
package com.portal.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("交易记录查询参数")
@Data
@EqualsAndHashCode(callSuper = true)
public class MixedRecordsQuery extends PageQuery {

    @ApiModelProperty(value = "userId:前端不需要传，后端能获取", required = false)
    private Long userId;

    @ApiModelProperty(value = "机器人类型 1现货机器人 2混合机器人", required = true)
    private Integer stageType;

    /**
     * Both time bounds stay plain strings, so nothing checks their yyyy-MM-dd HH:mm:ss form at
     * binding.
     */
    @ApiModelProperty(value = "开始时间:yyyy-MM-dd HH:mm:ss", required = false)
    private String createTime;

    @ApiModelProperty(value = "结束时间:yyyy-MM-dd HH:mm:ss", required = false)
    private String endTime;

    @ApiModelProperty(value = "交易所名称", required = false)
    private String bourseName;

    @ApiModelProperty(value = "交易对，如 BTC/USDT", required = true)
    private String symbol;

    @ApiModelProperty(value = "订单id", required = false)
    private Long orderId;

    @ApiModelProperty(value = "类型 0买入 1卖出", required = false)
    private Integer type;
}

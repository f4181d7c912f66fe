/*
 * Paging parameters for triangular arbitrage trade records, optionally narrowed by strategy id and
 * by type; either filter may be null.
 */
package com.portal.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("三角套利交易记录查询参数")
@Data
@EqualsAndHashCode(callSuper = true)
public class StraddleRecordsQuery extends PageQuery {

    @ApiModelProperty(value = "策略id", required = false)
    private Long strategyId;

    @ApiModelProperty(value = "类型", required = false)
    private Integer type;
}

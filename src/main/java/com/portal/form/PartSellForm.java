/*
 * Carries the request body for selling part or all of a position across one or more trading pairs
 * on one exchange, with Lombok supplying accessors, builder and constructors.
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
 * 功能描述:部分卖出表单实体
 */
@ApiModel("部分卖出表单")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PartSellForm{

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "userId:前端不需要传，后端能获取", required = false)
    private Long userId;

    @ApiModelProperty(value = "交易对id", required = true)
    private List<Long> tradingOnId;

    @ApiModelProperty(value = "交易所id", required = true)
    private Long bourseId;

    /**
     * The value is a percent without the sign, so 50 sells half and 100 clears the position.
     */
    @ApiModelProperty(value = "卖出比例:如果是清仓卖出填写100%,百分号省略", required = true)
    private BigDecimal proportion;

    /**
     * Optional, so price and sellNum may be null.
     */
    @ApiModelProperty(value = "卖出价格", required = false)
    private BigDecimal price;

    @ApiModelProperty(value = "卖出数量", required = false)
    private BigDecimal sellNum;


}

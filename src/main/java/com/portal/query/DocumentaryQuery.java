/*
 * Paging parameters plus the required id of the trader whose data is queried; equality includes
 * the inherited page fields.
 */
package com.portal.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("交易员查询参数")
@Data
@EqualsAndHashCode(callSuper = true)
public class DocumentaryQuery extends PageQuery {

    @ApiModelProperty(value = "交易员id", required = true)
    private Long userId;
}

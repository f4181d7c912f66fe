/*
 * Paging parameters for asset flow records: a user id set on the server side and an optional flow
 * type id filter.
 */
package com.portal.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("资产流水查询参数")
@Data
@EqualsAndHashCode(callSuper = true)
public class UserAssetFlowQuery extends PageQuery {

    @ApiModelProperty(value = "userId:前端不需要传，后端能获取", required = false)
    private Long userId;

    @ApiModelProperty(value = "流水类型id", required = false)
    private Integer flowTypeId;
}

/*
 * Gives one asset-flow type as an id and a name, for labelling or filtering the user's asset flow
 * records.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("资产流水类型")
public class FlowTypeResponse {

    @ApiModelProperty("类型id")
    private Long id;

    @ApiModelProperty("类型名称")
    private String name;
}

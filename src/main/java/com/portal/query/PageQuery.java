/*
 * Base paging parameters for the query classes; a request that omits them gets page 1 with 10
 * rows.
 */
package com.portal.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("分页参数")
@Data
public class PageQuery {

    @ApiModelProperty(value = "页码，默认1", required = false)
    private Integer pageNum = 1;

    @ApiModelProperty(value = "每页条数，默认10", required = false)
    private Integer pageSize = 10;
}

/*
 * Paging input for hedge bills, defaulting to page 1 of 10 rows, where type is optional and may be
 * null.
 */
package com.core.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("对冲账单查询参数")
@Data
public class RecordsQuery {

	@ApiModelProperty(value = "页码", required = true)
	private Integer pageNum = 1;

	@ApiModelProperty(value = "每页条数", required = true)
	private Integer pageSize = 10;

	@ApiModelProperty(value = "类型", required = false)
	private Integer type;
}

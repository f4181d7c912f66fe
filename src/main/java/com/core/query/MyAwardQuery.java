/*
 * Paging input for the award listing, starting at page 1 with 10 rows when the client sends
 * neither value.
 */
package com.core.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("我的分红查询参数")
@Data
public class MyAwardQuery {

	@ApiModelProperty(value = "页码", required = true)
	private Integer pageNum = 1;

	@ApiModelProperty(value = "每页条数", required = true)
	private Integer pageSize = 10;
}

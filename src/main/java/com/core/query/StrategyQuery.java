/*
 * Paging input for hedge strategies by exchange and enabled state; pageNum and pageSize default to
 * 1 and 10, while bourseId and type start null.
 */
package com.core.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("对冲策略查询参数")
@Data
public class StrategyQuery {

	@ApiModelProperty(value = "页码", required = true)
	private Integer pageNum = 1;

	@ApiModelProperty(value = "每页条数", required = true)
	private Integer pageSize = 10;

	@ApiModelProperty(value = "交易所id", required = true)
	private Long bourseId;

	@ApiModelProperty(value = "状态 0停用 1启用", required = true)
	private Integer type;
}

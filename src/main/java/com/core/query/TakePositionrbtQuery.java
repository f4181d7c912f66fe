/*
 * Paging input for contract holdings on one exchange, defaulting to page 1 of 10 rows, with userId
 * starting null until the server sets it.
 */
package com.core.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("合约持仓查询参数")
@Data
public class TakePositionrbtQuery {

	@ApiModelProperty(value = "页码", required = true)
	private Integer pageNum = 1;

	@ApiModelProperty(value = "每页条数", required = true)
	private Integer pageSize = 10;

	@ApiModelProperty(value = "交易所id", required = true)
	private Long bourseId;

	@ApiModelProperty(value = "用户id，前端不需要传，后端能获取", required = false)
	private Long userId;
}

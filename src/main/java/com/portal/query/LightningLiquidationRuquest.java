/*
 * Request body for closing a contract position, either a normal close or a lightning close, chosen
 * by playType. Lombok's @Data generates the accessors, equals, hashCode and toString. The Swagger
 * annotations only describe the fields in the API documentation.
 */
package com.portal.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@ApiModel("平仓或闪电平仓请求参数")
@Data
public class LightningLiquidationRuquest {

	@ApiModelProperty(value = "仓位类型id 0逐仓，1全仓",required = true)
    private Integer type;
	
	@ApiModelProperty(value = "合约代码:BTC-USDT",required = true)
	private String constructCode;
	
	@ApiModelProperty(value = "委托数量（张）",required = true)
    private Integer volume;
	
	@ApiModelProperty(value = "买卖方向:buy-买-多，sell-卖-空",required = true)
	private String direction;

	@ApiModelProperty(value = "买卖方向:open开，close平",required = true)
	private String offset;
	
	@ApiModelProperty(value = "价格：平仓时必传，闪电平仓不传",required = true)
	private BigDecimal price;
	
	@ApiModelProperty(value = "杠杆倍数[平仓时必传，闪电平仓不传]",required = false)
	private Integer leverRate;
	
	@ApiModelProperty(value = "订单报价类型: 0 - 限价委托， 1 - 计划委托 ， 2 - 只做marker单:[平仓时必传，闪电平仓不传]",required = false)
	private String orderPriceType;
	
	/**
	 * With playType 0, price, leverRate and orderPriceType are expected as well; with 1 they are
	 * left out.
	 */
	@ApiModelProperty(value = "平仓类型 0平仓，1闪电平仓",required = true)
    private Integer playType;
}

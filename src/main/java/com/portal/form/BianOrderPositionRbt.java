/*
 * Holds one order request for a trading pair: what to trade, how much, buy or sell, position side,
 * order type, optional price, a client-chosen id and request options. Lombok adds accessors, a
 * builder and no-arg and all-args constructors, so it can be built fluently or bound from a form.
 */
package com.portal.form;

import com.core.bian.ubw.RequestOptions;
import com.core.bian.ubw.model.enums.OrderSide;
import com.core.bian.ubw.model.enums.OrderType;
import com.core.bian.ubw.model.enums.PositionSide;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BianOrderPositionRbt {
    @ApiModelProperty(value = "交易对：BTCUSDT")
    private String symbol;
    /**
     * Quantity is kept as a String, unlike price, so the caller's text is passed on without
     * parsing.
     */
    @ApiModelProperty(value = "下单数量")
    private String quantity;
    @ApiModelProperty(value = "买卖方向 SELL, BUY")
    private OrderSide side;
    @ApiModelProperty(value = "持仓方向 LONG 或 SHORT")
    private PositionSide positionSide;
    @ApiModelProperty(value = "订单类型 LONG 或 SHORT")
    private OrderType orderType;
    @ApiModelProperty(value = "option")
    private RequestOptions options;
    @ApiModelProperty(value = "自定义orderId")
    private String newClientOrderId;
    @ApiModelProperty(value = "价格")
    private BigDecimal price;
}

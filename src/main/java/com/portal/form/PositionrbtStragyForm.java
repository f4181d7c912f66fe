/*
 * Holds one contract strategy's settings as sent from the front end, with a nested list of
 * PositionrbtDeclineForm top-up steps; userId is documented as not sent by the front end.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("合约策略表单")
public class PositionrbtStragyForm {

    /**
     * 用户id:前端不用传
     */
    @ApiModelProperty("用户id:前端不用传")
    private Long userId;

    /**
     * 交易所id
     */
    @ApiModelProperty("交易所id")
    private Long bourseId;

    /**
     * 交易币id
     */
    @ApiModelProperty("交易币id")
    private Long trandonId;

    /**
     * 首单额度
     */
    @ApiModelProperty("首单额度")
    private BigDecimal firstOrder;

    /**
     * 是否开启加倍 0.关闭 1.开启
     */
    @ApiModelProperty("是否开启加倍 0.关闭 1.开启")
    private Boolean isDouble;

    /**
     * 止盈比例
     */
    @ApiModelProperty("止盈比例")
    private BigDecimal stopProfit;

    /**
     * 盈利回调
     */
    @ApiModelProperty("盈利回调")
    private BigDecimal profitCallback;

    /**
     * 止损比例
     */
    @ApiModelProperty("止损比例")
    private BigDecimal stopLessRate;

    /**
     * 合约倍数(杠杆倍数)
     */
    @ApiModelProperty("合约倍数(杠杆倍数)")
    private Integer leveRate;

    /**
     * 是否开启补仓0否，1是
     */
    @ApiModelProperty("是否开启补仓0否，1是")
    private Boolean isScale;

    /**
     * 做单数量
     */
    @ApiModelProperty("做单数量")
    private Integer num;

    /**
     * 策略 0.循环 1.单次
     */
    @ApiModelProperty("策略 0.循环 1.单次")
    private Integer type;

    /**
     * 建仓类型：0开多,1开空,2多空,3趋势
     */
    @ApiModelProperty("建仓类型：0开多,1开空,2多空,3趋势")
    private Integer createType;

    /**
     * 交易对：BTC-USDT-SWAP
     */
    @ApiModelProperty("交易对：BTC-USDT-SWAP")
    private String symbol;


    /**
     * 补仓设置
     */
    @ApiModelProperty("补仓设置")
    private List<PositionrbtDeclineForm> declines;

}

/*
 * Returns a user's contract strategy settings for one exchange and trading coin, with stragyId
 * null when none has been saved: first-order size, doubling, take-profit and callback, stop-loss,
 * leverage, the add-position switch, order count, mode, and the add-position steps as
 * PositionrbtDecline rows.
 */
package com.core.response;

import com.core.pojo.PositionrbtDecline;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
@ApiModel("合约交易设置")
public class PositionrbtStragyResp {

    @ApiModelProperty("策略id，未设置时为空")
    private Long stragyId;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("交易币id")
    private Long trandonId;

    @ApiModelProperty("首单额度")
    private BigDecimal firstOrder;

    /**
     * The JSON carries true or false for isDouble and isScale, while enabled and type stay
     * integers.
     */
    @ApiModelProperty("是否开启加倍 0.关闭 1.开启")
    private Boolean isDouble;

    @ApiModelProperty("止盈比例")
    private BigDecimal stopProfit;

    @ApiModelProperty("盈利回调")
    private BigDecimal profitCallback;

    @ApiModelProperty("止损比例")
    private BigDecimal stopLessRate;

    @ApiModelProperty("合约倍数(杠杆倍数)")
    private Integer leveRate;

    @ApiModelProperty("是否开启补仓0否，1是")
    private Boolean isScale;

    @ApiModelProperty("做单数量")
    private Integer num;

    @ApiModelProperty("是否启用 0否 1是")
    private Integer enabled;

    @ApiModelProperty("策略 0.循环 1.单次")
    private Integer type;

    @ApiModelProperty("补仓设置")
    private List<PositionrbtDecline> declines;
}

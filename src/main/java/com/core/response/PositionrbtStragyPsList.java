/*
 * Summarizes one contract strategy for listing: which exchange and trading coin, the contract
 * symbol, how positions are opened, cycle or one-shot mode, leverage, and whether it is enabled.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * A row of UserDocumentaryMapper.stragyList: one contract strategy of the lead trader.
 */
@Data
@ApiModel("交易员合约策略")
public class PositionrbtStragyPsList {

    @ApiModelProperty("策略id")
    private Long id;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("交易币id")
    private Long trandonId;

    @ApiModelProperty("交易对：BTC-USDT-SWAP")
    private String symbol;

    /**
     * Only the values 0 to 3 are labelled; no other code has a meaning defined here.
     */
    @ApiModelProperty("建仓类型：0开多,1开空,2多空,3趋势")
    private Integer createType;

    @ApiModelProperty("策略 0.循环 1.单次")
    private Integer type;

    @ApiModelProperty("合约倍数(杠杆倍数)")
    private Integer leveRate;

    @ApiModelProperty("是否启用 0否 1是")
    private Integer enabled;
}

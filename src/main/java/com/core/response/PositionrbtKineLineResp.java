package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * An OKEx SWAP ticker as fastjson reads it (instId, last, open24h are the exchange's JSON keys),
 * or the same shape built from a Binance ticker.
 */
@Data
@ApiModel("合约行情")
public class PositionrbtKineLineResp {

    @ApiModelProperty("合约，如 BTC-USDT-SWAP")
    private String instId;

    @ApiModelProperty("最新价")
    private String last;

    @ApiModelProperty("24小时开盘价")
    private String open24h;

    @ApiModelProperty("涨跌幅")
    private String rate;

    @ApiModelProperty("是否已设置策略 0否 1是")
    private Integer isEnabled;

    @ApiModelProperty("交易对id")
    private String trandonId;

    @ApiModelProperty("币安数量精度")
    private Integer bianAmountPrecision;
}

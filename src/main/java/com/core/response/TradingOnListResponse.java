/*
 * Describes one trading pair of a triangular-arbitrage strategy: the exchange symbol, the traded
 * and pricing coins, and the precision allowed for quantity and price.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("三角套利交易对")
public class TradingOnListResponse {

    @ApiModelProperty("交易对id")
    private Long id;

    @ApiModelProperty("三角套利策略id")
    private Long straddleStrategyId;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("交易对，如 btcusdt")
    private String tradingOn;

    /**
     * Per the labels, goodsCoinSymbol is the coin being traded and coinSymbol the coin it is
     * priced in.
     */
    @ApiModelProperty("交易币")
    private String goodsCoinSymbol;

    @ApiModelProperty("计价币")
    private String coinSymbol;

    @ApiModelProperty("数量精度")
    private Integer amountPrecision;

    @ApiModelProperty("价格精度")
    private Integer pricePrecision;
}

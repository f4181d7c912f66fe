/*
 * Single order entry made by a mixed strategy, linking user, strategy, trading pair and exchange
 * ids to the order id, symbol, amounts, fees, prices, profit, source and state. Direction is 0 for
 * buy and 1 for sell, and type follows the strategy's placeType.
 */
package com.core.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MixedRecords {

    private Long id;

    private Long userId;

    /**
     * 策略id（MixedStrategy.id）
     */
    private Long strageId;

    /**
     * 交易对id（MixedStrategy.tradingOnId）
     */
    private Long trandonId;

    private Long bourseId;

    private String orderId;

    private String symbol;

    private BigDecimal amount;

    private BigDecimal fieldAmount;

    private BigDecimal fieldCashAmount;

    private BigDecimal fieldFees;

    private BigDecimal price;

    private BigDecimal avgPrice;

    private BigDecimal profit;

    private String source;

    /**
     * State is free text here, unlike the integer state fields used by most other entries.
     */
    private String state;

    /**
     * 下单类型（MixedStrategy.placeType）
     */
    private Integer type;

    /**
     * 0买入 1卖出
     */
    private Integer direction;

    private Integer buyInNum;

    private LocalDateTime createTime;
}

/*
 * Per-user spot strategy for one exchange and trading pair, holding both its settings and its
 * running position. The settings cover open amount, doubling and trend flags, order count, whole
 * and partial take-profit ratios and callbacks, pullback, multiple and margin loss. The running
 * part holds quantity and amount taken, averages, first and last prices, last profit, order price,
 * rose, the add count and the stop-adding flag. The four exist = false fields are not columns, so
 * they stay null after a plain table read unless a join or the caller fills them.
 */
package com.core.pojo;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MixedStrategy {

    private Long id;

    private Long userId;

    private Long bourseId;

    private Long tradingOnId;

    /**
     * 交易所账户id（火币）
     */
    private Long accountId;

    private BigDecimal openPrice;

    private Integer isDouble;

    private Integer isIndex;

    private Integer makeNum;

    private BigDecimal crossStopProfit;

    private BigDecimal crossStopCallback;

    private BigDecimal stopCallback;

    private BigDecimal stopProfit;

    private BigDecimal pullbackDecline;

    private BigDecimal multiple;

    private BigDecimal marginLoss;

    private BigDecimal takeNum;

    private BigDecimal takeAmount;

    private BigDecimal takeAvgPrice;

    private BigDecimal avgPrice;

    private BigDecimal firstPrice;

    private BigDecimal lastPrice;

    private BigDecimal lastNum;

    private BigDecimal lastProfit;

    private BigDecimal lastTakeAmount;

    private BigDecimal orderPrice;

    private BigDecimal rose;

    private Integer buyInNum;

    /**
     * 1停止补仓
     */
    private Integer buyState;

    private Integer placeType;

    private Integer profitType;

    private Integer replenishAmount;

    /**
     * 0循环 1单次
     */
    private Integer type;

    private Boolean enabled;

    private Boolean isHanging;

    /**
     * 交易所交易对（交易对表）
     */
    @TableField(exist = false)
    private String symbol;

    /**
     * 交易对显示名 BASE/QUOTE（交易对表）
     */
    @TableField(exist = false)
    private String trandon;

    @TableField(exist = false)
    private Integer amountPrecision;

    @TableField(exist = false)
    private Integer pricePrecision;
}

/*
 * One add-position step of a mixed strategy, keyed by strategyId and step number num, with the
 * drop that triggers it, size multiple, pullback and partial take-profit ratio.
 */
package com.core.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MixedDecline {

    private Long id;

    private Long strategyId;

    /**
     * 补仓次数
     */
    private Integer num;

    /**
     * 补仓跌幅
     */
    private BigDecimal marginLoss;

    /**
     * 倍数
     */
    private BigDecimal multiple;

    /**
     * 回调跌幅
     */
    private BigDecimal pullbackDecline;

    /**
     * 分仓止盈比例
     */
    private BigDecimal stopProfit;
}

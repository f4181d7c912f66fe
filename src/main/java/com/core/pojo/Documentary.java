/*
 * Copy-trading link from a parent user to a child user for one strategy, coin and exchange, with
 * sizing by fixed amount or by ratio, daily and maximum amounts, a stop-loss ratio and an active
 * or cancelled state.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class Documentary {

    private Long id;

    private Long parentUserId;

    private Long childUserId;

    private Long stragyId;

    /**
     * 合约代码
     */
    private String coinType;

    private Long bourseId;

    /**
     * 0固定金额 1按比例
     */
    private Integer type;

    private BigDecimal documentPrice;

    private BigDecimal unitBenchmark;

    private BigDecimal onedayPrice;

    private BigDecimal maxPrice;

    /**
     * 止损比例
     */
    private String proportion;

    /**
     * 1跟单中 0已取消
     */
    private Integer state;
}

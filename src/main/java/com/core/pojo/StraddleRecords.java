/*
 * Trade entry of a straddle strategy for a user and exchange, holding record and order ids,
 * symbol, type, average and make price, make amount, brokerage, profit and time, with Lombok
 * builder support.
 */
package com.core.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StraddleRecords {

    private Long id;

    private Long userId;

    private Long bourseId;

    private Long straddleStrategyId;

    private String recordId;

    private Long orderId;

    private String symbol;

    private Integer type;

    private BigDecimal avgPrice;

    private BigDecimal makePrice;

    private BigDecimal makeAmount;

    private BigDecimal brokerage;

    private BigDecimal profit;

    private Date createTime;
}

/*
 * Order entry for a user's pair trade on an exchange, with a Boolean type, first order flag, order
 * id, quantity, limit price, turnover, average, make and buy prices, brokerage, replenishment
 * count, profit and time.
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
public class UserTransactionRecords {

    private Long id;

    private Long userId;

    private Long bourseId;

    private Long tradingOnId;

    private String symbol;

    private Boolean type;

    private Boolean isFirstOrder;

    private Long orderId;

    private BigDecimal orderQuantity;

    private BigDecimal orderPriceLimit;

    private BigDecimal turnover;

    private BigDecimal avgTransactionPrice;

    private BigDecimal makePrice;

    private BigDecimal brokerage;

    private Integer replenishmentTimes;

    private BigDecimal profit;

    private BigDecimal orderPrice;

    private BigDecimal buyPrice;

    private LocalDateTime createTime;
}

/*
 * Per-user contract position with contract code, open and close prices, a positionNum kept as a
 * String, order id, documentaryNum, direction, leverage, order type, exchange, type, state, profit
 * and update time.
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
public class UserPositionTradingon {

    private Long id;

    private Long userId;

    private String contractCode;

    private BigDecimal openPrice;

    private BigDecimal closePrice;

    private String positionNum;

    private Long orderId;

    private Integer documentaryNum;

    private String direction;

    private Integer leverRate;

    private String orderType;

    private Long bourseId;

    private Integer type;

    private Integer state;

    private BigDecimal profit;

    private Date updateTime;
}

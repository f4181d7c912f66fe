package com.core.response;

import lombok.Data;

import java.math.BigDecimal;

/**
 * One user's summed profit of yesterday's trades.
 */
@Data
public class RecordsResponse {

    private Long userId;

    private BigDecimal profit;
}

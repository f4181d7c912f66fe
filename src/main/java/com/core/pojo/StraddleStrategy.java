/*
 * Straddle strategy owned by a user on one exchange, with title, fees, running total amount and
 * profit, an enabled flag and creation time.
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
public class StraddleStrategy {

    private Long id;

    private Long userId;

    private Long bourseId;

    private String title;

    private BigDecimal fees;

    private BigDecimal totalAmount;

    private BigDecimal profit;

    private Boolean enabled;

    private Date createTime;
}

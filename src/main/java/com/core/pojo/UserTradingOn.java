/*
 * A user's holding on one trading pair: quantity, amount, floating loss, add count, type, enabled
 * flag and creation time.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class UserTradingOn {

    private Long id;

    private Long userId;

    private Long bourseId;

    private Long tradingOnId;

    private BigDecimal takeNum;

    private BigDecimal takeAmount;

    private BigDecimal floatingLoss;

    private Integer buyInNum;

    private Integer type;

    private Integer enabled;

    private Date createTime;
}

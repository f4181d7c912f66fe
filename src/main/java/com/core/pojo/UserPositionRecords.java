/*
 * Contract order entry for a user and exchange: contract code, volume, direction, offset,
 * leverage, price type, take-profit, stop-loss and trigger prices, order id, traded volume and
 * turnover, fee, average price, frozen margin, profit and real profit, status, margin mode, isTpsl
 * flag, type, price, flat price and transaction id.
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
public class UserPositionRecords {

    private Long id;

    private String contractCode;

    private BigDecimal volume;

    private String direction;

    /**
     * offset is a SQL keyword, so its column name is quoted.
     */
    @TableField("`offset`")
    private String offset;

    private Integer leverRate;

    private String orderPriceType;

    private BigDecimal tpTriggerPrice;

    private BigDecimal slTriggerPrice;

    private BigDecimal triggerPrice;

    private Long orderId;

    private BigDecimal tradeVolume;

    private BigDecimal tradeTurnover;

    private BigDecimal fee;

    private BigDecimal tradeAvgPrice;

    private BigDecimal marginFrozen;

    private BigDecimal profit;

    private Integer status;

    private String marginMode;

    private BigDecimal realProfit;

    private Integer isTpsl;

    private Integer type;

    private Long userId;

    private BigDecimal price;

    private BigDecimal flatPrice;

    private Long transactionId;

    private Long bourseId;
}

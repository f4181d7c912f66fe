/*
 * Contract order entry of a contract strategy, tied to the strategy and to a holding through
 * takeId. It keeps instrument, order ids, price, quantities, fee, profit, order type and side,
 * state and leverage as text, with type marking long or short and switched marking open or close.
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
public class PositionrbtRecord {

    private Long id;

    private Long stragyId;

    private Long takeId;

    private String instrumentId;

    private Long orderId;

    private String takeOrderId;

    private BigDecimal price;

    private BigDecimal orderQty;

    private BigDecimal entrustNum;

    private BigDecimal fee;

    private BigDecimal profit;

    private String orderType;

    private String orderSide;

    private String state;

    private String leveRate;

    /**
     * long / short
     */
    private String type;

    /**
     * open / close
     */
    private String switched;

    private Integer buyInNum;

    private Integer isFirst;

    private LocalDateTime createTime;
}

/*
 * Contract strategy settings for one user, exchange and pair: contract symbol, build type (long,
 * short, both or trend), loop or single run, first order size, doubling and scale flags,
 * take-profit and callback, stop-loss rate, leverage and count. The fields from decline onward are
 * not columns; a query or the caller must fill them with the current add-position step and the
 * open holding's values, so a plain table read leaves them null.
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
public class PositionrbtStragy {

    private Long id;

    private Long userId;

    private Long bourseId;

    private Long trandonId;

    /**
     * 合约代码 BTC-USDT-SWAP
     */
    private String symbol;

    /**
     * 建仓类型 0多 1空 2双向 3趋势
     */
    private Integer createType;

    /**
     * 0循环 1单次
     */
    private Integer type;

    private BigDecimal firstOrder;

    private Boolean isDouble;

    private Boolean isScale;

    private BigDecimal stopProfit;

    private BigDecimal profitCallback;

    private BigDecimal stopLessRate;

    private Integer leveRate;

    private Integer num;

    private Integer enabled;

    private Integer isFirst;

    /**
     * 当前补仓设置
     */
    @TableField(exist = false)
    private PositionrbtDecline decline;

    /**
     * 以下为持仓（positionrbt_take）字段
     */
    @TableField(exist = false)
    private Long takeId;

    @TableField(exist = false)
    private Integer direction;

    @TableField(exist = false)
    private BigDecimal takeNum;

    @TableField(exist = false)
    private BigDecimal takeAmount;

    @TableField(exist = false)
    private Integer buyInNum;

    @TableField(exist = false)
    private BigDecimal avgPrice;

    @TableField(exist = false)
    private BigDecimal profit;

    @TableField(exist = false)
    private BigDecimal profitRate;

    @TableField(exist = false)
    private BigDecimal orderPrice;
}

/*
 * Per-user position allowance, where alloweNum is the permitted amount, surplus is what remains
 * and enable switches the limit on or off.
 */
package com.core.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PositionSet {

    private Long id;

    private Long userId;

    /**
     * 允许仓位
     */
    private BigDecimal alloweNum;

    /**
     * 剩余仓位
     */
    private BigDecimal surplus;

    private Boolean enable;
}

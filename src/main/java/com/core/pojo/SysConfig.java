/*
 * Platform settings row of decimal values such as buy and sell deductions, profit allotment, share
 * out, extract floor and several USDT amounts.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class SysConfig {

    private Long id;

    private BigDecimal buyDeduct;

    private BigDecimal sellDeduct;

    private BigDecimal profitAllot;

    private BigDecimal shareOut;

    private BigDecimal extractFloor;

    private BigDecimal extractUsdt;

    private BigDecimal transactionUsdt;

    private BigDecimal incomeWithOrder;
}

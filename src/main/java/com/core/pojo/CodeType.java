/*
 * Priced activation code type, where price is in USDT and days sets how long it lasts.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class CodeType {

    private Long id;

    private String name;

    /**
     * 价格（USDT）
     */
    private BigDecimal price;

    /**
     * 有效天数
     */
    private Integer days;
}

/*
 * Trading pair of an exchange with two coin symbols, amount, price and uamount precision digits,
 * and a sort value.
 */
package com.core.pojo;

import lombok.Data;

@Data
public class TradingOn {

    private Long id;

    private Long bourseId;

    private String tradingOn;

    private String goodsCoinSymbol;

    private String coinSymbol;

    private Integer amountPrecision;

    private Integer pricePrecision;

    private Integer uamountPrecision;

    private Integer sort;
}

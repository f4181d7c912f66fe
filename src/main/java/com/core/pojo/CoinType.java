/*
 * Tradable coin entry holding only an id and a coin symbol.
 */
package com.core.pojo;

import lombok.Data;

@Data
public class CoinType {

    private Long id;

    /**
     * 交易币：USDT,ETC,HT...
     */
    private String coinSymbol;
}

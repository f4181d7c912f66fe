package com.core.pojo;

import lombok.Data;

@Data
public class CurrencyMandate {

    private Long id;

    private Long userId;

    /**
     * 交易所id 1火币 2币安 3OKEx
     */
    private Long currencyId;

    private String apikey;

    private String secretkey;

    /**
     * OKEx 口令
     */
    private String passphrase;
}

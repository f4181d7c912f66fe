package com.core.response;

import lombok.Data;

import java.math.BigDecimal;

/**
 * An open contract position with the owner's exchange keys, for the position refresh task. Never
 * sent to a client.
 */
@Data
public class PositionrbtTakeRespTask {

    private Long id;

    private Long bourseId;

    private String apikey;

    private String secretkey;

    private String passphrase;

    private String symbol;

    private Integer direction;

    private BigDecimal takeNum;

    private BigDecimal takeAmount;

    private BigDecimal avgPrice;

    private BigDecimal lastPrice;

    private BigDecimal close;

    private BigDecimal profit;

    private BigDecimal profitRate;

    private BigDecimal liqPx;
}

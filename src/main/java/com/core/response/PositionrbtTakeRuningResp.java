/*
 * Carries the fields needed to act on an open contract position: its strategy, owner, exchange,
 * symbol, direction, size and margin.
 */
package com.core.response;

import lombok.Data;

import java.math.BigDecimal;

/**
 * A row of PositionrbtTakeMapper.getRuningPositions: an open contract position.
 */
@Data
public class PositionrbtTakeRuningResp {

    private Long id;

    private Long stragyId;

    private Long userId;

    private Long bourseId;

    private String symbol;

    private Integer direction;

    private BigDecimal takeNum;

    private BigDecimal takeAmount;
}

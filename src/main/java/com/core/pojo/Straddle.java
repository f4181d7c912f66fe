/*
 * Per-exchange straddle setting holding fees, minute and rotNum values.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class Straddle {

    private Long id;

    private Long bourseId;

    private BigDecimal fees;

    private Integer minute;

    private Integer rotNum;
}

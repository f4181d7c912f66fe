/*
 * Error entry tying a message, a numeric type and an amount to a user.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class ExceptionLog {

    private Long id;

    private Long userId;

    private String message;

    private Integer type;

    private BigDecimal amount;
}

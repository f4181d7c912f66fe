/*
 * Withdrawal entry with txid, from and to values, extract and amount figures and a stat flag.
 */
package com.core.pojo;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class Withdraw {

    private Long id;

    private Long userId;

    private String txid;

    /**
     * from and to are SQL keywords, hence the backticks.
     */
    @TableField("`from`")
    private String from;

    @TableField("`to`")
    private String to;

    private BigDecimal extract;

    private BigDecimal amount;

    private Integer stat;
}

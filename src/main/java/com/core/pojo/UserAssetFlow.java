/*
 * Balance change entry for a user with amount, flow type, before and after balances, a related
 * takeId and time.
 */
package com.core.pojo;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
public class UserAssetFlow {

    private Long id;

    private Long userId;

    private BigDecimal amount;

    /**
     * Backticks quote column names that are SQL keywords, as with describe and before.
     */
    @TableField("`describe`")
    private String describe;

    private Integer flowTypeId;

    private Boolean isAccount;

    private Boolean stat;

    @TableField("`before`")
    private BigDecimal before;

    private BigDecimal after;

    private Long takeId;

    private LocalDateTime createTime;
}

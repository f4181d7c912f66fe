/*
 * USDT balance and address of one user, keyed by user id.
 */
package com.core.pojo;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class UserAsset {

    /**
     * IdType.INPUT means the caller must set user_id before insert; nothing is generated.
     */
    @TableId(value = "user_id", type = IdType.INPUT)
    private Long userId;

    private BigDecimal usdt;

    private String usdtAddr;

    private Integer delFlag;
}

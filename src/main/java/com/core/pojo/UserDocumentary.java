/*
 * Copy-trading result between a parent and a child user, with both user ids stored as strings,
 * plus profit and today and total amounts.
 */
package com.core.pojo;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDocumentary {

    private Long id;

    private String parentUserId;

    private String childUserId;

    private Long stragyId;

    private Long documentId;

    private BigDecimal profit;

    private BigDecimal todayAmout;

    private BigDecimal totalAmount;

    /**
     * These rates are not columns and stay null after a table read until computed.
     */
    @TableField(exist = false)
    private BigDecimal yieldRate;

    @TableField(exist = false)
    private BigDecimal winRate;
}

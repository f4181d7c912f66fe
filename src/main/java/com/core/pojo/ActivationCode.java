/*
 * Activation code entry linking a code string to an owning user and a code type, with a used or
 * unused state and a creation time.
 */
package com.core.pojo;

import lombok.Data;

import java.time.LocalDateTime;

@Data
public class ActivationCode {

    private Long id;

    /**
     * 激活码
     */
    private String code;

    /**
     * 所属用户
     */
    private Long userId;

    /**
     * 激活码类型
     */
    private Long codeTypeId;

    /**
     * 状态 0未使用 1已使用
     */
    private Integer state;

    private LocalDateTime createTime;
}

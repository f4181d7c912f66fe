/*
 * Platform account with login and payment passwords, contact details, invitation code and referrer
 * id, level, lead and proxLevelId ids, activation flag with active and expiry times, status,
 * delete flag, default exchange, quota, secretKey and a copy-trading permission flag.
 */
package com.core.pojo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class User {

    private Long id;

    private String username;

    private String nickname;

    private String password;

    private String paymentPassword;

    private String phone;

    private String email;

    private String avatar;

    private String invitationCode;

    private Long referrer;

    private Integer levelId;

    private Integer leadId;

    private Integer proxLevelId;

    private Integer isActive;

    private Date activeTime;

    private Date expireTime;

    private Integer status;

    private Boolean delFlag;

    private Long bourseId;

    private BigDecimal quota;

    private String secretKey;

    private Integer isDocumentaryAllowed;

    private Date createTime;
}

/*
 * Returns the logged-in user's profile: identity and contact fields, invitation code and share
 * link, referrer, several level ids and a level name, activation and expiry, current exchange,
 * quota, and whether others may follow them.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Filled from User by BeanUtils.copyProperties, so it holds no password, payment password or
 * Google secret.
 */
@Data
@ApiModel("用户信息")
public class UserResponse {

    /**
     * Spring BeanUtils.copyProperties copies only properties whose names match and whose types are
     * assignable, so any field here with no such match on User stays null unless it is set
     * afterwards.
     */
    @ApiModelProperty("用户id")
    private String id;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("昵称")
    private String nickname;

    @ApiModelProperty("头像")
    private String avatar;

    @ApiModelProperty("手机号")
    private String phone;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("邀请码")
    private String invitationCode;

    @ApiModelProperty("分享链接")
    private String shareUrl;

    @ApiModelProperty("推荐人id")
    private Long referrer;

    @ApiModelProperty("等级id")
    private Integer levelId;

    @ApiModelProperty("领导等级id")
    private Integer leadId;

    @ApiModelProperty("等级名称")
    private String levelName;

    @ApiModelProperty("代理等级id")
    private Integer proxLevelId;

    @ApiModelProperty("是否激活 0否 1是")
    private Integer isActive;

    @ApiModelProperty("到期时间")
    private Date expireTime;

    @ApiModelProperty("当前交易所id")
    private Long bourseId;

    @ApiModelProperty("额度")
    private BigDecimal quota;

    @ApiModelProperty("是否允许跟单 0否 1是")
    private Integer isDocumentaryAllowed;

    @ApiModelProperty("注册时间")
    private Date createTime;
}

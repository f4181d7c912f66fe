/*
 * Describes one directly referred user: registration time, agent level name and rebate percent,
 * team and direct-referral counts, and whether the account is active.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
@ApiModel("直推用户")
public class ReferrerResponse {

    @ApiModelProperty("用户id")
    private String userId;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("注册时间")
    private Date createTime;

    @ApiModelProperty("代理等级名称")
    private String proxLevelName;

    /**
     * A percent value, so 5 means 5%, not 0.05.
     */
    @ApiModelProperty("返佣比例（%）")
    private BigDecimal backRatio;

    @ApiModelProperty("团队人数")
    private Integer groupNum;

    @ApiModelProperty("是否激活 0否 1是")
    private Integer isActive;

    @ApiModelProperty("直推人数")
    private Integer referrerNum;
}

/*
 * Holds one follower's row in the lead trader's follower list: the follower shown by nickname and
 * avatar, the amount put into following, profit so far, and when following began.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A row of UserDocumentaryMapper.documentaryWithMyList: one follower of the lead trader.
 */
@Data
@ApiModel("收益明细")
public class FindDocumentaryListResponse {

    @ApiModelProperty("跟随者id")
    private Long childUserId;

    @ApiModelProperty("跟随者昵称")
    private String nickname;

    @ApiModelProperty("跟随者头像")
    private String avatar;

    @ApiModelProperty("跟单金额")
    private BigDecimal totalAmount;

    @ApiModelProperty("收益")
    private BigDecimal profit;

    @ApiModelProperty("跟随时间")
    private Date createTime;
}

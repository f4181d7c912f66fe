/*
 * Describes one follow relation for display: who is followed, with nickname and avatar, which
 * strategy, coin and exchange, whether the follow is still active, its principal and profit, and
 * when it began.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A row of DocumentaryMapper.followList. id must be the user_documentary id: followList sums
 * UserDocumentary rows by it.
 */
@Data
@ApiModel("跟随记录")
public class DocumentaryResponse {

    @ApiModelProperty("跟单记录id")
    private Long id;

    @ApiModelProperty("被跟随者id")
    private Long parentUserId;

    @ApiModelProperty("被跟随者昵称")
    private String nickname;

    @ApiModelProperty("被跟随者头像")
    private String avatar;

    /**
     * Jackson names the JSON key after the getter, so clients and any mapper column alias must use
     * stragyId exactly as spelled here.
     */
    @ApiModelProperty("策略id")
    private Long stragyId;

    @ApiModelProperty("币种")
    private String coinType;

    @ApiModelProperty("交易所id")
    private Long bourseId;

    @ApiModelProperty("状态 1跟随中 0已取消")
    private Integer state;

    @ApiModelProperty("本金")
    private BigDecimal totalAmount;

    @ApiModelProperty("收益")
    private BigDecimal profit;

    @ApiModelProperty("跟随时间")
    private Date createTime;
}

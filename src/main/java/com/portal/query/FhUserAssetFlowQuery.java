/*
 * Paging parameters for dividend asset flow queries, with a user id set on the server side and a
 * required day.
 */
package com.portal.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.format.annotation.DateTimeFormat;

import java.util.Date;

@ApiModel("分红资产流水查询参数")
@Data
@EqualsAndHashCode(callSuper = true)
public class FhUserAssetFlowQuery extends PageQuery {

    @ApiModelProperty(value = "userId:前端不需要传，后端能获取", required = false)
    private Long userId;

    /**
     * Spring parses this yyyy-MM-dd request value into a Date; other formats fail binding.
     */
    @ApiModelProperty(value = "日期:yyyy-MM-dd", required = true)
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date createTime;
}

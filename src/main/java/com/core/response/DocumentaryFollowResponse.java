/*
 * Bundles one page of the caller's follow records (DocumentaryResponse rows) with two summary
 * amounts, earnings and principal, returned alongside the page.
 */
package com.core.response;

import com.core.page.CommonPage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
@ApiModel("跟单管理-跟随列表")
public class DocumentaryFollowResponse {

    @ApiModelProperty("跟随列表")
    private CommonPage<DocumentaryResponse> page;

    @ApiModelProperty("收益")
    private BigDecimal earnings;

    @ApiModelProperty("本金")
    private BigDecimal principal;
}

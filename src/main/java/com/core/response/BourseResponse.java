/*
 * API view of an exchange with the same id and bourseName fields as Bourse.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("交易所")
public class BourseResponse {

    @ApiModelProperty("交易所id")
    private Long id;

    @ApiModelProperty("交易所名称")
    private String bourseName;
}

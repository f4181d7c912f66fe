/*
 * Describes one app release for a platform: device type code, version string, download link,
 * change notes, and whether updating is forced.
 */
package com.core.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("系统版本")
public class VersionResponse {

    private Long id;

    @ApiModelProperty("平台类型 1：安卓，2：IOS")
    private Integer deviceType;

    @ApiModelProperty("版本号")
    private String versionNo;

    @ApiModelProperty("下载地址")
    private String downloadUrl;

    @ApiModelProperty("更新内容")
    private String content;

    @ApiModelProperty("是否强制更新 0否 1是")
    private Integer isForce;
}

/*
 * App release entry per device type with version number, download url, notes and force flag.
 */
package com.core.pojo;

import lombok.Data;

@Data
public class Version {

    private Long id;

    /**
     * 1 安卓 2 苹果
     */
    private Integer deviceType;

    private String versionNo;

    private String downloadUrl;

    private String content;

    private Integer isForce;
}

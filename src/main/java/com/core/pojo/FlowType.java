package com.core.pojo;

import lombok.Data;

@Data
public class FlowType {

    /**
     * 与 AssetFlowEnum 的 type 相同
     */
    private Long id;

    private String name;
}

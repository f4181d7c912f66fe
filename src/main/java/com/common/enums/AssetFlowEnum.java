package com.common.enums;

/**
 * Asset flow types; each type is the id of a flow_type row.
 */
public enum AssetFlowEnum {
    PAY(1),       // 充币
    EXTRACT(2),   // 提币
    TRANSFER(3),  // 转账
    SHAREOUT(4),  // 股东分红
    JUST(5),      // 直推奖励
    AGENT(6),     // 代理奖
    GROUP(7),     // 间推奖励
    PLATFORM(8);  // 平台抽取

    private final Integer type;

    AssetFlowEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}

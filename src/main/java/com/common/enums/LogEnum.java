package com.common.enums;

/**
 * Types of the robot log (logs.type).
 */
public enum LogEnum {
    ERROR(1),    // 失败
    EXPEND(2),   // 支出
    EARNING(3),  // 收益
    CANCEL(4);   // 撤单

    private final Integer type;

    LogEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}

package com.common.enums;

/**
 * Types of the robot log (logs.type).
 */
public enum LogEnum {
    ERROR(0),    // 失败
    EXPEND(1),   // 支出: the buys that the code logs with type 1
    EARNING(2),  // 收益: the sells that the code logs with type 2
    CANCEL(3);   // 撤单: as the reset of a position, logged with type 3

    private final Integer type;

    LogEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}

package com.common.enums;

/**
 * Types of the exception log (exception_log.type).
 */
public enum ExceptionLogEnum {
    EARNINGS(1);  // 收益异常

    private final Integer type;

    ExceptionLogEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}

/*
 * Response envelope of status code, message and payload. The constructor is private, so instances
 * come only from the four factories, which set the code to 200, 500 or 401.
 */
package com.common.result;

import lombok.Data;

/**
 * Lombok adds getters and setters, so a built result can still be changed afterwards.
 */
@Data
public class CommonResult<T> {

    private Integer code;

    private String message;

    private T result;

    private CommonResult(Integer code, String message, T result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public static <T> CommonResult<T> success() {
        return new CommonResult<>(200, "操作成功", null);
    }

    public static <T> CommonResult<T> success(T result) {
        return new CommonResult<>(200, "操作成功", result);
    }

    public static <T> CommonResult<T> error(String message) {
        return new CommonResult<>(500, message, null);
    }

    public static <T> CommonResult<T> loginLose() {
        return new CommonResult<>(401, "登录已失效，请重新登录", null);
    }
}

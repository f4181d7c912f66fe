/*
 * Factory for an empty MyBatis-Plus LambdaQueryWrapper whose type T is inferred from the
 * assignment target.
 */
package com.core.query;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

public class QueryLambda {

    public static <T> LambdaQueryWrapper<T> getLambda() {
        return new LambdaQueryWrapper<>();
    }
}

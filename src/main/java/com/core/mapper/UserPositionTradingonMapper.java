/*
 * MyBatis-Plus mapper for UserPositionTradingon with a profit sum and a deal count.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserPositionTradingon;
import org.apache.ibatis.annotations.Param;

import java.math.BigDecimal;

public interface UserPositionTradingonMapper extends BaseMapper<UserPositionTradingon> {

    BigDecimal getSumProfit(@Param("userId") Long userId);

    /**
     * Counts a user's deals, filtered by an Integer win value.
     */
    Integer countDealNew(@Param("userId") Long userId, @Param("win") Integer win);
}

/*
 * MyBatis-Plus mapper for UserPositionRecords with per-user day, count, profit, turnover and
 * withdrawal queries.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserPositionRecords;
import org.apache.ibatis.annotations.Param;

import java.math.BigDecimal;

public interface UserPositionRecordsMapper extends BaseMapper<UserPositionRecords> {

    /**
     * The days come back as a String, not a number.
     */
    String getPlaceOrderDays(@Param("userId") Long userId);

    /**
     * Takes userId as a String, unlike the Long userId of the other methods here.
     */
    Integer getTakePositionNum(@Param("userId") String userId);

    /**
     * Profit sums for today and yesterday, both per user.
     */
    BigDecimal findTodayProfit(@Param("userId") Long userId);

    BigDecimal findYestDayProfit(@Param("userId") Long userId);

    BigDecimal totalForOneProfit(@Param("userId") Long userId);

    BigDecimal getSumTurnover(@Param("userId") Long userId);

    /**
     * Counts withdrawals for a user that have the given Integer status.
     */
    Integer countWithdraw(@Param("userId") Long userId, @Param("status") Integer status);
}

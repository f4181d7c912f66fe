/*
 * MyBatis-Plus mapper for UserTransactionRecords with profit, turnover, investment-day and
 * electronic-billing queries.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserTransactionRecords;
import com.core.response.RecordsResponse;
import org.apache.ibatis.annotations.Param;

import java.math.BigDecimal;
import java.util.List;

public interface UserTransactionRecordsMapper extends BaseMapper<UserTransactionRecords> {

    /**
     * Sums referrer profit over a list of user ids, and the Boolean today flag picks the window.
     */
    BigDecimal getReferrerProfit(@Param("ids") List<Long> ids, @Param("today") Boolean today);

    /**
     * Yesterday's records as RecordsResponse, with no arguments.
     */
    List<RecordsResponse> getYesterdayRecords();

    BigDecimal getYesterdayProfit(@Param("flag") Boolean flag);

    /**
     * Turnover for one user, and the today flag picks the window.
     */
    BigDecimal getTurnover(@Param("userId") Long userId, @Param("today") Boolean today);

    BigDecimal getAdminProfit(@Param("today") Boolean today);

    /**
     * Takes no user filter, unlike getInvestmentEleDays below, and returns text.
     */
    String getInvestmentDays();

    String getInvestmentEleDays(@Param("userId") Long userId);

    /**
     * A full billing list for one user, with no paging.
     */
    List<UserTransactionRecords> electronicBilling(@Param("userId") Long userId);

    /**
     * The bounds are primitive int, so they cannot be null, unlike the Integer bounds in other
     * mappers.
     */
    List<UserTransactionRecords> electronicBillingPage(@Param("userId") Long userId, @Param("start") int start, @Param("end") int end);

    /**
     * Today's billing rows for one user.
     */
    List<UserTransactionRecords> electronicBillingToday(@Param("userId") Long userId);

    /**
     * Total-profit rows narrowed by type, user, bourse and tradingOnId.
     */
    List<UserTransactionRecords> getTotalProfit(@Param("type") Integer type, @Param("userId") Long userId, @Param("bourseId") Long bourseId, @Param("tradingOnId") Long tradingOnId);
}

/*
 * MyBatis-Plus mapper for UserAssetFlow that adds paged flow lists, rankings, profit summaries,
 * award sums, invitee counts and dividends. Several queries return raw maps rather than typed
 * objects.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.core.pojo.UserAssetFlow;
import com.core.query.MyAwardQuery;
import com.core.response.MyAwardResponse;
import com.core.response.RankingMixedResponse;
import com.core.response.UserAssetFlowResponse;
import org.apache.ibatis.annotations.Param;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface UserAssetFlowMapper extends BaseMapper<UserAssetFlow> {

    /**
     * Paged flow rows for one user, filtered by an Integer flow type id.
     */
    IPage<UserAssetFlowResponse> getList(Page<UserAssetFlowResponse> page, @Param("userId") Long userId, @Param("flowTypeId") Integer flowTypeId);

    /**
     * The day is a String, so the caller must format it the way the query compares it.
     */
    IPage<UserAssetFlowResponse> getDetailList(Page<UserAssetFlowResponse> page, @Param("userId") Long userId, @Param("day") String day);

    /**
     * Two ranking lists, plain and mixed, both without arguments.
     */
    List<RankingMixedResponse> rankingList();

    List<RankingMixedResponse> rankingMixedList();

    /**
     * Returns a primitive int.
     */
    int getRoobotUseDays(@Param("day") String day);

    /**
     * This and the other profit queries up to rankingMap return a column-name-to-value map, so
     * callers read values by key and cast them.
     */
    Map<String, Object> getYealProfitphb();

    Map<String, Object> getYealProfitphbMixed();

    Map<String, Object> getWeekProfitphb();

    Map<String, Object> getWeekProfitphbMixed();

    Map<String, Object> getYealProfit(@Param("userId") Long userId);

    Map<String, Object> getWeekProfit(@Param("userId") Long userId);

    Map<String, Object> rankingMap();

    /**
     * Today's award total for one user; myAwardTotal and totalAward also take just a user id.
     */
    BigDecimal myAwardToday(@Param("userId") Long userId);

    BigDecimal myAwardTotal(@Param("userId") Long userId);

    BigDecimal totalAward(@Param("userId") Long userId);

    /**
     * Number of invitees for a user, as an Integer.
     */
    Integer inviteesNum(@Param("userId") Long userId);

    /**
     * Paged dividend rows, filtered by a query object bound as "query" and by the user id.
     */
    Page<MyAwardResponse> myDividend(Page<MyAwardResponse> page, @Param("query") MyAwardQuery query, @Param("userId") Long userId);

    /**
     * The Boolean flag chooses which variant of yesterday's profit sum is returned.
     */
    BigDecimal getYesterdayProfit(@Param("flag") Boolean flag);

    Integer getTodayClose();
}

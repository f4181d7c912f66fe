/*
 * MyBatis-Plus mapper for UserTradingOn with strategy lookups, enable switching and two paged
 * lists.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserTradingOn;
import com.core.response.TradingOnResponse;
import org.apache.ibatis.annotations.Param;

import java.util.List;

public interface UserTradingOnMapper extends BaseMapper<UserTradingOn> {

    /**
     * Strategies by id and user, optionally narrowed by the enabled flag and the bourse.
     */
    List<TradingOnStrategy> getByIdAndUserId(@Param("id") Long id, @Param("userId") Long userId, @Param("enabled") Boolean enabled, @Param("bourseId") Long bourseId);

    List<TradingOnStrategy> getByIdAndUserIdAndBourseId(@Param("bourseId") Long bourseId, @Param("id") Long id, @Param("userId") Long userId);

    /**
     * Returns the number of affected rows, so 0 means no row had that id.
     */
    int updateEnable(@Param("id") Long id, @Param("enabled") Boolean enabled);

    /**
     * A raw Page parameter, so the element type is not checked at compile time; getMixedList takes
     * the same filters.
     */
    IPage<TradingOnResponse> getList(Page page, @Param("bourseId") Long bourseId, @Param("userId") Long userId, @Param("strategyType") Integer strategyType, @Param("enabled") Boolean enabled);

    IPage<TradingOnResponse> getMixedList(Page page, @Param("bourseId") Long bourseId, @Param("userId") Long userId, @Param("strategyType") Integer strategyType, @Param("enabled") Boolean enabled);
}

/*
 * MyBatis-Plus mapper for MixedStrategy with list, enable switching and per-user lookups.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.MixedDecline;
import com.core.pojo.MixedStrategy;
import org.apache.ibatis.annotations.Param;

import java.util.List;

public interface MixedStrategyMapper extends BaseMapper<MixedStrategy> {

    List<MixedStrategy> mixedStrateList();

    /**
     * Switches one strategy on or off by id.
     */
    void updateEnable(@Param("id") Long id, @Param("enabled") boolean enabled);

    /**
     * Returns MixedDecline rows, not strategies, for one user, bourse and trandonId.
     */
    List<MixedDecline> defaultStrage(@Param("userId") Long userId, @Param("bourseId") Long bourseId, @Param("trandonId") Long trandonId);

    /**
     * A single-object return, so MyBatis throws if the query yields more than one row; the same
     * holds for the CanNo variant.
     */
    MixedStrategy mixedStrateByUserId(@Param("userId") Long userId, @Param("bourseId") Long bourseId, @Param("trandonId") Long trandonId);

    MixedStrategy mixedStrateByUserIdCanNo(@Param("userId") Long userId, @Param("bourseId") Long bourseId, @Param("trandonId") Long trandonId);
}

/*
 * MyBatis-Plus mapper for StraddleStrategy with one filtered list.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.StraddleStrategy;
import com.core.response.StraddleStrategyResponse;
import org.apache.ibatis.annotations.Param;

import java.util.List;

public interface StraddleStrategyMapper extends BaseMapper<StraddleStrategy> {

    /**
     * Filters by bourse, enabled flag and user, and returns response DTOs rather than entities.
     */
    List<StraddleStrategyResponse> getEnabled(@Param("bourseId") Long bourseId, @Param("enabled") Boolean enabled, @Param("userId") Long userId);
}

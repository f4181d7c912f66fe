/*
 * MyBatis-Plus mapper for Documentary rows with one extra paged query.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.core.pojo.Documentary;
import com.core.response.DocumentaryResponse;
import org.apache.ibatis.annotations.Param;

public interface DocumentaryMapper extends BaseMapper<Documentary> {

    /**
     * Returns one page of DocumentaryResponse rows for a user, sized by the page argument.
     */
    IPage<DocumentaryResponse> followList(IPage<DocumentaryResponse> page, @Param("userId") Long userId);
}

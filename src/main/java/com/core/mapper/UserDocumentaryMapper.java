/*
 * MyBatis-Plus mapper for UserDocumentary that adds paged lists of documentaries, historical
 * positions and strategies, plus counts, details and nickname search.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.core.pojo.PositionrbtTake;
import com.core.pojo.UserDocumentary;
import com.core.response.FindDocumentaryListResponse;
import com.core.response.PositionrbtStragyPsList;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

public interface UserDocumentaryMapper extends BaseMapper<UserDocumentary> {

    /**
     * Paged documentary rows tied to one user.
     */
    Page<UserDocumentary> getDocumentaryer(Page<UserDocumentary> page, @Param("userId") Long userId);

    /**
     * Returns PositionrbtTake rows, not UserDocumentary rows, for one user's history.
     */
    Page<PositionrbtTake> getHistoricalPosition(Page<PositionrbtTake> page, @Param("userId") Long userId);

    /**
     * Paged list with no user filter.
     */
    Page<UserDocumentary> documentaryList(Page<UserDocumentary> page);

    /**
     * Returns only Long ids for the given parent user, not whole rows.
     */
    List<Long> countSize(@Param("parentUserId") Long parentUserId);

    /**
     * Integer count for one user.
     */
    Integer getDocumentNum(@Param("userId") Long userId);

    /**
     * The day is passed as text, as in the other day-based queries.
     */
    Integer getPlaceDays(@Param("day") String day);

    /**
     * Details come back as a column-name-to-value map.
     */
    Map<String, Object> getDocumentDetail(@Param("userId") Long userId);

    /**
     * Looks rows up by nickname and returns a full list with no paging.
     */
    List<UserDocumentary> findDocumentor(@Param("nickname") String nickname);

    /**
     * Paged strategy rows for one user, as PositionrbtStragyPsList.
     */
    Page<PositionrbtStragyPsList> stragyList(Page<PositionrbtStragyPsList> page, @Param("userId") Long userId);

    List<UserDocumentary> getUserDocs(@Param("userId") Long userId);

    /**
     * Paged FindDocumentaryListResponse rows relative to one user.
     */
    Page<FindDocumentaryListResponse> documentaryWithMyList(Page<FindDocumentaryListResponse> page, @Param("userId") Long userId);
}

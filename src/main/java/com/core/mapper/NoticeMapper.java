/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Notice rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Notice;

public interface NoticeMapper extends BaseMapper<Notice> {
}

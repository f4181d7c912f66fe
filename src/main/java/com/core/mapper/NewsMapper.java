/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for News rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.News;

public interface NewsMapper extends BaseMapper<News> {
}

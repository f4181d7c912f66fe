/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Navigate rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Navigate;

public interface NavigateMapper extends BaseMapper<Navigate> {
}

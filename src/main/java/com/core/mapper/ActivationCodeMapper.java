/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for ActivationCode rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.ActivationCode;

public interface ActivationCodeMapper extends BaseMapper<ActivationCode> {
}

/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for Agreement rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.Agreement;

public interface AgreementMapper extends BaseMapper<Agreement> {
}

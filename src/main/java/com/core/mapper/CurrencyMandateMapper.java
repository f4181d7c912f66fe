/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for CurrencyMandate rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.CurrencyMandate;

public interface CurrencyMandateMapper extends BaseMapper<CurrencyMandate> {
}

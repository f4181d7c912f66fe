/*
 * Generic MyBatis-Plus service for CoinType rows with no extra methods.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.CoinType;

public interface CoinTypeService extends IService<CoinType> {
}

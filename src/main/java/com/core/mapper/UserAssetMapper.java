/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for UserAsset rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserAsset;

public interface UserAssetMapper extends BaseMapper<UserAsset> {
}

/*
 * MyBatis-Plus mapper giving the inherited BaseMapper CRUD methods for UserLoginLogs rows.
 */
package com.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.core.pojo.UserLoginLogs;

public interface UserLoginLogsMapper extends BaseMapper<UserLoginLogs> {
}

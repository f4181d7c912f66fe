/*
 * Contract for UserLeadLevel records: MyBatis-Plus CRUD plus an earnings calculation from one
 * user's profit and a level upgrade over a list of users.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.User;
import com.core.pojo.UserLeadLevel;

import java.math.BigDecimal;
import java.util.List;

/**
 * <p>
 * 带单用户等级表 服务类
 * </p>
 *
 */
public interface UserLevelLeadService extends IService<UserLeadLevel> {

    void calculateEarnings(User user, BigDecimal profit);

    void upgradeLevel(List<User> allUser);
}

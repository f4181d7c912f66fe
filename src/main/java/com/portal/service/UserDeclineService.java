package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.UserDecline;
import com.core.response.DeclineTypeResopnse;

import java.util.List;

/**
 * <p>
 * 用户拒绝跟单 服务类
 * </p>
 *
 */
public interface UserDeclineService extends IService<UserDecline> {

    /**
     * 查询当前登陆用户拒绝的策略
     * @param userId
     * @return
     */
    List<DeclineTypeResopnse> getUserDeclines(Long userId);


}

package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.UserDecline;
import com.core.response.DeclineTypeResopnse;

import java.util.List;

/**
 * <p>
 * 用户补仓跌幅 服务类
 * </p>
 *
 */
public interface UserDeclineService extends IService<UserDecline> {

    /**
     * 查询用户的补仓跌幅
     * @param userId
     * @return
     */
    List<DeclineTypeResopnse> getUserDeclines(Long userId);


}

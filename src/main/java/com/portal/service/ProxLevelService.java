package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.ProxLevel;
import com.core.query.UserLevelQuery;

import java.math.BigDecimal;

/**
 * <p>
 * 用户 VIP等级 服务类
 * </p>
 *
 */
public interface ProxLevelService extends IService<ProxLevel> {

    /**
     * Returns a raw CommonPage. updateProxLevel below takes user id and level as text, so callers
     * must pass numeric strings.
     */
    CommonPage pageList(UserLevelQuery query);

    /**
     * 修改等级
     * @param userId
     * @param level
     * @param rate
     * @param remark
     * @return
     */
    CommonResult updateProxLevel(String userId, String level, BigDecimal rate,String remark);
}

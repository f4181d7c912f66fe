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

    CommonPage pageList(UserLevelQuery query);

    /**
     * 修改等级
     * @param userId
     * @param levelName
     * @param levelRate
     * @param parentId
     * @return
     */
    CommonResult updateProxLevel(String userId, String levelName, BigDecimal levelRate,String parentId);
}

/*
 * Lists one user's buy-in decline rows and maps each row to a DeclineTypeResopnse, using the query
 * and list calls that the MyBatis-Plus base service supplies.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.benaMapper.BeanMapper;
import com.core.mapper.UserDeclineMapper;
import com.core.pojo.UserDecline;
import com.core.response.DeclineTypeResopnse;
import com.portal.service.UserDeclineService;

import org.springframework.stereotype.Service;

import java.util.List;

/**
 * <p>
 * 用户补仓跌幅 服务实现类
 * </p>
 */
@Service
public class UserDeclineServiceImpl extends ServiceImpl<UserDeclineMapper, UserDecline> implements UserDeclineService {

    @Override
    public List<DeclineTypeResopnse> getUserDeclines(Long userId) {
        LambdaQueryWrapper<UserDecline> lambda = new QueryWrapper<UserDecline>().lambda();
        // Only userId filters the rows, so the declines of all the user's strategies come back in
        // one list, sorted by declineTypeId ascending.
        lambda.eq(UserDecline::getUserId, userId).orderByAsc(UserDecline::getDeclineTypeId);
        return BeanMapper.mapList(list(lambda), DeclineTypeResopnse.class);
    }
}

/*
 * Saves one held-position row built from the values passed in, using the save method inherited
 * from the MyBatis-Plus base service.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.UserPositionTradingonMapper;
import com.core.pojo.UserPositionTradingon;
import com.portal.service.UserPositionTradingonService;

import java.math.BigDecimal;

import org.springframework.stereotype.Service;

@Service
public class UserPositionTradingonServiceImpl extends ServiceImpl<UserPositionTradingonMapper, UserPositionTradingon> implements UserPositionTradingonService {

    /*
     * 将持有的仓插入到数据库中
     * */
    @Override
    public boolean insertTradingon(Long userId, String contractCode, BigDecimal openPrice, BigDecimal closePrice, String positionNum
            , Integer type, Long orderId, Integer documentaryNum, String direction,Integer leverRate,String orderType,Long bourseId) {
        // Each parameter goes into the field of the same name, with no checks, so null arguments
        // are stored as null.
        UserPositionTradingon build = UserPositionTradingon.builder().userId(userId).contractCode(contractCode)
                .openPrice(openPrice).closePrice(closePrice).positionNum(positionNum).orderId(orderId)
                .documentaryNum(documentaryNum).direction(direction).leverRate(leverRate).orderType(orderType)
                .bourseId(bourseId).type(type).build();
        // save performs one insert and returns whether it succeeded.
        return this.save(build);
    }
}

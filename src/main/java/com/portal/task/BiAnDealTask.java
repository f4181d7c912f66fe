/*
 * Every two seconds, loads the trading-on strategies that userTradingOnMapper.getByIdAndUserId
 * returns for the arguments null, null, true and 2. Each one gets a buy-in decline from its user's
 * decline rows, ordered by decline type id and indexed by its buy-in count. Its symbol is
 * upper-cased, and it is then passed to DealService.isPlaceOrder.
 */
package com.portal.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.core.mapper.UserTradingOnMapper;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserDecline;
import com.core.query.QueryLambda;
import com.portal.service.DealService;
import com.portal.service.UserDeclineService;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class BiAnDealTask {

    private static Logger log = LoggerFactory.getLogger(BiAnDealTask.class);

    @Autowired
    private UserTradingOnMapper userTradingOnMapper;
    @Autowired
    private DealService dealService;
    @Autowired
    private UserDeclineService declineService;

    @Scheduled(cron = "*/2 * * * * ?")
    public void getDealOrder(){

        List<TradingOnStrategy> strategieList = userTradingOnMapper.getByIdAndUserId(null,null,true,2l);
        if(strategieList!=null && strategieList.size()>0){
            strategieList.forEach(strategy->{
                // A new wrapper for each strategy, so one iteration's user and strategy conditions
                // are never added to the next query.
                LambdaQueryWrapper<UserDecline> lambda = QueryLambda.getLambda();
                lambda.eq(UserDecline::getUserId, strategy.getUserId())
                .eq(UserDecline::getStrategyId,strategy.getStrategyId())
                .orderByAsc(UserDecline::getDeclineTypeId);
                List<UserDecline> list = declineService.list(lambda);
                if(list!=null && list.size()>0){
                    // The buy-in count picks the row and is clamped to the last one: with three
                    // rows, count 1 takes index 1 and count 5 takes index 2.
                    if(strategy.getBuyInNum()>=list.size()){
                        strategy.setBuyInDecline(list.get(list.size()-1).getDecline());
                    }else {
                        strategy.setBuyInDecline(list.get(strategy.getBuyInNum()).getDecline());
                    }
                }else{
                    // A strategy with no decline rows still goes to isPlaceOrder, with a zero
                    // decline.
                    strategy.setBuyInDecline(BigDecimal.ZERO);
                }

                strategy.setSymbol(strategy.getSymbol().toUpperCase());
                dealService.isPlaceOrder(strategy);
            });
        }
    }
}

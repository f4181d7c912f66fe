/*
 * Two schedules run the same flow with different last arguments to
 * userTradingOnMapper.getByIdAndUserId: getDealOrder runs every second with 1, and okexDealOrder
 * runs every three seconds with 3. Each loaded trading-on strategy gets a buy-in decline from its
 * user's decline rows for that strategy, ordered by decline type id and indexed by its buy-in
 * count. It is then handed to DealService.isPlaceOrder. Unlike BiAnDealTask, neither method
 * upper-cases the symbol first.
 */
package com.portal.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.core.mapper.UserTradingOnMapper;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserDecline;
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
public class DealTask {

    private static Logger log = LoggerFactory.getLogger(DealTask.class);

    @Autowired
    private UserTradingOnMapper userTradingOnMapper;
    @Autowired
    private UserDeclineService declineService;
    @Autowired
    private DealService dealService;

    @Scheduled(cron = "*/1 * * * * ?")
    public void getDealOrder(){
        List<TradingOnStrategy> tradingOnStrategies = userTradingOnMapper.getByIdAndUserId(null,null,true,1l);
        if(tradingOnStrategies!=null && tradingOnStrategies.size()>0){
            tradingOnStrategies.forEach(strategy->{
                // Built fresh for each strategy, so conditions never carry over from one
                // strategy's query to the next.
                QueryWrapper<UserDecline> queryWrapper = new QueryWrapper<>();
                LambdaQueryWrapper<UserDecline> lambda = queryWrapper.lambda();
                lambda.eq(UserDecline::getUserId, strategy.getUserId())
                .eq(UserDecline::getStrategyId,strategy.getStrategyId());
                lambda.orderByAsc(UserDecline::getDeclineTypeId);
                List<UserDecline> list = declineService.list(lambda);
                if(list!=null && list.size()>0){
                    // The buy-in count indexes the ordered rows, clamped to the last: with two
                    // rows, count 0 takes the first and count 1 or more takes the second.
                    if(strategy.getBuyInNum()>=list.size()){
                        strategy.setBuyInDecline(list.get(list.size()-1).getDecline());
                    }else {
                        strategy.setBuyInDecline(list.get(strategy.getBuyInNum()).getDecline());
                    }
                }else{
                    // Without rows the decline is zero, and isPlaceOrder is still called.
                    strategy.setBuyInDecline(BigDecimal.ZERO);
                }
                dealService.isPlaceOrder(strategy);
            });
        }
    }

    @Scheduled(cron = "*/3 * * * * ?")
    public void okexDealOrder() {
        // Same steps as getDealOrder, applied to the strategies loaded with 3 as the last
        // argument.
        List<TradingOnStrategy> tradingOnStrategies = userTradingOnMapper.getByIdAndUserId(null,null,true,3l);
        if(tradingOnStrategies!=null && tradingOnStrategies.size()>0){
            tradingOnStrategies.forEach(strategy->{
                QueryWrapper<UserDecline> queryWrapper = new QueryWrapper<>();
                LambdaQueryWrapper<UserDecline> lambda = queryWrapper.lambda();
                lambda.eq(UserDecline::getUserId, strategy.getUserId())
                        .eq(UserDecline::getStrategyId,strategy.getStrategyId());
                lambda.orderByAsc(UserDecline::getDeclineTypeId);
                List<UserDecline> list = declineService.list(lambda);
                if(list!=null && list.size()>0){
                    // Clamped as above: a count at or past the row count reuses the last decline.
                    if(strategy.getBuyInNum()>=list.size()){
                        strategy.setBuyInDecline(list.get(list.size()-1).getDecline());
                    }else {
                        strategy.setBuyInDecline(list.get(strategy.getBuyInNum()).getDecline());
                    }
                }else{
                    strategy.setBuyInDecline(BigDecimal.ZERO);
                }
                dealService.isPlaceOrder(strategy);
            });
        }

    }
}

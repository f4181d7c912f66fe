/*
 * Runs two scheduled jobs, each for one bourse id. Each job loads the enabled strategies and the
 * Straddle record for its bourse id, then passes every strategy with that same record to
 * StraddleService.placeOrder. The first job fires every second for id 1, and the second fires
 * every three seconds for id 2. The two jobs share only the injected service and mapper.
 */
package com.portal.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.core.mapper.StraddleStrategyMapper;
import com.core.pojo.Straddle;
import com.core.query.QueryLambda;
import com.core.response.StraddleStrategyResponse;
import com.portal.service.StraddleService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class StraddleTask {

    private static Logger log = LoggerFactory.getLogger(BiAnDealTask.class);

    @Autowired
    private StraddleService straddleService;

    @Autowired
    private StraddleStrategyMapper strategyMapper;

    @Scheduled(cron = "*/1 * * * * ?")
    public void huoBiStraddle(){
        List<StraddleStrategyResponse> responseList = strategyMapper.getEnabled(1l, true, null);
        LambdaQueryWrapper<Straddle> lambda = QueryLambda.getLambda();
        lambda.eq(Straddle::getBourseId, 1l);
        Straddle straddle = straddleService.getOne(lambda);
        // Strategies are handled one after another in list order, and all of them receive the same
        // straddle object.
        if(!CollectionUtils.isEmpty(responseList)){
            // 执行的任务
            responseList.forEach(strategy -> {
                straddleService.placeOrder(strategy, straddle);
            });
        }
    }

    /**
     * Same flow as the job above, using bourse id 2 for both the strategy query and the Straddle
     * filter, and firing every three seconds.
     */
    @Scheduled(cron = "*/3 * * * * ?")
    public void biAnStraddle(){
        List<StraddleStrategyResponse> responseList = strategyMapper.getEnabled(2l, true, null);
        LambdaQueryWrapper<Straddle> lambda = QueryLambda.getLambda();
        lambda.eq(Straddle::getBourseId, 2l);
        Straddle straddle = straddleService.getOne(lambda);
        if(!CollectionUtils.isEmpty(responseList)){
            // 执行的任务
            responseList.forEach(strategy -> {
                straddleService.placeOrder(strategy, straddle);
            });
        }
    }

}

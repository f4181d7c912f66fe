/*
 * Every five seconds, prepares each mixed strategy from MixedStrategyService.mixedStrateList and
 * hands it to MixedDeclineService.startMixed, skipping strategies whose hanging flag is set. For
 * the rest, the user's enabled position set is checked for spare funds. The strategy's decline
 * rows, ordered by num, then supply stop profit, pullback decline, multiple and margin loss to
 * match its current buy-in count. startMixed is called only when at least one decline row exists.
 */
package com.portal.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.enums.LogEnum;
import com.core.pojo.MixedDecline;
import com.core.pojo.MixedStrategy;
import com.core.pojo.PositionSet;
import com.core.query.QueryLambda;
import com.portal.service.LogsService;
import com.portal.service.MixedDeclineService;
import com.portal.service.MixedStrategyService;
import com.portal.service.PositionSetService;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class MixedTask {
    private Logger log = LoggerFactory.getLogger(MixedTask.class);


    @Autowired
    MixedStrategyService mixedStrategyService;
    @Autowired
    MixedDeclineService mixedDeclineService;

    @Autowired
    PositionSetService positionSetService;

    @Autowired
    LogsService logsService;


    @Scheduled(cron = "*/5 * * * * ?")
    public void spotTask() {
        List<MixedStrategy> list = mixedStrategyService.mixedStrateList();//获取合约相关策略
        if (!ObjectUtils.isEmpty(list) && list.size()>0) {
            list.forEach(strategy -> {
                if (!strategy.getIsHanging()) {
                    LambdaQueryWrapper<PositionSet> setLambda = new LambdaQueryWrapper<>();
                    setLambda.eq(PositionSet::getUserId, strategy.getUserId())
                    .eq(PositionSet::getEnable, true);
                    PositionSet setPos = positionSetService.getOne(setLambda);
                    // A surplus of zero or below sets buy state 1 and writes a log entry but does
                    // not stop the strategy, so the decline lookup and startMixed below still run.
                    if (!ObjectUtils.isEmpty(setPos) && setPos.getEnable() && setPos.getSurplus().compareTo(BigDecimal.ZERO) <= 0) {
                        strategy.setBuyState(1);
                        logsService.insertLogs(strategy.getTrandon() + " 仓位可用u不足，无法继续补仓", strategy.getUserId(), LogEnum.EXPEND.getType(), strategy.getBourseId());

                    }
                    LambdaQueryWrapper<MixedDecline> lambdaDec = QueryLambda.getLambda();
                    lambdaDec.eq(MixedDecline::getStrategyId, strategy.getId())
                            .orderByAsc(MixedDecline::getNum);
                    List<MixedDecline> declineList = mixedDeclineService.list(lambdaDec);
                    Integer buyInNum = strategy.getBuyInNum();
                    if (!ObjectUtils.isEmpty(declineList) && declineList.size() > 0) {
                        // After at least one buy, stop profit comes from the row whose num equals
                        // the buy-in count, and the other three values come from the row for the
                        // next buy. Rows are sorted by num, so the current row is met first: with
                        // count 2 and nums 1 to 4, stop profit comes from num 2 and the rest from
                        // num 3, then the loop breaks. With no row for count + 1, only stop profit
                        // is set.
                        if (strategy.getBuyInNum() != 0) {
                            for (MixedDecline mixedDecline : declineList) {
                                if (buyInNum+1 == mixedDecline.getNum()) {
                                    strategy.setPullbackDecline(mixedDecline.getPullbackDecline());
                                    strategy.setMultiple(mixedDecline.getMultiple());
                                    strategy.setMarginLoss(mixedDecline.getMarginLoss());
                                    break;
                                } else if (buyInNum.equals(mixedDecline.getNum())){
                                    strategy.setStopProfit(mixedDecline.getStopProfit());
                                }
                            }
                        } else {
                            // With no buys yet, the first row (lowest num) supplies all four
                            // values.
                            strategy.setStopProfit(declineList.get(0).getStopProfit());
                            strategy.setPullbackDecline(declineList.get(0).getPullbackDecline());
                            strategy.setMultiple(declineList.get(0).getMultiple());
                            strategy.setMarginLoss(declineList.get(0).getMarginLoss());
                        }
                        mixedDeclineService.startMixed(strategy);
                    }
                }
            });
        }
    }
}

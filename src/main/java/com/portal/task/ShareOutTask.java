/*
 * Once a day at 00:03:00, splits a share of yesterday's profit evenly among the users with lead id
 * 6 and active flag 1. Two pools are computed separately: one from UserTransactionRecordsMapper
 * and one from UserAssetFlowMapper, both asked for yesterday's profit with true. Each pool is
 * scaled by the configured share-out rate and divided by the user count. Each user's USDT balance
 * is then raised by both amounts, with one asset-flow entry per amount, and saved once.
 */
package com.portal.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.enums.AssetFlowEnum;
import com.core.mapper.UserAssetFlowMapper;
import com.core.mapper.UserTransactionRecordsMapper;
import com.core.pojo.SysConfig;
import com.core.pojo.User;
import com.core.pojo.UserAsset;
import com.core.query.QueryLambda;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ShareOutTask {


    @Autowired
    private SysConfigService configService;
    @Autowired
    private UserService userService;
    @Autowired
    private UserAssetService assetService;
    @Autowired
    private UserAssetFlowMapper flowMapper;
    @Autowired
    private UserAssetFlowService flowService;
    @Autowired
    private UserTransactionRecordsMapper recordsMapper;

    @Scheduled(cron = "0 3 0 * * ?")
    public void shareOut() {
        SysConfig config  = configService.getOne(null);

        LambdaQueryWrapper<User> lambda = QueryLambda.getLambda();
        lambda.eq(User::getLeadId,6).eq(User::getIsActive,1);
        List<User> userList = userService.list(lambda);
        if(!CollectionUtils.isEmpty(userList)){
            BigDecimal profit = BigDecimal.ZERO;
            BigDecimal codeProfit = BigDecimal.ZERO;
            BigDecimal yesterdayProfit = recordsMapper.getYesterdayProfit(true);

            // Only a positive total is shared. For example, profit 100, rate 0.1 and 4 users give
            // 100 × 0.1 / 4 = 2.500000 per user, rounded half-up to six decimals. The divisor is
            // never zero because an empty user list was already ruled out.
            if(yesterdayProfit.compareTo(BigDecimal.ZERO)==1){
                profit =profit.add(yesterdayProfit.multiply(config.getShareOut()).divide(BigDecimal.valueOf(userList.size()),6, RoundingMode.HALF_UP));
            }
            yesterdayProfit = flowMapper.getYesterdayProfit(true);
            if(yesterdayProfit.compareTo(BigDecimal.ZERO)==1){
                codeProfit =codeProfit.add(yesterdayProfit.multiply(config.getShareOut()).divide(BigDecimal.valueOf(userList.size()),6, RoundingMode.HALF_UP));
            }

            if(profit.compareTo(BigDecimal.ZERO)==1 || codeProfit.compareTo(BigDecimal.ZERO)==1){
                // Copied into effectively final locals so the lambda below can capture them.
                BigDecimal finalProfit = profit;
                BigDecimal finalCodeProfit = codeProfit;
                userList.forEach(user->{
                    // Asset rows are looked up by the user's id.
                    UserAsset asset  = assetService.getById(user.getId());
                    if(finalProfit.compareTo(BigDecimal.ZERO)==1){
                        BigDecimal before = asset.getUsdt();
                        asset.setUsdt(asset.getUsdt().add(finalProfit));
                        flowService.insertFlow(user.getId(), finalProfit,"量化收益-股东分红", AssetFlowEnum.SHAREOUT.getType(),true,true,before,asset.getUsdt());
                    }
                    if(finalCodeProfit.compareTo(BigDecimal.ZERO)==1){
                        // Read after the first credit, so the second flow entry starts from the
                        // balance the first one ended at.
                        BigDecimal before = asset.getUsdt();
                        asset.setUsdt(asset.getUsdt().add(finalCodeProfit));
                        flowService.insertFlow(user.getId(), finalCodeProfit,"激活码-股东分红", AssetFlowEnum.SHAREOUT.getType(),true,true,before,asset.getUsdt());
                    }
                    // A single update per user writes both credits together.
                    assetService.updateById(asset);
                });
            }
        }
    }
}

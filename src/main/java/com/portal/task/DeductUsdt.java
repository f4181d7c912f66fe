/*
 * Once a day at 00:01:00, walks yesterday's records from four sources in a fixed order: user
 * transaction records, straddle records, mixed records and positionrbt records. Every record with
 * a positive profit goes to UserLevelService.bbsProfitByDay. The user level list is read once at
 * the start and shared by all four passes, so every call sees the same level configuration. Start
 * and end are logged with timestamps.
 */
package com.portal.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.utils.DateUtils;
import com.core.mapper.StraddleRecordsMapper;
import com.core.mapper.UserTransactionRecordsMapper;
import com.core.pojo.SysConfig;
import com.core.pojo.User;
import com.core.pojo.UserLevel;
import com.core.response.RecordsResponse;
import com.portal.service.MixedRecordsService;
import com.portal.service.PositionrbtRecordService;
import com.portal.service.ProxLevelService;
import com.portal.service.SysConfigService;
import com.portal.service.UserLevelService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class DeductUsdt {

    private static Logger log = LoggerFactory.getLogger(DealTask.class);

    @Autowired
    private UserTransactionRecordsMapper recordsMapper;
    @Autowired
    private SysConfigService configService;
    @Autowired
    private UserLevelService userLevelService;
    @Autowired
    private UserService userService;
    @Autowired
    private StraddleRecordsMapper straddleRecordsMapper;
    @Autowired
    private MixedRecordsService mixedRecordsService;
    @Autowired
    private ProxLevelService proxLevelService;
    @Autowired
    private PositionrbtRecordService positionrbtRecordService;


    @Scheduled(cron = "0 1 0 * * ?")
    public void deductUsdt() {
        log.info("执行平台收益扣除开始"+ DateUtils.formatDateTime(new Date()));

        LambdaQueryWrapper<User> lambd = new LambdaQueryWrapper<User>();
        lambd.select(User::getId,User::getExpireTime);
        proxLevelService.list();

        //查询对应级别配置
        List<UserLevel> userLevelList = userLevelService.list();
        SysConfig config = configService.getOne(null);
        List<RecordsResponse> responseList = recordsMapper.getYesterdayRecords();
        if(!CollectionUtils.isEmpty(responseList)){
            responseList.forEach(record->{
                // BigDecimal.compareTo returns -1, 0 or 1, so ==1 keeps only strictly positive
                // profit, and zero or losing records are skipped.
                if(record.getProfit().compareTo(BigDecimal.ZERO)==1){
                    userLevelService.bbsProfitByDay(record,userLevelList);
                }
            });
        }
        // The same variable is reused for each source, and each list is fully processed before the
        // next query runs.
        responseList = straddleRecordsMapper.getYesterdayRecords();
        if(!CollectionUtils.isEmpty(responseList)){
            responseList.forEach(record->{
                if(record.getProfit().compareTo(BigDecimal.ZERO)==1){
                    userLevelService.bbsProfitByDay(record,userLevelList);
                }
            });
        }
        responseList = mixedRecordsService.getYesterdayRecords();
        if(!CollectionUtils.isEmpty(responseList)){
            responseList.forEach(record->{
                if(record.getProfit().compareTo(BigDecimal.ZERO)==1){
                    userLevelService.bbsProfitByDay(record,userLevelList);
                }
            });
        }
        // This is the last source, and the end log line follows once its pass completes.
        responseList = positionrbtRecordService.getYesterdayRecords();
        if(!CollectionUtils.isEmpty(responseList)){
            responseList.forEach(record->{
                if(record.getProfit().compareTo(BigDecimal.ZERO)==1){
                    userLevelService.bbsProfitByDay(record,userLevelList);
                }
            });
        }


        log.info("执行平台收益扣除结束"+DateUtils.formatDateTime(new Date()));
    }
}

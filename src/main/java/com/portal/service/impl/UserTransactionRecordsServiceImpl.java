/*
 * Serves a user's filled trades. querylist sends stage type 2 to the mixed-records service and
 * pages this table for stage type 1. The two bill methods merge the user's own trade rows with
 * mixed records into response rows whose profit is truncated to 4 decimals. They sum today's and
 * total profit by comparing yyyy-MM-dd strings built by localDateTime2Date and timeFormat, both in
 * the JVM default zone. yearAndWeekprofit turns sell and buy sums from the asset-flow mapper into
 * percentage strings, and insertTransactionRecord stores one new trade row.
 */
package com.portal.service.impl;

import com.alibaba.druid.util.StringUtils;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.mapper.UserAssetFlowMapper;
import com.core.mapper.UserTransactionRecordsMapper;
import com.core.page.CommonPage;
import com.core.pojo.Bourse;
import com.core.pojo.MixedRecords;
import com.core.pojo.User;
import com.core.pojo.UserTransactionRecords;
import com.core.response.UserTransactionTodayResopnse;
import com.core.response.UserTransactionTotalResopnse;
import com.portal.query.MixedRecordsQuery;
import com.portal.query.PageQuery;
import com.portal.service.BourseService;
import com.portal.service.MixedRecordsService;
import com.portal.service.UserService;
import com.portal.service.UserTransactionRecordsService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * <p>
 * 已成交  服务实现类
 * </p>
 *
 */
@Service
public class UserTransactionRecordsServiceImpl extends ServiceImpl<UserTransactionRecordsMapper, UserTransactionRecords> implements UserTransactionRecordsService {

    private static final Logger log = LoggerFactory.getLogger(UserTransactionRecordsServiceImpl.class);


    @Resource
    BourseService bourseService;

    @Resource
    UserAssetFlowMapper userAssetFlowMapper;

    @Resource
    UserService userService;

    @Autowired
    MixedRecordsService mixedRecordsService;
    @Override
    public CommonResult querylist(MixedRecordsQuery query) {
        try {
            // Stage type 2 is served by the mixed-records service and 1 by this table; any other
            // value skips both branches and falls through to the generic error at the end.
            if(query.getStageType()==2){
                return  mixedRecordsService.records(query);
            }else if(query.getStageType()==1) {
                // pageNum and pageSize go straight into the MyBatis-Plus Page, which page(page,
                // lambda) below fills with the matching rows and the total count.
                Page<UserTransactionRecords> page = new Page<>(query.getPageNum(), query.getPageSize());
                LambdaQueryWrapper<UserTransactionRecords> lambda = new QueryWrapper<UserTransactionRecords>().lambda();
                lambda.eq(UserTransactionRecords::getUserId, query.getUserId());
                // createTime and endTime bound the same column, both inclusive, so either may be
                // given alone.
                if (!ObjectUtils.isEmpty(query.getCreateTime())) {
                    lambda.ge(UserTransactionRecords::getCreateTime, query.getCreateTime());
                }
                if (!ObjectUtils.isEmpty(query.getEndTime())) {
                    lambda.le(UserTransactionRecords::getCreateTime, query.getEndTime());
                }
                // The exchange name is resolved to an id first; if several exchanges share the
                // name, only the first one's id filters the trades.
                if (!ObjectUtils.isEmpty(query.getBourseName())) {
                    LambdaQueryWrapper<Bourse> lambda2 = new QueryWrapper<Bourse>().lambda();
                    lambda2.eq(Bourse::getBourseName, query.getBourseName());
                    List<Bourse> list = bourseService.list(lambda2);
                    if (ObjectUtils.isEmpty(list) && list.size() == 0) {
                        return CommonResult.error("该交易所不存在");
                    }
                    lambda.eq(UserTransactionRecords::getBourseId, list.get(0).getId());
                }
                if (!ObjectUtils.isEmpty(query.getSymbol())) {
                    lambda.eq(UserTransactionRecords::getSymbol, query.getSymbol());
                }
                if (!ObjectUtils.isEmpty(query.getOrderId())) {
                    lambda.eq(UserTransactionRecords::getOrderId, query.getOrderId());
                }
                if (!ObjectUtils.isEmpty(query.getType())) {
                    lambda.eq(UserTransactionRecords::getType, query.getType());
                }


                /**
                 * 时间降序
                 */
                lambda.orderByDesc(UserTransactionRecords::getCreateTime);
                // page(page, lambda) is the inherited ServiceImpl query, and its result is wrapped
                // by CommonPage.page before being returned.
                return CommonResult.success(CommonPage.page(page(page, lambda)));
            }
        }catch (Exception e){
            // Only the exception message is logged, and the caller gets the same generic error as
            // an unknown stage type.
            log.error(e.getMessage());
            return CommonResult.error("系统异常");
        }
        return CommonResult.error("系统异常");
    }

    /**
     * Standalone entry point that prints "BTC/USDT"; toUpperCase uses the default locale.
     */
    public static void main(String[] args) {
        String sy="btc/usdt";


        String s = sy.toUpperCase();
        System.out.println(s);

    }

    /**
     * 电子账单 封装数据
     * //   1 时间戳    t
     * //   2 类型     盈利
     * //   3 收益     交易收益
     */
    @Override
    public Map<String, Object> electronicBilling(Long userid, PageQuery query) {
        // The map carries pageNum, totalPage, list, todayProfit and totleProfit, keys spelled as
        // here.
        Map<String,Object> result=new HashMap<>();
        //获取当前交易列表
        List<UserTransactionRecords> list = baseMapper.electronicBilling(userid);
        //获取当前机器成交记录
        List<MixedRecords> records = mixedRecordsService.getTotalRecords(userid);
        // list2 holds every row from both sources, and below only its size is read, to count
        // pages.
        List<UserTransactionTotalResopnse> list2=new ArrayList<>();
        for(int i=0;i<list.size();i++){
            UserTransactionTotalResopnse resp=new UserTransactionTotalResopnse();
            resp.setCreateTime(list.get(i).getCreateTime());
            resp.setType("盈利");
            // RoundingMode.DOWN truncates toward zero:
            // 1.23456 becomes 1.2345 and -1.23456 becomes -1.2345.
            resp.setProfit(list.get(i).getProfit().setScale(4,RoundingMode.DOWN));
            list2.add(resp);
        }
        /**
         * 把机器数组添加到交易中
         */
        records.forEach((record)->{
            UserTransactionTotalResopnse response=new UserTransactionTotalResopnse();
            response.setCreateTime(record.getCreateTime());
            response.setType("盈利");
            response.setProfit(record.getProfit().setScale(4,RoundingMode.DOWN));
            list2.add(response);
        });

        // today and each record's date are both formatted in the JVM default zone, so equal
        // strings mean the same calendar day.
        long longDate = System.currentTimeMillis();
        Date nowDate = new Date(longDate);
        String today = timeFormat(nowDate);
        BigDecimal todayProfit=BigDecimal.ZERO;
        BigDecimal totalProfit=BigDecimal.ZERO;
        //判断今日
        for(UserTransactionRecords record:list){
            LocalDateTime createTime = record.getCreateTime();
            Date date = localDateTime2Date(createTime);
            String time = timeFormat(date);
            // Rows with a null profit are left out of both sums; every other row adds to the
            // total, and also to today's sum when its date matches.
            if(!ObjectUtils.isEmpty(record.getProfit())){
                if(StringUtils.equals(time,today)){
                    todayProfit=record.getProfit().add(todayProfit);
                }
                totalProfit=record.getProfit().add(totalProfit);
            }

        }
        for(MixedRecords record:records){
            LocalDateTime createTime = record.getCreateTime();
            Date date = localDateTime2Date(createTime);
            String time = timeFormat(date);
            if(!ObjectUtils.isEmpty(record.getProfit())){
                if(StringUtils.equals(time,today)){
                    todayProfit=record.getProfit().add(todayProfit);
                }
                totalProfit=record.getProfit().add(totalProfit);
            }

        }
        /**
         *  page分页
         */
        if(ObjectUtils.isEmpty(query.getPageNum()) || ObjectUtils.isEmpty(query.getPageSize())){
            query.setPageNum(1);
            query.setPageSize(10);
        }
        //总页数
        Integer totalPage= list2.size()/query.getPageSize();
        //余数
        Integer mod = list2.size() % query.getPageSize();
        if(mod>0){
            totalPage=totalPage+1;
        }

        //起始偏移
        int start=(query.getPageNum()-1)*(query.getPageSize());
        int end=query.getPageSize();
        // This page of the two lists merged newest first lies within the first start+end rows of each.
        //盈利列表

        List<UserTransactionRecords> list3 = baseMapper.electronicBillingPage(userid,0,start+end);
        //机器盈利列表
        List<MixedRecords> records2 = mixedRecordsService.getTotalRecords(userid,0,start+end);

        // list4 can hold up to twice start+end rows, because each source contributes its own
        // slice.
        List<UserTransactionTotalResopnse> list4=new ArrayList<>();
        for(int i=0;i<list3.size();i++){
            UserTransactionTotalResopnse resp=new UserTransactionTotalResopnse();
            resp.setCreateTime(list3.get(i).getCreateTime());
            resp.setType("盈利");
            resp.setProfit(list3.get(i).getProfit().setScale(4,RoundingMode.DOWN));
            list4.add(resp);
        }
        /**
         * 把机器数组添加到交易中
         */

        records2.forEach((record)->{
            UserTransactionTotalResopnse response=new UserTransactionTotalResopnse();
            response.setCreateTime(record.getCreateTime());
            response.setType("盈利");
            response.setProfit(record.getProfit().setScale(4,RoundingMode.DOWN));
            list4.add(response);
        });
        // Newest first, matching the order that the offset and size below assume.
        list4.sort(Comparator.comparing(UserTransactionTotalResopnse::getCreateTime).reversed());
        result.put("pageNum",query.getPageNum());
        result.put("totalPage",totalPage);
        // Both bounds are clamped, so a page past the end gives an empty list. For example, 25
        // merged rows at page 3 and size 10 gives subList(20, 25), which holds 5 rows.
        result.put("list",list4.subList(Math.min(start,list4.size()),Math.min(start+end,list4.size())));
        result.put("todayProfit",todayProfit);
        result.put("totleProfit",totalProfit);
        return result;
    }

    @Override
    public Map<String, Object> electronicBillingToday(Long userid, PageQuery query) {
        // The map holds list, todayProfit and totleProfit; query is never read, so the list is not
        // paged.
        Map<String,Object> result=new HashMap<>();
        // The list shows only today's own trades, while the full set fetched next feeds the sums.
        List<UserTransactionRecords> list = baseMapper.electronicBillingToday(userid);
        List<UserTransactionRecords> userTransactionRecords = baseMapper.electronicBilling(userid);
        //获取机器今日成交记录
        List<MixedRecords> records = mixedRecordsService.getTodayRecords(userid);
        //获取当前机器成交记录
        List<MixedRecords> recordsTotal = mixedRecordsService.getTotalRecords(userid);
        // User rows come first and mixed records after, with no sorting.
        List<UserTransactionTodayResopnse> list2=new ArrayList<>();
        for(int i=0;i<list.size();i++){
            UserTransactionTodayResopnse resp=new UserTransactionTodayResopnse();
            resp.setCreateTime(list.get(i).getCreateTime());
            resp.setSymbol(list.get(i).getSymbol());
            resp.setProfit(list.get(i).getProfit().setScale(4,RoundingMode.DOWN));
            resp.setOrderId(list.get(i).getOrderId());
            list2.add(resp);
        }
        // Debug output goes to standard out, not to the logger.
        System.out.println("今日电子账单");
        System.out.println(records.toString());

        /**
         * 把机器收益数组添加进去
         */


        records.forEach((record)->{
            UserTransactionTodayResopnse response=new UserTransactionTodayResopnse();
            response.setCreateTime(record.getCreateTime());
            response.setSymbol(record.getSymbol());
            response.setProfit(record.getProfit().setScale(4,RoundingMode.DOWN));
            // The mixed record's orderId is parsed with Long.valueOf; a non-numeric value throws
            // NumberFormatException, which is not caught here.
            response.setOrderId(Long.valueOf(record.getOrderId()));
            list2.add(response);
        });

        long longDate = System.currentTimeMillis();
        Date nowDate = new Date(longDate);
        String today = timeFormat(nowDate);
        BigDecimal todayProfit=BigDecimal.ZERO;
        BigDecimal totalProfit=BigDecimal.ZERO;
        //判断今日
        for(UserTransactionRecords record:userTransactionRecords){
            LocalDateTime createTime = record.getCreateTime();
            Date date = localDateTime2Date(createTime);
            String time = timeFormat(date);
            if(!ObjectUtils.isEmpty(record.getProfit())){
                if(StringUtils.equals(time,today)){
                    todayProfit=record.getProfit().add(todayProfit);
                }
                totalProfit=record.getProfit().add(totalProfit);
            }

        }

        /**
         * 获取机器今日总收益
         */
            for(MixedRecords record:records){
            LocalDateTime createTime = record.getCreateTime();
            Date date = localDateTime2Date(createTime);
            String time = timeFormat(date);
            if(!ObjectUtils.isEmpty(record.getProfit()) ){
                if(StringUtils.equals(time,today)){
                    todayProfit=record.getProfit().add(todayProfit);
                }

            }

        }
        /**
         * 机器总收益
         */
        for(MixedRecords record:recordsTotal){
            LocalDateTime createTime = record.getCreateTime();
            Date date = localDateTime2Date(createTime);
            String time = timeFormat(date);
            if(!ObjectUtils.isEmpty(record.getProfit()) ){
                    totalProfit=record.getProfit().add(totalProfit);
            }

        }
        result.put("list",list2);
        result.put("todayProfit",todayProfit);
        result.put("totleProfit",totalProfit);
        // The whole result is also printed to standard out.
        System.out.println(result.toString());
        return result;
    }


    /**
     * 年化利率 和周收益
     */
    @Override
    public Map<String, Object> yearAndWeekprofit(Long userId) {
        // Only the activeTime column is selected for this user.
        LambdaQueryWrapper<User> lambda = new QueryWrapper<User>().lambda();
        lambda.select(User::getActiveTime).eq(User::getId,userId);
        User one = userService.getOne(lambda);
        Map<String,Object> stringObjectHashMap=new HashMap<>();
        /**
         *  获取机器激活时间和现在开始时间
         */
        String investmentEleDays = baseMapper.getInvestmentEleDays(userId);
        // A null or empty value skips all the maths, and both rates become "0%".
        if(!ObjectUtils.isEmpty(investmentEleDays)){
            // The number of days the robot has been used comes from the asset-flow mapper, keyed
            // by the string above.
            int robotUseDays = userAssetFlowMapper.getRoobotUseDays(investmentEleDays);
        /**
         *  获取使用总交易额.
         */
          //交易总额
          Map<String, Object> yealProfit = userAssetFlowMapper.getYealProfit(userId);
            // The mapper returns a map whose sell and buy values are parsed as decimals through
            // their string form.
            String sell = yealProfit.get("sell").toString();
            String buy = yealProfit.get("buy").toString();
            BigDecimal sellMn=new BigDecimal(sell);
            BigDecimal buyMn=new BigDecimal(buy);
        /**
         *  年利润率 =（sell / buy）/ 启用天数 * 365 * 100
         */
//          sell / buy,防止除以0
                if(sellMn.compareTo(BigDecimal.ZERO) != 0 && buyMn.compareTo(BigDecimal.ZERO)!=0){
                    // Worked example: sell 110, buy 100 and 10 days gives 1.100000, then 0.110000,
                    // and 0.11 × 36500 = 4015.00, so the rate is "4015.00%". A robotUseDays of 0
                    // makes the next divide throw ArithmeticException, which is not caught here.
                    BigDecimal dvMn = sellMn.divide(buyMn,6,RoundingMode.HALF_UP);
//              单次平均利润 / 投入天
                    BigDecimal dvdMn = dvMn.divide(new BigDecimal(robotUseDays),6,RoundingMode.HALF_UP);
//              *年天数 = 36500
                    BigDecimal mulMn = dvdMn.multiply(new BigDecimal(36500)).setScale(2,RoundingMode.HALF_UP);
                   stringObjectHashMap.put("annualInterestRate",mulMn+"%");
                }else{
                stringObjectHashMap.put("annualInterestRate",BigDecimal.ZERO+"%");
            }
                /**
                 * 周利润率（近7天）=（sell / buy）/ 7 * 365 * 100
                 */
                Map<String,Object> weekProfit = userAssetFlowMapper.getWeekProfit(userId);
                String sellw = weekProfit.get("sell").toString();
                String buyw = weekProfit.get("buy").toString();
                BigDecimal sellMnw=new BigDecimal(sellw);
                BigDecimal buyMnw=new BigDecimal(buyw);
                if(sellMnw.compareTo(BigDecimal.ZERO) != 0 && buyMnw.compareTo(BigDecimal.ZERO)!=0){
                    BigDecimal dvMn = sellMnw.divide(buyMnw,6,RoundingMode.HALF_UP);
//              单次平均利润 / 7天
                    BigDecimal dvdMn = dvMn.divide(new BigDecimal(7),6,RoundingMode.HALF_UP);
//              *年天数 = 36500
                    BigDecimal mulMn = dvdMn.multiply(new BigDecimal(36500)).setScale(2,RoundingMode.HALF_UP);
                    stringObjectHashMap.put("weeklyInterestRate",mulMn+"%");
                }else{
                    stringObjectHashMap.put("weeklyInterestRate",BigDecimal.ZERO+"%");
                }


            }else{
            stringObjectHashMap.put("annualInterestRate",BigDecimal.ZERO+"%");
            stringObjectHashMap.put("weeklyInterestRate",BigDecimal.ZERO+"%");
        }




        // Every branch that completes puts both annualInterestRate and weeklyInterestRate.
        return stringObjectHashMap;
    }
    /**
     * 插入交易数据
     *
     * @param orderQuantity            成交数量
     * @param orderPriceLimit          成交单价
     * @param turnover                 成交额     成交额=成交单价 * 成交数量
     * @param avgTransactionPrice      平均成交价 (在多次成交中达到的买入/卖出平均价格   只在卖出的时候进行计算  平均购买价=累计购买金额/累计购买数量
     *                                 累计卖出金额/累计卖出数量)
     * @param makePrice                下单价    （左侧成交）
     * @param brokerage                佣金
     * @param replenishmentTimes       补仓次数
     * @param profit                   收益
     * @param userId                   用户id
     * @param type                     成交类型    0：买入   1：卖出
     * @param symbol                   交易对
     * @param bourseId                 交易所id
     * @param orderId                  订单id
     * @param isFirstOrder             是否首次下单
     * @return 插入的行数
     */
    @Override
    public int insertTransactionRecord(BigDecimal orderQuantity, BigDecimal orderPriceLimit, BigDecimal turnover, BigDecimal avgTransactionPrice, BigDecimal makePrice, BigDecimal brokerage,
                                       Integer replenishmentTimes, BigDecimal profit, Long userId, Boolean type, String symbol, Long bourseId, Long orderId,
                                       Boolean isFirstOrder, Long tradingOnId,BigDecimal orderPrice,BigDecimal buyPrice) {
        // Each argument is copied onto a fresh entity; the id and any timestamps are left to the
        // mapper and entity setup.
        UserTransactionRecords userTransactionRecords = new UserTransactionRecords();
        userTransactionRecords.setAvgTransactionPrice(avgTransactionPrice);
        userTransactionRecords.setUserId(userId);
        userTransactionRecords.setBourseId(bourseId);
        userTransactionRecords.setBrokerage(brokerage);
        userTransactionRecords.setIsFirstOrder(isFirstOrder);
        userTransactionRecords.setMakePrice(makePrice);
        userTransactionRecords.setOrderId(orderId);
        userTransactionRecords.setOrderQuantity(orderQuantity);
        userTransactionRecords.setProfit(profit);
        userTransactionRecords.setReplenishmentTimes(replenishmentTimes);
        userTransactionRecords.setSymbol(symbol);
        userTransactionRecords.setType(type);
        userTransactionRecords.setOrderPriceLimit(orderPriceLimit);
        userTransactionRecords.setTurnover(turnover);
        userTransactionRecords.setTradingOnId(tradingOnId);
        userTransactionRecords.setOrderPrice(orderPrice);
        userTransactionRecords.setBuyPrice(buyPrice);


        // The return value is the affected-row count from the MyBatis-Plus insert.
        return baseMapper.insert(userTransactionRecords);
    }

    @Override
    public List<UserTransactionRecords> getTotalProfit(Integer type,Long userId,Long bourseId,Long tradingOnId) {
        // Pure delegation: the filtering by type, user, exchange and trading id is done by the
        // mapper query.
        return baseMapper.getTotalProfit(type,userId,bourseId,tradingOnId);
    }


    public String timeFormat(Date date){
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and is
        // shared by concurrent requests otherwise; it formats in the default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        return dateFormat.format(date).toString();

    }
    /**
     * LocalDateTime 转 Date
     *
     * @param localDateTime 当前时间
     */
    public Date localDateTime2Date(LocalDateTime localDateTime) {
        // The default zone here matches the one timeFormat uses, so converting and then formatting
        // keeps the record's own calendar day; a null argument throws NullPointerException.
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zdt = localDateTime.atZone(zoneId);
        return Date.from(zdt.toInstant());
    }
}

/*
 * Serves paged asset-flow listings, records new flow rows, and builds a ranking response that
 * merges two per-user ranking lists with platform-wide profit and turnover totals. Reads go
 * through the inherited baseMapper plus the transaction and mixed-record mappers; writes go
 * through the inherited save. rankingList adds two yield-rate strings to its result only when a
 * userId is passed, though the rates themselves are computed without it. The remaining methods
 * wrap one or a few mapper queries for a single user.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.AssetFlowEnum;
import com.common.result.CommonResult;
import com.common.utils.DateUtils;
import com.core.mapper.MixedRecordsMapper;
import com.core.mapper.UserAssetFlowMapper;
import com.core.mapper.UserTransactionRecordsMapper;
import com.core.page.CommonPage;
import com.core.pojo.UserAssetFlow;
import com.core.query.MyAwardQuery;
import com.core.response.MyAwardResponse;
import com.core.response.RankingMixedResponse;
import com.core.response.UserAssetFlowResponse;
import com.portal.query.FhUserAssetFlowQuery;
import com.portal.query.UserAssetFlowQuery;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 用户资产流动记录表 服务实现类
 * </p>
 */
@Service
public class UserAssetFlowServiceImpl extends ServiceImpl<UserAssetFlowMapper, UserAssetFlow> implements UserAssetFlowService {


    @Autowired
    private UserService userService;

    @Autowired
    private UserTransactionRecordsMapper userTransactionRecordsMapper;


    @Autowired
    private MixedRecordsMapper mixedRecordsMapper;

    /**
     * Pages flows by user and flow type, then sets isShow to 1 on each record whose flow type
     * equals the TRANSFER enum's type and to 0 on every other record.
     */
    @Override
    public CommonPage getList(UserAssetFlowQuery query) {
        Page<UserAssetFlowResponse> page = new Page<>(query.getPageNum().intValue(), query.getPageSize().intValue());

        IPage<UserAssetFlowResponse> list = baseMapper.getList(page, query.getUserId(), query.getFlowTypeId());
        // An empty page skips the flagging loop and is wrapped as returned by the mapper.
        if (list.getRecords() != null && list.getRecords().size() > 0){
            list.getRecords().forEach(v -> {
                if (v.getFlowTypeId().intValue() == AssetFlowEnum.TRANSFER.getType()){
                    v.setIsShow(1);
                }else {
                    v.setIsShow(0);
                }
            });
        }
        return CommonPage.page(list);
    }

    @Override
    public CommonPage getDetailList(FhUserAssetFlowQuery query) {
        Page<UserAssetFlowResponse> page = new Page<>(query.getPageNum().intValue(), query.getPageSize().intValue());
        // createTime is formatted to a yyyy-MM-dd string, so the time of day is dropped and only
        // the calendar day reaches the mapper.
        String format = DateUtils.format(query.getCreateTime(), "yyyy-MM-dd");
        IPage<UserAssetFlowResponse> list = baseMapper.getDetailList(page, query.getUserId(),format);
        // Same isShow rule as getList: 1 only for the TRANSFER flow type.
        if (list.getRecords() != null && list.getRecords().size() > 0){
            list.getRecords().forEach(v -> {
                if (v.getFlowTypeId().intValue() == AssetFlowEnum.TRANSFER.getType()){
                    v.setIsShow(1);
                }else {
                    v.setIsShow(0);
                }
            });
        }
        return CommonPage.page(list);
    }

    /**
     * Builds one flow entity from the arguments, persists it with the inherited save, and returns
     * its id.
     */
    @Override
    public Long insertFlow(Long userId, BigDecimal amount, String des, Integer type, Boolean stat, Boolean isAccount,
                         BigDecimal before,BigDecimal after) {
        UserAssetFlow flow = new UserAssetFlow();
        flow.setUserId(userId);
        flow.setAmount(amount);
        flow.setDescribe(des);
        flow.setFlowTypeId(type);
        flow.setIsAccount(isAccount);
        flow.setStat(stat);
        flow.setBefore(before);
        flow.setAfter(after);
        save(flow);
        // The id is read after save, so the returned value relies on MyBatis-Plus writing the
        // generated key back into the entity on insert.
        return flow.getId();
    }

    /**
     * 排行榜接口
     * @param userId 当前用户的userId
     */
    @Override
    public CommonResult rankingList(Long userId) throws ParseException {

        List<RankingMixedResponse> list = baseMapper.rankingList();//排行版的数据

        // list holds the main ranking rows and list2 the mixed ranking rows; both are keyed by
        // userid for the merge below.
        List<RankingMixedResponse> list2 = baseMapper.rankingMixedList();

        ArrayList<RankingMixedResponse> restList = new ArrayList<>();
        // The error is returned only when both lists are empty; if just one is empty, the other
        // still makes up the ranking.
        if (ObjectUtils.isEmpty(list) && ObjectUtils.isEmpty(list2)){
            return CommonResult.error("暂无数据");
        }
        // restList starts with the same rows as list, while list itself stays unchanged for the
        // filter that appends unmatched list2 rows.
        restList.addAll(list);

        // For each main row, list2 is scanned for the same userid and the match's amounts are
        // added to the row, e.g. today 10 plus mixed today 5 gives 15. If several list2 rows share
        // that userid, res keeps only the last one, so only its amounts are added.
        restList.forEach(it->{
            AtomicBoolean flag = new AtomicBoolean(false);
            RankingMixedResponse res = new RankingMixedResponse();
            list2.forEach(f->{
                if (it.getUserid().equals(f.getUserid())){
                    res.setAvatar(f.getAvatar());
                    res.setUserid(f.getUserid());
                    res.setUsername(f.getUsername());
                    res.setTodyAmount(f.getTodyAmount());
                    res.setTotleAmount(f.getTotleAmount());
                    flag.set(true);
                }
            });
            if (flag.get()){
                it.setTodyAmount(it.getTodyAmount().add(res.getTodyAmount()));
                it.setTotleAmount(it.getTotleAmount().add(res.getTotleAmount()));

            }
        });
        // Appends the list2 rows whose userid appears nowhere in list, so a user already merged
        // above is not listed twice. The rows keep list order followed by list2 order and are not
        // re-sorted.
        list2.stream().filter(f -> list.stream().noneMatch(it -> it.getUserid().equals(f.getUserid()))).forEach(restList::add);
        Map<String, Object> platformMap = new HashMap<>();
        //平台收益排行榜
        BigDecimal adminProfitToday = userTransactionRecordsMapper.getAdminProfit(true);//量化今日待收+已收
        BigDecimal adminProfitTotal = userTransactionRecordsMapper.getAdminProfit(null);//量化总待收

        BigDecimal profitToday = mixedRecordsMapper.getAdminProfit(true);//混合今日待收+已收
        BigDecimal profitTotal = mixedRecordsMapper.getAdminProfit(null);//混合总待收

        // Each figure sums both sources before being rounded to two places HALF_UP, e.g. 12.345 is
        // stored as 12.35.
        adminProfitToday = adminProfitToday.add(profitToday);
        adminProfitTotal = adminProfitTotal.add(profitTotal);
        platformMap.put("totleSysAmount", adminProfitTotal.setScale(2, RoundingMode.HALF_UP));
        platformMap.put("todySysAmount", adminProfitToday.setScale(2, RoundingMode.HALF_UP));
        //平台今日和总交易量
        BigDecimal turnoverToday = userTransactionRecordsMapper.getTurnover(null, true);//今日价格
        BigDecimal turnoverTotal = userTransactionRecordsMapper.getTurnover(null, null);//总价

        BigDecimal turnoverTodayMixed = mixedRecordsMapper.getTurnover(null, true);//混合今日
        BigDecimal turnoverTotalMixed = mixedRecordsMapper.getTurnover(null, null);//混合总价

        turnoverToday = turnoverToday.add(turnoverTodayMixed);//总混合
        turnoverTotal = turnoverTotal.add(turnoverTotalMixed);
        platformMap.put("totalOrderPrice", turnoverTotal.setScale(2, RoundingMode.HALF_UP));//总
        platformMap.put("todayOrderPrice", turnoverToday.setScale(2, RoundingMode.HALF_UP));//今日
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("list", restList);
        Map<String, Object> yearProfitMap = new HashMap<String, Object>();
        // The rate block runs only when a userId is given; otherwise the result carries just the
        // list and the four platform entries.
        if (!ObjectUtils.isEmpty(userId)){
            //用户年化率
            String investmentDays = userTransactionRecordsMapper.getInvestmentDays();
            Map<String, Object> rateMap = new HashMap<>();
            // An empty investmentDays value skips every yield query and sets both rates to "0%".
            if(!ObjectUtils.isEmpty(investmentDays)){
                // The query answers at least 1 day, so the yearly rate below never divides by zero.
                int robotUseDays = baseMapper.getRoobotUseDays(investmentDays);//独立持仓量化天数
                //内部机器人年化
                Map<String, Object> yealProfit = baseMapper.getYealProfitphb();
                Map<String, Object> yealProfitMixed = baseMapper.getYealProfitphbMixed();
                // toString is called on each value, so the sell and buy entries must be present
                // and non-null in all four maps or a NullPointerException is thrown.
                String sell = yealProfit.get("sell").toString();
                String buy = yealProfit.get("buy").toString();
                String sellMixed = yealProfitMixed.get("sell").toString();
                String buyMixed = yealProfitMixed.get("buy").toString();
                BigDecimal sellMn = new BigDecimal(sell);
                BigDecimal buyMn = new BigDecimal(buy);
                sellMn=sellMn.add(new BigDecimal(sellMixed));//合
                buyMn= buyMn.add(new BigDecimal(buyMixed));
                // A zero sell or buy total yields "0%", and the zero-buy check keeps the division
                // below from dividing by zero.
                if (sellMn.compareTo(BigDecimal.ZERO) == 0 || buyMn.compareTo(BigDecimal.ZERO) == 0) {
                    rateMap.put("annualInterestRate",BigDecimal.ZERO+"%");//运行内部机器人年化利率
                } else {
                    // Rate is sell/buy divided by the day count, times 36500, as a percent string.
                    // Example: sell 110, buy 100, 10 days gives 1.1, then 0.11, then "4015.00%".
                    BigDecimal dvMn = sellMn.divide(buyMn, 6, RoundingMode.HALF_UP);
                    BigDecimal dvdMn = dvMn.divide(new BigDecimal(robotUseDays), 6, BigDecimal.ROUND_HALF_UP);
                    BigDecimal mulMn = dvdMn.multiply(new BigDecimal(36500)).setScale(2, RoundingMode.HALF_UP);
                    rateMap.put("annualInterestRate",mulMn+"%");

                }
                Map<String, Object> weekProfit = baseMapper.getWeekProfitphb();//周 内bu机器人
                Map<String, Object> weekProfitMixed = baseMapper.getWeekProfitphbMixed();//混合
                String sellw = weekProfit.get("sell").toString();
                String buyw = weekProfit.get("buy").toString();
                String sellwMixed = weekProfitMixed.get("sell").toString();
                String buywMixed = weekProfitMixed.get("buy").toString();
                BigDecimal sellMnw = new BigDecimal(sellw);
                BigDecimal buyMnw = new BigDecimal(buyw);
                sellMnw = sellMnw.add(new BigDecimal(sellwMixed));
                buyMnw = buyMnw.add(new BigDecimal(buywMixed));

                // Weekly rate uses the same formula with a fixed 7-day divisor, e.g. sell 105, buy
                // 100 gives 1.05/7 = 0.15, times 36500 = "5475.00%".
                if (sellMnw.compareTo(BigDecimal.ZERO) == 0 || buyMnw.compareTo(BigDecimal.ZERO) == 0) {
                    rateMap.put("weeklyInterestRate",BigDecimal.ZERO+"%");
                } else {
                    BigDecimal dvMn = sellMnw.divide(buyMnw, 6, RoundingMode.HALF_UP);
                    BigDecimal dvdMn = dvMn.divide(new BigDecimal(7), 6, BigDecimal.ROUND_HALF_UP);
                    BigDecimal mulMn = dvdMn.multiply(new BigDecimal(36500)).setScale(2, RoundingMode.HALF_UP);
                    rateMap.put("weeklyInterestRate",mulMn+"%");
                }
            }else {
                rateMap.put("annualInterestRate","0%");
                rateMap.put("weeklyInterestRate","0%");
            }


            // Collectors.toMap throws IllegalStateException on a duplicate key; the two rate keys
            // and four platform keys are all distinct, so the merge succeeds.
            yearProfitMap = Stream.concat(rateMap.entrySet().stream(), platformMap.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        }
        Map<String, Object> result;
        // platformMap always holds four entries, so yearProfitMap is non-empty exactly when a
        // userId was given. Without a user, only the list and the platform totals are returned.
        if(!ObjectUtils.isEmpty(yearProfitMap)){
            // The merged result holds "list", the four platform totals and the two rate strings.
            result = Stream.concat(resultMap.entrySet().stream(), yearProfitMap.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            return CommonResult.success(result);

        }else {
            result = Stream.concat(resultMap.entrySet().stream(), platformMap.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            return CommonResult.success(result);


        }
    }

    @Override
    public Map<String, Object> rankingMap() {
        // Returns the mapper's ranking map unchanged.
        return baseMapper.rankingMap();
    }

    @Override
    public Map<String, Object> turnoverSysMap(Long userId) {
        // Per-user turnover for today and in total; unlike rankingList, these values are returned
        // without rounding.
        BigDecimal turnoverToday = userTransactionRecordsMapper.getTurnover(userId, true);//今日总交易量
        BigDecimal turnoverTotal = userTransactionRecordsMapper.getTurnover(userId, null);//总交易量
        Map<String, Object> map = new HashMap<>();
        map.put("totalOrderPrice", turnoverTotal);
        map.put("todayOrderPrice", turnoverToday);
        return map;
    }

    @Override
    public MyAwardResponse myAward(Long userId) {
        BigDecimal today = baseMapper.myAwardToday(userId);
        BigDecimal total = baseMapper.myAwardTotal(userId);
        BigDecimal totalAward = baseMapper.totalAward(userId);
        Integer num = baseMapper.inviteesNum(userId);
        return MyAwardResponse.builder()
                .todayProfit(today)
                .totalProfit(total)
                .num(num)
                .totalAware(totalAward)
                .build();
    }

    @Override
    public CommonPage myDividend(MyAwardQuery query,Long userId) {
        // The whole query object and the userId are passed to the mapper, which fills the page;
        // the page is then wrapped as returned.
        Page<MyAwardResponse> page = new Page<>(query.getPageNum().intValue(), query.getPageSize().intValue());
        Page<MyAwardResponse> iPage = baseMapper.myDividend(page,query,userId);
        return CommonPage.page(iPage);
    }
}

/*
 * Serves copy-trading data for the portal: paged lists keyed by a user id, a leader list enriched
 * with yield, win rate and follower count, one leader's detail map, a nickname search, and
 * switching a follow off. Paged methods build a MyBatis-Plus Page from the query's number and
 * size, let a custom base-mapper query fill it, and wrap it with CommonPage in CommonResult. The
 * leader list and the detail compute the same figures from profit and deal counts on the
 * trading-on mapper, turnover and withdrawal counts on the records mapper, and follower ids from
 * the base mapper.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.mapper.UserDocumentaryMapper;
import com.core.mapper.UserPositionRecordsMapper;
import com.core.mapper.UserPositionTradingonMapper;
import com.core.page.CommonPage;
import com.core.pojo.Documentary;
import com.core.pojo.PositionrbtTake;
import com.core.pojo.UserDocumentary;
import com.core.response.PositionrbtStragyPsList;
import com.portal.query.DocumentaryQuery;
import com.portal.query.PageQuery;
import com.portal.service.DocumentaryService;
import com.portal.service.UserDocumentaryService;
import com.portal.service.UserPositionRecordsService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class UserDocumentaryServiceImpl extends ServiceImpl<UserDocumentaryMapper, UserDocumentary> implements UserDocumentaryService {

    /**
     * Supplies the order-days string that getDocumentaryDetail turns into a trading-day count.
     */
    @Autowired
    UserPositionRecordsService userPositionRecordsService;

    @Autowired
    private UserPositionTradingonMapper tradingonMapper;

    @Autowired
    private UserPositionRecordsMapper recordsMapper;

    /**
     * Reads and updates the follow rows that delDocumentary switches off.
     */
    @Autowired
    DocumentaryService documentaryService;

    @Override
    public CommonResult getDocumentaryer(DocumentaryQuery query) {

        Page<UserDocumentary> page = new Page<UserDocumentary>(query.getPageNum(),query.getPageSize());
        Page<UserDocumentary> documentaryer = baseMapper.getDocumentaryer(page,query.getUserId());
        // ObjectUtils.isEmpty reports true here only for a null page, since a Page is not a
        // collection, array, map or string; a page with no records still returns success.
        if (ObjectUtils.isEmpty(documentaryer)){
            return CommonResult.error("暂无数据");
        }
        return CommonResult.success(CommonPage.page(documentaryer));
    }


    @Override
    public CommonResult getHistoricalPosition(DocumentaryQuery query) {

        Page<PositionrbtTake> page = new Page<PositionrbtTake>(query.getPageNum(), query.getPageSize());
        Page<PositionrbtTake> historicalPosition = baseMapper.getHistoricalPosition(page, query.getUserId());
        if (ObjectUtils.isEmpty(historicalPosition)) {
            return CommonResult.error("暂无数据");
        }

        return CommonResult.success(CommonPage.page(historicalPosition));
    }

    @Override
    public CommonResult documentaryList(PageQuery query) {
        // Each leader row is enriched in place before wrapping, costing four or five extra queries
        // per row.
        Page<UserDocumentary> page = new Page<UserDocumentary>(query.getPageNum(), query.getPageSize());
        //带分页的跟单列表查询
        Page<UserDocumentary> list = baseMapper.documentaryList(page);
        //校验是否为空
        if (ObjectUtils.isEmpty(list)) {
            return CommonResult.error("暂无数据");
        }
        //填充收益率、胜率和跟单人数
        list.getRecords().forEach(
                docume -> {
                    Integer countDeal;
                    BigDecimal yieldRate = BigDecimal.ZERO;
                    BigDecimal winRate = BigDecimal.ZERO;
                    BigDecimal sumProfit = tradingonMapper.getSumProfit(Long.valueOf(docume.getParentUserId()));//累计盈亏
                    BigDecimal sumTurnover = recordsMapper.getSumTurnover(Long.valueOf(docume.getParentUserId()));//累计交易额
                    // The follower count is the size of the id list returned for the row's parent
                    // user id, stored as a BigDecimal in totalAmount.
                    List<Long> childs = baseMapper.countSize(Long.valueOf(docume.getParentUserId()));
                    docume.setTotalAmount(BigDecimal.valueOf(childs.size()));//跟单人数
                    //总收益的计算方式：(本金+盈利-本金)/本金*100%
                    if (sumTurnover.compareTo(BigDecimal.ZERO) == 1){
                        // Reached only when turnover is strictly above zero (compareTo returns 1),
                        // so the divisor is never zero. The sum and difference cancel to profit /
                        // turnover, kept to four places, then made a two-place percent: profit 50
                        // on turnover 1000 gives 0.0500, then 5.00.
                        yieldRate = sumTurnover.add(sumProfit).subtract(sumTurnover).divide(sumTurnover, 4, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }

                    docume.setYieldRate(yieldRate);
                    //跟单员胜率
                    countDeal = tradingonMapper.countDealNew(Long.valueOf(docume.getParentUserId()),null);
                    // The count with flag 1 is divided by the count with a null flag; with no
                    // deals the rate stays 0. For example 3 of 4 gives 0.7500, then 75.00.
                    if (countDeal > 0) {
                        winRate = BigDecimal.valueOf(tradingonMapper.countDealNew(Long.valueOf(docume.getParentUserId()),1)).divide(BigDecimal.valueOf(countDeal), 4, BigDecimal.ROUND_HALF_UP)
                                .multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                    docume.setWinRate(winRate);
                }
        );

        return CommonResult.success(CommonPage.page(list));
    }

    @Override
    public Integer getDocumentNum(Long userId) {
        return baseMapper.getDocumentNum(userId);
    }

    //跟单员详情
    @Override
    public CommonResult getDocumentaryDetail(Long userId) {
        //交易天数，合计交易天数
        String placeOrderDays = userPositionRecordsService.getPlaceOrderDays(userId);
        // The order-days string from the records service goes back to this mapper, which turns it
        // into the transactionDays number.
        Integer num = baseMapper.getPlaceDays(placeOrderDays);
        // The mapper's detail map becomes the response body, and each figure below is added to it
        // under its own key.
        Map<String, Object> map = baseMapper.getDocumentDetail(userId);
        //根据跟单用户的id查询跟单的所有用户=跟单人数
        List<Long> countSize = baseMapper.countSize(userId);
        Integer  perNum= 0;
        // A null or empty follower list leaves perNum at 0.
        if (!ObjectUtils.isEmpty(countSize)){
            perNum = countSize.size();
        }

        map.put("perNum", perNum);
        map.put("transactionDays", num);
        //累计盈亏/累计交易额
        Integer countDeal;
        BigDecimal sumProfit = tradingonMapper.getSumProfit(userId);
        BigDecimal sumTurnover = recordsMapper.getSumTurnover(userId);
        BigDecimal yieldRate = BigDecimal.ZERO;
        BigDecimal winRate = BigDecimal.ZERO;
        BigDecimal withdrawRate = BigDecimal.ZERO;
        // Same yield rule as documentaryList: only positive turnover is divided.
        if (sumTurnover.compareTo(BigDecimal.ZERO) == 1){
            yieldRate = sumTurnover.add(sumProfit).subtract(sumTurnover).divide(sumTurnover, 4, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        map.put("yieldRate", yieldRate);
        //盈利单数/总交易次数
        countDeal = tradingonMapper.countDealNew(userId,null);
        // Win rate as in documentaryList; countDeal also feeds the withdrawal divisor below.
        if (countDeal > 0) {
           winRate = BigDecimal.valueOf(tradingonMapper.countDealNew(userId,1)).divide(BigDecimal.valueOf(countDeal), 4, BigDecimal.ROUND_HALF_UP)
                    .multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        map.put("winRate", winRate);
        //撤单率
        Integer countWithdraw = recordsMapper.countWithdraw(userId,null);
        // With no withdrawals the rate stays 0, so whenever the divisor is used it is at least 1.
        if (countWithdraw>0) {
            // The withdrawals over the deals and withdrawals together, so 4 deals and 1 withdrawal
            // gives 20.00, and the rate rises with the withdrawals up to 100.
            withdrawRate = BigDecimal.valueOf(countWithdraw).divide(BigDecimal.valueOf(countDeal + countWithdraw), 4, BigDecimal.ROUND_HALF_UP)
                    .multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        map.put("withdrawRate",withdrawRate);

        return CommonResult.success(map);
    }

    @Override
    public CommonResult findDocumentor(String nickname) {

        List<UserDocumentary> documentor = baseMapper.findDocumentor(nickname);
        // An empty or null result still returns success, carrying the message text in place of a
        // list, unlike the paged methods.
        if (ObjectUtils.isEmpty(documentor)){
            return CommonResult.success("暂无数据");
        }
        return CommonResult.success(documentor);
    }

    @Override
    public CommonResult delDocumentary(Long parentId, Long childId, Long stragyId) {
        // The three ids together select the one follow row whose state is changed.
        LambdaQueryWrapper<Documentary> lambda = new LambdaQueryWrapper<>();
        lambda.eq(Documentary::getParentUserId,parentId)
                .eq(Documentary::getChildUserId,childId)
                .eq(Documentary::getStragyId,stragyId);
        Documentary one = documentaryService.getOne(lambda);
        // State 0 marks the follow as ended; the row is updated, not deleted.
        one.setState(0);
        documentaryService.updateById(one);
        boolean flag = documentaryService.updateById(one);

        return CommonResult.success(flag);
    }

    @Override
    public CommonResult<?> stragyList(DocumentaryQuery query) {
        Page<PositionrbtStragyPsList> page = new Page<PositionrbtStragyPsList>(query.getPageNum(), query.getPageSize());
        Page<PositionrbtStragyPsList> historicalPosition = baseMapper.stragyList(page, query.getUserId());
        if (ObjectUtils.isEmpty(historicalPosition)) {
            return CommonResult.error("暂无数据");
        }

        return CommonResult.success(CommonPage.page(historicalPosition));
    }
}

/*
 * Stores order records and reads per-user figures through the records mapper, and serves the
 * "documentary" features by combining that mapper with UserDocumentaryMapper, UserService and
 * SysConfigService. withDocumentManageInfo builds a summary from the user's linked rows, the
 * mapper's profit queries and the first config row. documentaryWithMyList returns one page of the
 * user's linked list. sharePositionDocumentary updates the user's IsDocumentaryAllowed flag and
 * makes sure one marker row for that user exists in the documentary table.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.mapper.UserDocumentaryMapper;
import com.core.mapper.UserPositionRecordsMapper;
import com.core.page.CommonPage;
import com.core.pojo.SysConfig;
import com.core.pojo.User;
import com.core.pojo.UserDocumentary;
import com.core.pojo.UserPositionRecords;
import com.core.response.FindDocumentaryListResponse;
import com.core.response.WithDocumentResponse;
import com.portal.query.PageQuery;
import com.portal.service.DocumentaryService;
import com.portal.service.SysConfigService;
import com.portal.service.UserPositionRecordsService;
import com.portal.service.UserPositionTradingonService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class UserPositionRecordsServiceImpl extends ServiceImpl<UserPositionRecordsMapper, UserPositionRecords> implements UserPositionRecordsService {
    
    @Autowired
    UserService userService;
    @Autowired
    UserDocumentaryMapper userDocumentaryMapper;
    @Autowired
    UserPositionTradingonService userPositionTradingonService;
    @Autowired
    DocumentaryService documentaryService;

    @Autowired
    SysConfigService sysConfigService;
    
    /*
     *
     * 将委托记录添加到数据库
     * */
    @Override
    public boolean insertRecords(String contractCode, BigDecimal volume, String direction, String offset, Integer leverRate, String orderPriceType, BigDecimal tpTriggerPrice
            , BigDecimal slTriggerPrice, BigDecimal triggerPrice, Long orderId, BigDecimal tradeVolume, BigDecimal tradeTurnover, BigDecimal fee, BigDecimal tradeAvgPrice
            , BigDecimal marginFrozen, BigDecimal profit, Integer status, String marginMode, BigDecimal realProfit, Integer isTpsl, Integer type
            , Long userId, BigDecimal price, BigDecimal flatPrice, Long transactionId, Long bourseId) {
    
        // Each parameter is copied into the field of the same name; nothing is checked or
        // defaulted, so null arguments are stored as null.
        UserPositionRecords build = UserPositionRecords.builder().contractCode(contractCode).volume(volume).direction(direction)
                .offset(offset).leverRate(leverRate).orderPriceType(orderPriceType).tpTriggerPrice(tpTriggerPrice).slTriggerPrice(slTriggerPrice)
                .triggerPrice(triggerPrice).orderId(orderId).tradeVolume(tradeVolume).tradeTurnover(tradeTurnover).fee(fee).tradeAvgPrice(tradeAvgPrice)
                .marginFrozen(marginFrozen).profit(profit).status(status).marginMode(marginMode).realProfit(realProfit).isTpsl(isTpsl)
                .type(type).userId(userId).price(price).flatPrice(flatPrice).transactionId(transactionId).bourseId(bourseId).build();
        // save inserts one row and reports whether the insert succeeded.
        return this.save(build);
    }
    
    @Override
    public String getPlaceOrderDays(Long userId) {
        return this.baseMapper.getPlaceOrderDays(userId);
        
    }
    
    @Override
    public CommonResult withDocumentManageInfo(Long userId) {
        WithDocumentResponse response = new WithDocumentResponse();
        BigDecimal todayProfit = BigDecimal.ZERO;
        BigDecimal yestDayProfit = BigDecimal.ZERO;
        BigDecimal totalProfit = BigDecimal.ZERO;
        // documentNum is the number of rows the mapper returns for this user; with no rows both
        // documentNum and makeNum stay 0.
        List<UserDocumentary> docs = userDocumentaryMapper.getUserDocs(userId);
        int documentNum = docs.size();
        int makeNum = 0;
        for (UserDocumentary doc : docs) {
            // makeNum adds up the mapper's take-position count for each child, one query per row;
            // children with counts 2 and 3 give makeNum 5.
            Integer posNum = this.baseMapper.getTakePositionNum(doc.getChildUserId());
            makeNum = makeNum + posNum.intValue();
        }
        // The three profit values overwrite the zero starting values, so the response carries
        // exactly what the mapper returns.
        todayProfit = this.baseMapper.findTodayProfit(userId);

        yestDayProfit = this.baseMapper.findYestDayProfit(userId);

        totalProfit = this.baseMapper.totalForOneProfit(userId);

        response.setDocumentNum(documentNum);
        response.setTodayProfit(todayProfit);
        response.setTotalProfit(totalProfit);
        response.setYestDayProfit(yestDayProfit);
        response.setMakeNum(makeNum);

        List<SysConfig> confList = sysConfigService.list();
        SysConfig sysConfig = null;
      BigDecimal incomeWithOrder=BigDecimal.ZERO;
        // Only the first config row is read, so this needs at least one SysConfig row to exist.
        sysConfig= confList.get(0);
        incomeWithOrder = sysConfig.getIncomeWithOrder();
        response.setShareRatio(incomeWithOrder);

        return CommonResult.success(response);
    }
    
    @Override
    public CommonResult documentaryWithMyList(Long userId, PageQuery query) {
        // Page numbers follow MyBatis-Plus, where the first page is 1; pageNum 2 with pageSize 10
        // asks for rows 11 to 20.
        Page<FindDocumentaryListResponse> page = new Page<>(query.getPageNum().intValue(), query.getPageSize().intValue());
        // The mapper fills the same page object with records and total, and CommonPage.page wraps
        // it for the response.
        Page<FindDocumentaryListResponse> list = userDocumentaryMapper.documentaryWithMyList(page, userId);
        return CommonResult.success(CommonPage.page(list));
    }
    
    @Override
    public CommonResult sharePositionDocumentary(Long userId, Integer isDocumentaryAllowed) {
        LambdaQueryWrapper<User> lambda = new LambdaQueryWrapper<>();
        lambda.eq(User::getId, userId);
        User one = userService.getOne(lambda);
        // For an Integer, ObjectUtils.isEmpty is true only when it is null, so a null flag returns
        // an error before anything is written.
        if (ObjectUtils.isEmpty(isDocumentaryAllowed)) {
            return CommonResult.error("无法设置空白字符");
        }
        one.setIsDocumentaryAllowed(isDocumentaryAllowed);
        // updateById writes the loaded user back with the new flag.
        userService.updateById(one);
        // The marker row links the user as parent to the child id "0".
        UserDocumentary marker = UserDocumentary.builder().parentUserId(userId.toString()).childUserId("0").build();
        
        LambdaQueryWrapper<UserDocumentary> lambdaUserDoc = new LambdaQueryWrapper<>();
        lambdaUserDoc.eq(UserDocumentary::getParentUserId, userId).eq(UserDocumentary::getChildUserId, 0L);
        UserDocumentary userDoc = userDocumentaryMapper.selectOne(lambdaUserDoc);
        // The marker is inserted only when none exists yet, so repeated calls keep a single marker
        // per user.
        if (ObjectUtils.isEmpty(userDoc)) {
            userDocumentaryMapper.insert(marker);
        }
        // The response echoes the flag value that was just set.
        return CommonResult.success(one.getIsDocumentaryAllowed());
    }
}

/*
 * Spring service over mixed trade records, built on MyBatis-Plus. Saves a record, passes date and
 * user queries straight to the mapper, and serves a paged list of a user's records. For that list
 * it pairs each row with its mixed strategy and maps it into a UserTransactionRecords view.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.mapper.MixedRecordsMapper;
import com.core.mapper.MixedStrategyMapper;
import com.core.page.CommonPage;
import com.core.pojo.MixedRecords;
import com.core.pojo.MixedStrategy;
import com.core.pojo.UserTransactionRecords;
import com.core.response.RecordsResponse;
import com.portal.query.MixedRecordsQuery;
import com.portal.service.MixedRecordsService;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class MixedRecordsServiceImpl extends ServiceImpl<MixedRecordsMapper, MixedRecords> implements MixedRecordsService {

    @Autowired
    MixedStrategyMapper mixedStrategyMapper;

    @Override
    public boolean insertRecord(MixedRecords mixedRecords) {
        return this.save(mixedRecords);
    }

    @Override
    public CommonResult<?> records(MixedRecordsQuery form) {
        Page<MixedRecords> page = new Page<MixedRecords>(form.getPageNum(), form.getPageSize());
        // Slashes are stripped so the symbol matches the stored form, e.g. "BTC/USDT" becomes
        // "BTCUSDT". The query must carry a non-null symbol, or replace throws.
        form.setSymbol(form.getSymbol().replace("/", ""));
        Page<MixedRecords> records = baseMapper.records(page, form.getUserId(), form.getType(), form.getBourseName(), form.getSymbol());

        // A Page object is not a collection, so this check is true only when the mapper returns
        // null. A page with no rows carries on and yields an empty result page.
        if (ObjectUtils.isEmpty(records)) {
            return CommonResult.error("暂无数据");
        }
        List<MixedRecords> recordsRecords = records.getRecords();
        List<UserTransactionRecords> list = new ArrayList<>();
        for (MixedRecords v : recordsRecords) {
            UserTransactionRecords userTransactionRecords = new UserTransactionRecords();
            // One strategy lookup runs per row, keyed by user, bourse and trandon id. The symbol
            // and trading id in the output come from this strategy, not from the record.
            MixedStrategy stragy = mixedStrategyMapper.mixedStrateByUserIdCanNo(v.getUserId(), v.getBourseId(), v.getTrandonId());
            // A row with no strategy is left out.
            if (ObjectUtils.isEmpty(stragy)) {
                continue;
            }
            // A direction of 0 maps to false, and any other value maps to true.
            boolean type = v.getDirection() != 0;
            // Only a record type of 1 marks a first order.
            boolean isOrder = v.getType() == 1;
            // Brokerage is cut, not rounded, to six decimals, e.g. 0.1234567 becomes 0.123456.
            UserTransactionRecords build = UserTransactionRecords.builder()
                    .orderId(Long.valueOf(v.getOrderId()))
                    .avgTransactionPrice(v.getAvgPrice())
                    .brokerage(v.getFieldFees().setScale(6, RoundingMode.DOWN))
                    .bourseId(v.getBourseId())
                    .createTime(v.getCreateTime())
                    .makePrice(v.getPrice()) // 成交价
                    .orderPrice(v.getFieldCashAmount())
                    .orderPriceLimit(v.getPrice())
                    .orderQuantity(v.getFieldCashAmount())
                    .replenishmentTimes(v.getBuyInNum())
                    .symbol(stragy.getTrandon())
                    .tradingOnId(stragy.getTradingOnId())
                    .turnover(v.getFieldAmount())
                    .type(type)
                    .userId(v.getUserId())
                    .id((long) v.getId().intValue())
                    .isFirstOrder(isOrder)
                    .avgTransactionPrice(v.getAvgPrice())
                    .profit(v.getProfit()) // 收益
                    .build();
            list.add(build);
        }
        // Paging figures are copied from the query page, so the total still counts rows skipped
        // above. The record list may hold fewer items than the page size.
        Page<UserTransactionRecords> resPage = new Page<>(form.getPageNum(), form.getPageSize());
        resPage.setRecords(list);
        resPage.setSize(records.getSize());
        resPage.setTotal(records.getTotal());
        resPage.setCurrent(records.getCurrent());
        resPage.setPages(records.getPages());
        return CommonResult.success(CommonPage.page(resPage));
    }

    @Override
    public List<RecordsResponse> getYesterdayRecords() {
        return baseMapper.getYesterdayRecords();
    }

    @Override
    public List<MixedRecords> getTodayRecords(Long userId) {
        return baseMapper.getTodayRecords(userId);
    }

    @Override
    public List<MixedRecords> getTotalRecords(Long userId) {
        return baseMapper.getTotalRecords(userId);
    }

    @Override
    public List<MixedRecords> getTotalRecords(Long userId, Integer start, Integer end) {
        // The start and end values go to the mapper's paged query unchanged.
        return baseMapper.getTotalRecordsPage(userId, start, end);
    }
}

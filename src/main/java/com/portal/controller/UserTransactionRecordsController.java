/*
 * Serves the logged-in user's transaction history and electronic-bill summaries, each endpoint
 * delegating to UserTransactionRecordsService. list reads a JSON body and stamps the caller's id
 * onto it, while the bill endpoints bind a PageQuery from request parameters and wrap the
 * service's map in a success result.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.core.pojo.UserTransactionRecords;
import com.portal.annotation.LoginUser;
import com.portal.query.MixedRecordsQuery;
import com.portal.query.PageQuery;
import com.portal.service.UserTransactionRecordsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "交易记录")
@RestController
@RequestMapping("/api/user-transaction-records")
public class UserTransactionRecordsController {
    @Autowired
    private UserTransactionRecordsService userTransactionRecordsService;

    @ApiOperation(value = "交易记录", response = UserTransactionRecords.class)
    @PostMapping("/list")
    public CommonResult list(@RequestBody MixedRecordsQuery query, @LoginUser Long userId) {
        // Overwrites any userId sent in the body, so the query always runs for the user bound by
        // @LoginUser.
        query.setUserId(userId);
        return userTransactionRecordsService.querylist(query);
    }



    @ApiOperation("电子账单-累计")
    @PostMapping("/electronicBillingTotle")
    public  CommonResult  electronicBillingTotle(@LoginUser Long userId, PageQuery query){
        Map<String,Object> map = userTransactionRecordsService.electronicBilling(userId,query);
        return CommonResult.success(map);
    }

    @ApiOperation("电子账单-今日")
    @PostMapping("/electronicBillingToday")
    public  CommonResult  electronicBillingToday(@LoginUser Long userId, PageQuery query){
        // Same binding as the total bill, but calls the service's today variant.
        Map<String,Object> map = userTransactionRecordsService.electronicBillingToday(userId,query);
        return CommonResult.success(map);
    }

    @ApiOperation("电子账单-个人年利率")
    @PostMapping("/yearAndWeekprofit")
    public CommonResult yearAndWeekprofit(@LoginUser Long userId){
        // Takes no paging input; only the user id reaches the service.
        Map<String,Object> map = userTransactionRecordsService.yearAndWeekprofit(userId);
        return CommonResult.success(map);
    }


    public static void main(String[] args) {
        Map<String,String> map = new HashMap<>();
        map.put("1","AA");
        map.put("2","BB");
        map.put("3","CC");
        map.put("4","DD");
        Collection<String> valueCollection = map.values();
        int size = valueCollection.size();
        List<String> valueList = new ArrayList<String>(valueCollection);
        String[] valueArray = new String[size];
        String[] strings = map.values().toArray(valueArray);
        System.out.println(valueList);
        System.out.println(valueArray);
        System.out.println(strings);

    }

}

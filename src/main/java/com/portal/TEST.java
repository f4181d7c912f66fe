package com.portal;

import com.alibaba.fastjson.JSONObject;
import com.core.okex.bean.account.param.SetLeverage;
import com.core.okex.service.account.AccountAPIService;

import org.springframework.beans.factory.annotation.Autowired;

public class TEST {

    @Autowired
    static AccountAPIService accountAPIService ;


    /**
     * Builds a cross-margin leverage request of 3 for BTC-USDT-SWAP, prints its JSON and the
     * re-parsed JSONObject, then sends it through accountAPIService.
     */
    public static void main(String[] args) {
        SetLeverage json  = new SetLeverage();

        json.setLever("3");

        json.setInstId("BTC-USDT-SWAP");
        json.setMgnMode("cross");
        String jsonString = JSONObject.toJSONString(json);
        System.out.println(jsonString);
        JSONObject jsonObject = JSONObject.parseObject(jsonString);

        System.out.println(jsonObject);
        accountAPIService.setLeverage(json);



    }



}

package com.portal;

import com.alibaba.fastjson.JSONObject;
import com.core.okex.bean.account.param.SetLeverage;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.account.AccountAPIService;
import com.core.okex.service.account.impl.AccountAPIServiceImpl;

public class TEST {

    static AccountAPIService accountAPIService ;


    /**
     * Builds a cross-margin leverage request of 3 for BTC-USDT-SWAP, prints its JSON and the
     * re-parsed JSONObject, then sends it through accountAPIService with the api key, secret key and
     * passphrase given as the three arguments.
     */
    public static void main(String[] args) {
        accountAPIService = new AccountAPIServiceImpl(new APIConfiguration(args[0], args[1], args[2]));
        SetLeverage leverage  = new SetLeverage();

        leverage.setLever("3");

        leverage.setInstId("BTC-USDT-SWAP");
        leverage.setMgnMode("cross");
        String jsonString = JSONObject.toJSONString(leverage);
        System.out.println(jsonString);
        JSONObject jsonObject = JSONObject.parseObject(jsonString);

        System.out.println(jsonObject);
        accountAPIService.setLeverage(leverage);



    }



}

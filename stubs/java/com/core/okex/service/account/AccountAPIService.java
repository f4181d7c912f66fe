// Stand-in for the OKEx v5 client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.okex.service.account;

import com.alibaba.fastjson.JSONObject;
import com.core.okex.bean.account.param.SetLeverage;

public interface AccountAPIService {

    JSONObject getBalance(String ccy);

    JSONObject getPositions(String instType, String instId, String posId);

    JSONObject setLeverage(SetLeverage setLeverage);
}

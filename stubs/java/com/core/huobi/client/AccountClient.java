// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.client;

import com.core.huobi.client.req.account.AccountBalanceRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.account.Account;
import com.core.huobi.model.account.AccountBalance;
import com.core.huobi.model.account.Balance;
import com.core.sim.SimExchange;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The one spot account of an api key on the in-memory exchange; its id is derived from the key. */
public class AccountClient {

    private final HuobiOptions options;

    private AccountClient(HuobiOptions options) {
        this.options = options;
    }

    public static AccountClient create(HuobiOptions options) {
        return new AccountClient(options);
    }

    public List<Account> getAccounts() {
        TradeClient.check(options);
        Account account = new Account();
        // The real client asks the exchange for the key's accounts; here the id is the key's hash
        // with the sign bit cleared, so it is non-negative and the same for every call with that
        // key.
        account.setId(options.getApiKey().hashCode() & 0x7fffffffL);
        account.setType("spot");
        return Collections.singletonList(account);
    }

    public AccountBalance getAccountBalance(AccountBalanceRequest request) {
        if (!getAccounts().get(0).getId().equals(request.getAccountId())) {
            throw new RuntimeException("account-get-balance-account-inexistent-error: account " + request.getAccountId() + " is not this key's");
        }
        List<Balance> list = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> e : SimExchange.balances(options.getApiKey()).entrySet()) {
            Balance balance = new Balance();
            balance.setCurrency(e.getKey());
            balance.setBalance(e.getValue());
            list.add(balance);
        }
        AccountBalance accountBalance = new AccountBalance();
        accountBalance.setList(list);
        return accountBalance;
    }
}

// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.account;

import java.util.List;
import lombok.Data;

@Data
public class AccountBalance {
    private List<Balance> list;
}

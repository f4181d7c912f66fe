// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.account;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class Balance {
    private String currency;
    private BigDecimal balance;
}

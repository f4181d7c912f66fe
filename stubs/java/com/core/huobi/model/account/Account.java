// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.account;

import lombok.Data;

@Data
public class Account {
    private Long id;
    private String type;
}

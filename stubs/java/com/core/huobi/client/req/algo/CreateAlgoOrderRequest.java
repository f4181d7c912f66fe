// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.client.req.algo;

import com.core.huobi.enums.AlgoOrderSideEnum;
import com.core.huobi.enums.AlgoOrderTimeInForceEnum;
import com.core.huobi.enums.AlgoOrderTypeEnum;
import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateAlgoOrderRequest {
    private Long accountId;
    private String symbol;
    private AlgoOrderSideEnum orderSide;
    private BigDecimal orderSize;
    private BigDecimal orderValue;
    private AlgoOrderTypeEnum orderType;
    private AlgoOrderTimeInForceEnum timeInForce;
    private String clientOrderId;
    private BigDecimal stopPrice;
}

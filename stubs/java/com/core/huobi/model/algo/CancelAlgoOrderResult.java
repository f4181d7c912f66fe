// Stand-in for the Huobi spot client (see stubs/java/com/core/sim/SimExchange.java).
package com.core.huobi.model.algo;

import java.util.List;
import lombok.Data;

@Data
public class CancelAlgoOrderResult {
    private List<String> accepted;
}

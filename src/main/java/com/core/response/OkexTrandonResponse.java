package com.core.response;

import lombok.Data;

/**
 * One OKEx SWAP instrument as fastjson reads it; field names are the exchange's JSON keys.
 */
@Data
public class OkexTrandonResponse {

    private String state;

    private String ctValCcy;

    private String settleCcy;

    private String lotSz;

    private String tickSz;
}

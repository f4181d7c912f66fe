package com.common.utils;

/**
 * Settings of the U-Dun deposit gateway; the callback is this application's own deposit entry.
 */
public class CommonUtils {

    private static final String ASSET_URL = "http://127.0.0.1";

    private static final String MERCHANT_ID = "local-merchant";

    private static final String MERCHANT_KEY = "local-merchant-key";

    private static final String CALL_BACK_URL = "http://127.0.0.1:8080/api/user-asset/buyCoin";

    public static String getAssetUrl() {
        return ASSET_URL;
    }

    public static String getMerchantId() {
        return MERCHANT_ID;
    }

    public static String getMerchantKey() {
        return MERCHANT_KEY;
    }

    public static String getCallBackUrl() {
        return CALL_BACK_URL;
    }
}

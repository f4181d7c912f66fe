// Stand-in for the U-Dun deposit gateway client: answers locally, makes up a new deposit address per request, no network call.
package com.core.udun.client;

import com.core.udun.domain.Address;
import com.core.udun.domain.Coin;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class UdunClient {

    private static final List<Coin> COINS = Arrays.asList(
            new Coin("TRX", "195"),
            new Coin("USDT-TRC20", "195"),
            new Coin("ETH", "60"),
            new Coin("USDT-ERC20", "60"));

    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** No gateway is called, so the gateway's address and the merchant's settings are not kept. */
    public UdunClient(String gateway, String merchantId, String merchantKey, String callbackUrl) {
    }

    public List<Coin> listSupportCoin(boolean showBalance) {
        return COINS;
    }

    /**
     * A new random address of the chain's form: "T" + 33 base58 characters for TRON (195),
     * "0x" + 40 hex digits for Ethereum (60).
     */
    public Address createAddress(String mainCoinType) {
        StringBuilder address = new StringBuilder();
        if ("195".equals(mainCoinType)) {
            address.append('T');
            for (int i = 0; i < 33; i++) {
                address.append(BASE58.charAt(RANDOM.nextInt(BASE58.length())));
            }
        } else if ("60".equals(mainCoinType)) {
            address.append("0x");
            for (int i = 0; i < 40; i++) {
                address.append(Character.forDigit(RANDOM.nextInt(16), 16));
            }
        } else {
            throw new IllegalArgumentException("unsupported main coin type " + mainCoinType);
        }
        return new Address(address.toString());
    }
}

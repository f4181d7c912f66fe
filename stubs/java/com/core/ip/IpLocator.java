// Stand-in for the IP-to-city look-up: answers from the address alone, with no network call, and never throws.
package com.core.ip;

import java.net.InetAddress;

public class IpLocator {

    public static String getCity(String ip) {
        try {
            if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
                return "未知";
            }
            InetAddress address = InetAddress.getByName(ip);
            if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
                return "本机";
            }
            if (address.isSiteLocalAddress() || address.isLinkLocalAddress()
                    || (address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                return "局域网";
            }
            return "外网";
        } catch (Exception e) {
            return "未知";
        }
    }
}

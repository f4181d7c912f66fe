// Stand-in for the project's TOTP helper: hands the work on to the served library com.warrenstrange:googleauth.
package com.core.google;

import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;

public class GoogleAuthenticator {

    private static final com.warrenstrange.googleauth.GoogleAuthenticator AUTHENTICATOR =
            new com.warrenstrange.googleauth.GoogleAuthenticator();

    public static String getRandomSecretKey() {
        return AUTHENTICATOR.createCredentials().getKey();
    }

    /**
     * The otpauth:// URI that an authenticator app reads from a QR code.
     */
    public static String getGoogleAuthenticatorBarCode(String secretKey, String account, String issuer) {
        return GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL(issuer, account,
                new GoogleAuthenticatorKey.Builder(secretKey).build());
    }

    public static boolean check_code(String secret, long code, long timeMillis) {
        return code >= 0 && code <= Integer.MAX_VALUE && AUTHENTICATOR.authorize(secret, (int) code, timeMillis);
    }
}

/*
 * Encrypts text with AES in CBC mode under a fixed key and IV and returns the ciphertext as hex.
 */
package com.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptUtil {

    /**
     * Key and IV are each 16 ASCII characters, so their UTF-8 bytes give a 128-bit AES key and the
     * 16-byte IV that CBC needs.
     */
    private static final String KEY = "portalTokenKey16";

    private static final String IV = "portalTokenIv016";

    /**
     * AES/CBC/PKCS5Padding, written as lower-case hex.
     */
    public static String AESencrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // With a fixed key and IV the output is deterministic: the same input always gives the
        // same hex string.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        // Padding rounds up to whole 16-byte blocks, so a 5-byte input gives 16 bytes, which is 32
        // hex digits.
        return HexFormat.of().formatHex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}

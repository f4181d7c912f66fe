/*
 * Generates process-unique numeric ids and random alphanumeric strings, and checks email format.
 */
package com.common.utils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class GenerateUtils {

    /**
     * Last id handed out, shared by all threads so concurrent calls can't return the same value.
     */
    private static final AtomicLong LAST_ID = new AtomicLong();

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * Unique id: the current time in milliseconds times 1000 plus a counter, 16 digits, never
     * the same twice in this process.
     */
    public static Long getId() {
        long now = System.currentTimeMillis() * 1000;
        // A call in the same millisecond gets last + 1: at millisecond 5 the first call yields
        // 5000 and the next 5001. Ids stay unique while fewer than 1000 are made per millisecond
        // on average.
        return LAST_ID.updateAndGet(last -> Math.max(now, last + 1));
    }

    public static String randomGen(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each position is drawn uniformly from 62 letters and digits.
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}

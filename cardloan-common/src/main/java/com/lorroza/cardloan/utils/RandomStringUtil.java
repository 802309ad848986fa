/*
 * Generates random strings of letters and digits from a shared SecureRandom. The signing code uses
 * them as one-time DESede keys.
 */
package com.lorroza.cardloan.utils;

import java.security.SecureRandom;

public final class RandomStringUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomStringUtil() {}

    /**
     * 24 random letters and digits, the length of a DESede key.
     */
    public static String randomString() {
        StringBuilder sb = new StringBuilder(24);
        // Each of the 24 positions draws uniformly from the 62 characters.
        for (int i = 0; i < 24; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}

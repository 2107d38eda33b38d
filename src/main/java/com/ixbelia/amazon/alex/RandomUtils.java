/*
 * Each character of the result is drawn on its own and uniformly from CHARS by a single shared
 * SecureRandom; a length of 0 gives an empty string.
 */
package com.ixbelia.amazon.alex;

import java.security.SecureRandom;

/**
 * Random text for a PKCE code verifier: letters, digits and "-._~" (the characters RFC 7636 allows).
 */
public class RandomUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateString(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // The bound is CHARS.length(), 66, so the index is always in range.
            b.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return b.toString();
    }
}

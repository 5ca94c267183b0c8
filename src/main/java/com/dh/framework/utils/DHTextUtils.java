/*
 * Tests whether a string is null or has no characters.
 */
package com.dh.framework.utils;

public final class DHTextUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}

/*
 * Reports whether a string is non-null and non-empty; whitespace-only strings pass.
 */
package com.jalrolix.sdk.gosignsdk.utils;

public class StringUtils {

    public static boolean valid(String input) {
        return input != null && !input.isEmpty();
    }

}

/*
 * Static helpers that test whether all bits of a mask are set in a nullable Integer, and
 * substitute a default for null.
 */
package com.eldaren.email.model;

public class FlagChecker {
    public static boolean hasFlag(Integer i, int flag) {
        return i != null && (i & flag) == flag;
    }

    public static <T> T firstNonNull(T t, T defaultValue) {
        return t != null ? t : defaultValue;
    }
}

package com.eldaren.email.helper;

/**
 * Equality test that treats two nulls as equal.
 */
public class Equality {
    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

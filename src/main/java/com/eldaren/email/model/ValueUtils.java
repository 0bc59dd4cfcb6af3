package com.eldaren.email.model;

public class ValueUtils {
    public static final Long ZERO_LONG = 0L;
    /**
     * Id of an entity whose meta has none yet.
     */
    public static final Long DEFAULT_ID = ZERO_LONG;

    public static boolean containsFlag(Integer value, int flag) {
        // Every bit of flag must be set; null counts as not set, and a flag of 0 matches any
        // non-null value.
        return value != null && (value.intValue() & flag) == flag;
    }

    public static <T> T firstNonNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}

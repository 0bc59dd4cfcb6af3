/*
 * Holds shared model constants and two helpers: a null fallback and a generator of random message
 * ids.
 */
package com.eldaren.email.api.model;

import java.util.concurrent.TimeUnit;

public final class ModelConstants {
    public static final Long ZERO_LONG = Long.valueOf(0);
    public static final Integer NO_VALUE = Integer.valueOf(-2);
    public static final Integer DEFAULT_LIMIT = Integer.valueOf(15);
    /**
     * Equals 3,600,000 milliseconds.
     */
    public static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

    private ModelConstants() {
        //prevent instantiate
    }

    /**
     * Example: firstNonNull(null, 5) gives 5, and firstNonNull(3, 5) gives 3.
     */
    public static <T> T firstNonNull(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Builds '<', then 24 random base-36 characters, '.', the current epoch millis, a fixed domain
     * and '>'.
     */
    public static String generateMessageId() {
        StringBuffer sb = new StringBuffer();
        int length = 24;

        sb.append("<");
        for (int i = 0; i < length; i++) {
            // Math.random() * 35 truncates to 0..34, so each character is a digit or a lowercase
            // letter from a to y.
            sb.append(Integer.toString((int) (Math.random() * 35), 36));
        }
        sb.append(".");
        sb.append(Long.toString(System.currentTimeMillis()));
        sb.append("@email.mailapp.example>");

        return sb.toString();
    }
}

package com.eldaren.email.platform.android;

public class PlatformConstants {
    /**
     * UNSET_VALUE is null, so calling any method on it throws NullPointerException.
     */
    public static final String UNSET_VALUE = null;
}

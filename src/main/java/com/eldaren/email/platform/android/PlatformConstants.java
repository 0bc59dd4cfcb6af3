package com.eldaren.email.platform.android;

public class PlatformConstants {
    /**
     * UNSET_VALUE is null, so calling any method on it throws NullPointerException.
     */
    public static final String UNSET_VALUE = null;

    /**
     * Title of a built-in ringtone that a customized build uses as the notification default; unset
     * in this build, so RingtoneUtils falls back to the system default.
     */
    public static final String customizedNotificationRingtone = UNSET_VALUE;
}

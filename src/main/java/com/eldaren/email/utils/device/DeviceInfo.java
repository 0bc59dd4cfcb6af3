package com.eldaren.email.utils.device;

import android.os.Build;

import java.util.Locale;

/**
 * Device facts for analytics events.
 */
public class DeviceInfo {
    /**
     * The manufacturer in lower case, so events can be told apart by device maker.
     */
    public static String getEventSuffix() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
    }
}

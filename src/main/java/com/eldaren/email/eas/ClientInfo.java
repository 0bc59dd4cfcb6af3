package com.eldaren.email.eas;

import android.os.Build;

import com.eldaren.email.platform.environment.Configurations;

import java.io.FileNotFoundException;

/**
 * How this client names itself to the Exchange server: the User-Agent header, the OS and device
 * type sent in Settings/DeviceInformation and in the request query.
 */
public final class ClientInfo {
    public static final String DEVICE_TYPE = "Android";
    public static final String OS_NAME = "Android " + Build.VERSION.RELEASE;
    public static final String USER_AGENT = "Android/" + Build.VERSION.RELEASE + "-EAS-1.3";

    private ClientInfo() {
    }

    /**
     * The device id the platform keeps for this installation.
     */
    public static String getDeviceId() {
        // The platform's getDeviceId() is its name ("Android"); the per-installation id is the
        // short device name behind getCachePath(), as the older EasCommand sends it.
        try {
            return Configurations.getInstance().getCachePath();
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

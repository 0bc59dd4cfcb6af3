/*
 * Reports upgrade failures to the client emergency log through a lazily created singleton. The
 * constructor builds a suffix once, with the channel name and, when package info exists, the
 * version name. logEvent adds the current time and, depending on the event type, attaches
 * exceptionInfo labelled as exception, url or file, or leaves it out. report then sends the text
 * and also writes it as an error log when logging is enabled.
 */
package com.eldaren.email.upgrade;

import android.content.pm.PackageInfo;

import com.eldaren.email.log.ClientLogUtils;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.log.Logger2.LogEvent;
import com.eldaren.email.accountsetup.AppRuntime;

import java.util.Date;

public class UpgradeEventLogger {
    /**
     * Starts with ", " so it follows the type name directly, giving for example "Upgrade event,
     * detail: DEVICE_NOT_SAMSUNG, channel: X, version: Y, time: ...".
     */
    private String description;

    private UpgradeEventLogger() {
        StringBuilder sb = new StringBuilder();
        sb.append(", channel: ");
        sb.append(AppRuntime.getChannelName());
        PackageInfo packageInfo = AppRuntime.getPackageInfo();
        if (packageInfo != null) {
            sb.append(", version: ");
            sb.append(packageInfo.versionName);
        }
        description = sb.toString();
    }

    public static UpgradeEventLogger getInstance() {
        return InstanceHolder.instance;
    }

    public void logEvent(UpgradeEventType type, String exceptionInfo) {
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        // Date.toString formats the time in the device's default time zone.
        String appendix = description + ", time: " + date.toString();
        switch (type) {
            case DEVICE_NOT_SAMSUNG:
            // These two types ignore exceptionInfo, so callers pass an empty string.
            case SAMSUNG_MARKET_NOT_FOUND: {
                String eventDescription = "Upgrade event, detail: " + type.toString() + appendix;
                report(eventDescription);
                break;
            }
            case SAMSUNG_UNKNOWN_EXCEPTION: {
                String eventDescription = "Upgrade event, detail: " + type.toString() + appendix + ", exception: " + exceptionInfo;
                report(eventDescription);
                break;
            }
            case FILE_INVALID:
            case FALLBACK_FILE_INVALID:
            case URL_RESPONSE_ERROR:
            case FALLBACK_URL_RESPONSE_ERROR:
            case URL_CONTENT_ERROR:
            case FALLBACK_URL_CONTENT_ERROR: {
                String eventDescription = "Upgrade event, detail: " + type.toString() + appendix + ", url: " + exceptionInfo;
                report(eventDescription);
                break;
            }
            case DOWNLOAD_SAVE_FILE_ERROR: {
                String eventDescription = "Upgrade event, detail: " + type.toString() + appendix + ", file: " + exceptionInfo;
                report(eventDescription);
                break;
            }
            // Every current constant has a case above. A constant added later without its own case
            // would reach this branch and be dropped without any report.
            default:
                break;
        }
    }

    private void report(String eventDescription) {
        ClientLogUtils.reportEmergency(eventDescription, LogEvent.UPGRADE.name(), null);
        if(Logger2.LOG_ENABLED) {
            Logger2.error(LogCategory.UPDATE, eventDescription);
        }
    }

    public enum UpgradeEventType {
        FILE_INVALID,
        FALLBACK_FILE_INVALID,
        URL_RESPONSE_ERROR,
        FALLBACK_URL_RESPONSE_ERROR,
        URL_CONTENT_ERROR,
        FALLBACK_URL_CONTENT_ERROR,
        DOWNLOAD_SAVE_FILE_ERROR,
        DEVICE_NOT_SAMSUNG,
        SAMSUNG_MARKET_NOT_FOUND,
        SAMSUNG_UNKNOWN_EXCEPTION
    }

    private static class InstanceHolder {
        /**
         * The holder class is initialized on the first getInstance call, so the instance and its
         * description are built lazily and only once.
         */
        private static UpgradeEventLogger instance = new UpgradeEventLogger();
    }
}

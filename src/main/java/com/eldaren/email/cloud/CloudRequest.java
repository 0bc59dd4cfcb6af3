/*
 * Builds HTTP requests to the cloud service and supplies shared helpers for the other classes in
 * this package. Each instance loads a bundled key store and installs a hostname verifier tied to
 * CLOUD_HOST. Callers then only set the URL, method, fields and an optional listener before
 * calling execute. The static helpers write debug-only logs of URLs, parameters and response
 * bodies, and fill a parameter map with device and app details for JSON request bodies.
 */
package com.eldaren.email.cloud;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.form.FormHttpRequest;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.NetworkType;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class CloudRequest extends FormHttpRequest {
    private static final String DEFAULT_HOST = "api.example";

    /**
     * Key store file bundled with the app and its password. Every constructor call passes both to
     * setKeyStore.
     */
    private static final String KEYSTORE_FILE = "jadecloudservice.bks";
    private static final String KEYSTORE_PASSWORD = "<keystore-password>";
    /**
     * Every endpoint URL in this package is built from this value. Changing it moves all of them
     * and the hostname check together. It is the host and port of the "cloudServer" setting
     * (context.Preferences) when that is set, read when this class loads.
     */
    static final String CLOUD_HOST = Preferences.getInstance().getCloudServer() != null
            ? Uri.parse(Preferences.getInstance().getCloudServer()).getEncodedAuthority() : DEFAULT_HOST;
    
    /**
     * Both settings are applied before the caller sets any URL, so every request made through this
     * class carries them whatever endpoint it targets.
     */
    public CloudRequest() {
        setKeyStore(KEYSTORE_FILE, KEYSTORE_PASSWORD);
        setHostnameVerifier(new CloudHostnameVerifier());
    }
    
    // Accepts only the cloud service host.
    private class CloudHostnameVerifier implements HostnameVerifier {
        /**
         * CLOUD_HOST is parsed again on each call. For a CLOUD_HOST of "mail.test:8443", getHost
         * gives "mail.test", so only that exact name passes and "Mail.test" fails.
         */
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // An exact, case-sensitive match of CLOUD_HOST's host name (its port aside). Any
            // other host name fails the hostname check.
            return Uri.parse("https://" + CLOUD_HOST).getHost().equals(hostname);
        }
    }
    
    /**
     * Does nothing unless Logger2.DEBUG is set. It logs the URL, then, when a map is given, logs
     * all entries on one JSON-like line. String values are wrapped in quotes and other values are
     * appended in their string form, so a map with Imei "x" and DeviceAppId 5 logs as
     * {"Imei":"x","DeviceAppId":5}, in HashMap iteration order.
     */
    static void logRequest(String url, HashMap<String, Object> paramMap) {
        if (Logger2.DEBUG) {
            Logger2.debug(LogCategory.CLOUD, url);
            if (paramMap == null) {
                return;
            }

            StringBuilder paramStr = new StringBuilder();
            paramStr.append("{");
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                paramStr.append("\"").append(entry.getKey()).append("\"").append(":");
                if (entry.getValue() instanceof String) {
                    paramStr.append("\"").append(entry.getValue()).append("\"");  
                } else {
                    paramStr.append(entry.getValue());
                }
                paramStr.append(",");
            }
            // Drops the comma left after the last entry before the closing brace goes on.
            paramStr.delete(paramStr.length() - 1, paramStr.length());
            paramStr.append("}");
            Logger2.debug(LogCategory.CLOUD, paramStr.toString());
        }
    }

    /**
     * Debug-only, like logRequest: logs the URL and the raw response body, or the word "empty"
     * when the body is null or zero-length.
     */
    static void loadSslSocketFactory(String url, String responseStr) {
        if (Logger2.DEBUG) {
            Logger2.debug(LogCategory.CLOUD, url);
            Logger2.debug(LogCategory.CLOUD, TextUtils.isEmpty(responseStr)? "empty" : responseStr);
        }
    }

    /**
     * A null key is skipped and nothing is stored. A null value is stored as an empty string, so
     * this method never puts a null value in the map. An existing key is overwritten.
     */
    static void putParam(Map<String, Object> paramMap, String key, Object value) {
        if (key != null) {
            paramMap.put(key, value == null ? "" : value);
        }
    }

    /**
     * The putParam calls run in order inside one try. If a lookup throws, the fields already added
     * stay in the map, the rest are skipped, and the error is printed and logged, not rethrown.
     * AppVersion joins code and name with a colon, so versionCode 42 with versionName "2.1" gives
     * "42:2.1". Model joins brand and model in the same way.
     */
    static void addDeviceInfo(HashMap<String, Object> paramMap) {
        try {
            putParam(paramMap, "Imei", DeviceUtils.getHashedDeviceName());
            putParam(paramMap, "OsVersion", Build.VERSION.SDK_INT + "");
            putParam(paramMap, "AppVersion", AppRuntime.getPackageInfo().versionCode + ":"
                    + AppRuntime.getPackageInfo().versionName);
            putParam(paramMap, "Model", Build.BRAND + ":" + Build.MODEL);
            putParam(paramMap, "Network", NetworkType.getCurrentType());
            putParam(paramMap, "Channel", AppRuntime.getChannelName());
            putParam(paramMap, "DeviceAppId", AppSettings.getInstance().getDeviceAppId());
            putParam(paramMap, "DeviceStatusCode", AppSettings.getInstance().getDeviceStatusCode());
        } catch(Exception e) {
            e.printStackTrace();
            Logger2.debugWithTag("AutoConfig", "addDeviceAppInfo Error: %s", e.toString());
        }
    }
}

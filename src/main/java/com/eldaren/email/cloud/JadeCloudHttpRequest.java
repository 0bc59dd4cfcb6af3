/*
 * Builds HTTPS requests for the cloud service on top of JadeHttpRequest and gives the other
 * controllers in this package shared static helpers. Each new request gets the same bundled
 * keystore credentials and a hostname verifier that accepts one fixed host. The helpers log a
 * request path with its parameters, or a response body, only when LogUtils.DEBUG is set. They also
 * fill a parameter map with device and app details, storing empty strings in place of null values.
 */
package com.eldaren.email.cloud;

import android.os.Build;
import android.text.TextUtils;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.helper.NetworkType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * 用于云服务的基本http请求封装,
 * 封装了和云服务交互的基本方法
 */
public class JadeCloudHttpRequest extends JadeHttpRequest {
    public JadeCloudHttpRequest() {
        super();
        // Every instance gets the same keystore name and password through the parent's
        // setCredentials, before the verifier is installed.
        setCredentials("jadecloudservice.bks", "KEYSTORE_PASSWORD");

        // The verifier keeps a reference to this request, but its result depends only on the
        // hostname it is given.
        setHostnameVerifier(new CloudHostnameVerifier(this));
    }

    /**
     * Logs the path, then a JSON-like rendering of the params in which keys and String values are
     * quoted and other values are written through their toString, e.g. {"a":"x","n":3}. A null map
     * logs only the path, and nothing at all is logged unless DEBUG is set.
     */
    static void logRequest(String path, HashMap<String, Object> params) {
        if(LogUtils.DEBUG) {
            LogUtils.verbose(LogUtils.LogCategory.CLOUD, path);

            if(params != null) {
                StringBuilder sb = new StringBuilder("{");
                Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> entry = it.next();
                    sb.append("\"")
                            .append(entry.getKey())
                            .append("\"").append(":");
                    if (entry.getValue() instanceof String)
                        sb.append("\"").append(entry.getValue()).append("\"");
                    else
                        sb.append(entry.getValue());
                    sb.append(",");
                }
                // drop the trailing comma, but keep the opening brace of an empty map
                if (!params.isEmpty()) {
                    sb.delete(sb.length() - 1, sb.length());
                }
                sb.append("}");
                LogUtils.verbose(LogUtils.LogCategory.CLOUD, sb.toString());
            }

        }
    }

    /**
     * Logs the request path and then the response text, or the word empty when the text is null or
     * empty; it has no effect unless LogUtils.DEBUG is set.
     */
    static void getSslSocketFactory(String path, String result) {
        if(LogUtils.DEBUG) {
            LogUtils.verbose(LogUtils.LogCategory.CLOUD, path);
            LogUtils.verbose(LogUtils.LogCategory.CLOUD, TextUtils.isEmpty(result) ? "empty" : result);
        }
    }
    /**
     * A null key is ignored and a null value is stored as an empty string, so putParam(p,
     * "Channel", null) puts "" under Channel and this helper never adds a null value.
     */
    static void putParam(Map<String, Object> params, String key, Object value) {
        if(key == null) return;

        params.put(key, value == null ? "" : value);
    }

    /**
     * Adds up to eight entries: OsVersion is the SDK level as text, AppVersion joins versionCode
     * and versionName with a colon (e.g. "42:1.2.0"), and Model joins brand and model the same
     * way. Any exception stops the remaining puts, keeps the entries already added, and is logged
     * instead of being thrown.
     */
    static void addDeviceAppInfo(HashMap<String,Object> params) {
        try {
            putParam(params, "Imei", Configurations.getInstance().getCachePath());
            putParam(params, "OsVersion", "" + Build.VERSION.SDK_INT);
            putParam(params, "AppVersion", UIEnvironmentUtils.getPackageInfo().versionCode + ":" + UIEnvironmentUtils.getPackageInfo().versionName);
            putParam(params, "Model", Build.BRAND + ":" + Build.MODEL);
            putParam(params, "Network", NetworkType.getCurrentType());
            putParam(params, "Channel", UIEnvironmentUtils.getChannel());
            putParam(params, "DeviceAppId", Preferences.getInstance().getDeviceAppId());
            putParam(params, "DeviceStatusCode", Preferences.getInstance().getDeviceStatusCode());

        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.d("AutoConfig", "addDeviceAppInfo Error: %s", ex.toString());
        }
    }

    // only the cloud service host is accepted
    static class CloudHostnameVerifier implements HostnameVerifier {

        final JadeCloudHttpRequest request;
        CloudHostnameVerifier(JadeCloudHttpRequest request) {
            this.request = request;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The comparison is exact and case-sensitive and the session is not inspected, so any
            // other spelling of the host is rejected.
            return "cloud.mailsync.example".equals(hostname);
        }
    }
}

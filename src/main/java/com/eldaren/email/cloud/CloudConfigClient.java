/*
 * Talks to the cloud service over HTTPS. It fetches an account's server configuration by email and
 * hashed device id. It also downloads certificates for the configured hosts and saves them in the
 * app key store, and posts device-activity and login success or failure reports. Every call builds
 * a CloudRequest and attaches a listener whose handleResponse reads the body and returns whether
 * it was handled. It then executes the request and checks isSuccess straight after. Responses that
 * carry DeviceAppId and StatusCode are written to AppSettings, and the status code is applied to
 * the client log flags.
 */
package com.eldaren.email.cloud;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.eldaren.email.account.AccountConfig;
import com.eldaren.email.account.AccountConfig.HostPort;
import com.eldaren.email.account.AccountGroup;
import com.eldaren.email.account.ConfigSource;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.form.FormHttpRequest;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.log.ClientLogUtils;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.OnlineLogger;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.setup.SetupUtils;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.TaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudConfigClient {

    /**
     * All three endpoints share CLOUD_HOST; GET paths for config and certificates are built by
     * appending segments to the first two.
     */
    static final private String configUrl = "https://" + CloudRequest.CLOUD_HOST + "/api/GetConfig";
    static final private String certUrl = "https://" + CloudRequest.CLOUD_HOST + "/api/GetCert";
    static final private String activeDeviceUrl = "https://" + CloudRequest.CLOUD_HOST + "/api/PostActiveDevice";

    private static String buildConfigPath(String email, String deviceIdHashed) {
        return configUrl + "/" + email + "/" + deviceIdHashed;
    }

    /**
     * Only the port goes into the path, so port 993 yields certUrl + "/993" whatever the host is.
     */
    private static String buildCertPath(int port) {
        return certUrl + "/" + port;
    }

    private static String getConfigUrl() {
        return configUrl;
    }

    public static ConfigSource newConfigSource(String email) {
        return new AccountConfig(email);
    }

    /**
     * Returns null unless the request reports success; on success the content that the source
     * accepted in handleResponse is turned into an AccountGroup.
     */
    public static AccountGroup fetchAccountConfig(final ConfigSource source) {
        AccountGroup retVal = null;
        // Held in a final local because the anonymous listener below captures it.
        final String URL = buildConfigPath(source.getEmail(), source.getHashedDeviceId());
        CloudRequest.logRequest(URL, null);

        CloudRequest request = new CloudRequest();
        request.setUrl(URL);
        request.setCharset(source.getEncoding());
        request.setMethod(FormHttpRequest.HttpMethod.GET);
        request.setRequestListener(new FormHttpRequest.RequestListener() {
            @Override
            public void onProgress(long l, long l1) {
            }

            @Override
            public void onError(HttpResponseException e) {
            }

            @Override
            public boolean handleResponse(HttpURLConnection httpURLConnection) {
                boolean result = false;
                try {
                    // The body is read in the source's own encoding and handed to the SSL factory
                    // loader before the source accepts it; an IOException leaves result false and
                    // nothing is accepted.
                    String content = CloudRequest.readStream(httpURLConnection.getInputStream(), source.getEncoding());
                    CloudRequest.loadSslSocketFactory(URL, content);
                    source.accept(content);
                    result = true;
                } catch (IOException ignored) {
                }
                return result;
            }
        });
        if (Logger2.VERBOSE) {
            Logger2.categoryInfo(Logger2.LogCategory.CLOUD, "getConfigsFromServer - url: %s", request.getUrl());
        }
        request.execute();
        if (request.isSuccess()) {
            retVal = source.buildConfig();
            // Certificate download failures are swallowed so the already built config is still
            // returned.
            try {
                downloadCertificates(source.getHosts());
            } catch (Exception ignored) {
            }
        }
        return retVal;
    }

    /**
     * Sends one certificate request per host, skipping a host only once a certificate array has
     * been stored for it; a host whose earlier request produced nothing is requested again.
     */
    private static void downloadCertificates(List<HostPort> hostPorts) {
        if (hostPorts == null || hostPorts.size() == 0) {
            return;
        }

        // This fresh AccountConfig is used only for its default encoding.
        final ConfigSource source = new AccountConfig();
        // Keyed by host name; the value is that host's parsed certificate chain.
        final Map<String, X509Certificate[]> certMap = new HashMap<>(hostPorts.size());
        for (final HostPort hostPort : hostPorts) {
            if (!certMap.containsKey(hostPort.getHost())) {
                final CloudRequest request = new CloudRequest();
                request.setCharset(source.getEncoding());
                request.setMethod(FormHttpRequest.HttpMethod.GET);
                request.setUrl(buildCertPath(hostPort.getPort()));
                request.setRequestListener(new FormHttpRequest.RequestListener() {
                    @Override
                    public void onProgress(long l, long l1) {
                    }

                    @Override
                    public void onError(HttpResponseException e) {
                    }

                    @Override
                    public boolean handleResponse(HttpURLConnection httpURLConnection) {
                        boolean result = false;
                        try {
                            String content = CloudRequest.readStream(httpURLConnection.getInputStream(), source.getEncoding());
                            // An empty body returns false and stores nothing for this host.
                            if (TextUtils.isEmpty(content)) {
                                return result;
                            }
                            List<X509Certificate> certificates = parseCertificates(new JSONObject(content));
                            // Only a non-empty certificate list is stored, yet result is still
                            // true when the JSON held no usable certificates.
                            if (certificates != null && certificates.size() > 0) {
                                certMap.put(hostPort.getHost(), certificates.toArray(new X509Certificate[certificates.size()]));
                            }
                            result = true;
                        } catch (Exception e) {
                            return result;
                        }
                        return result;
                    }
                });
                request.execute();
            }
        }

        // Saving happens after every request has run; entries with an empty host key are skipped.
        for (Map.Entry<String, X509Certificate[]> entry : certMap.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            AppKeyStoreManager.getInstance().saveCertificates(entry.getValue(), entry.getKey());
        }
    }

    /**
     * The body holds device info, IsDebug 0, EmailData (a JSON array string with one object per
     * account from MailStore), Type, and optionally Message and Extra. Returns the request's
     * success flag.
     */
    public static boolean sendActiveUserData(int type, String scope, String emailBrief) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        CloudRequest.addDeviceInfo(fields);
        CloudRequest.putParam(fields, "IsDebug", 0);

        JSONArray waitingForInboxTimes = new JSONArray();
        List<? extends Folder> inboxes = MailStore.getInstance().getSortedAccounts();
        for (Folder inbox : inboxes) {
            // If a put throws for one account, that account's object is left out and the loop
            // carries on with the rest.
            try {
                JSONObject waitingForInboxTime = new JSONObject();
                List<Pair<String, Object>> params = SetupUtils.buildAccountParams(inbox.getRemoteId(), inbox.getSettingsInfo());
                for (Pair<String, Object> param : params) {
                    waitingForInboxTime.put(param.first, param.second);
                }
                waitingForInboxTimes.put(waitingForInboxTime);
            } catch (JSONException ignored) {
            }
        }
        CloudRequest.putParam(fields, "EmailData", waitingForInboxTimes.toString());

        CloudRequest.putParam(fields, "Type", type);
        if (!TextUtils.isEmpty(scope)) {
            CloudRequest.putParam(fields, "Message", scope);
        }
        if (!TextUtils.isEmpty(emailBrief)) {
            // Extra is cut to its first 800 characters, so a 1000-character brief sends characters
            // 0 to 799.
            if (emailBrief.length() > 800) {
                emailBrief = emailBrief.substring(0, 800);
            }
            CloudRequest.putParam(fields, "Extra", emailBrief);
        }
        CloudRequest.logRequest(activeDeviceUrl, fields);
        CloudRequest request = new CloudRequest();
        request.setUrl(activeDeviceUrl);
        request.setMethod(FormHttpRequest.HttpMethod.POST);
        request.setBodyEncoding(FormHttpRequest.BodyEncoding.RAW_JSON);
        request.setFormFields(fields);
        request.setRequestListener(new FormHttpRequest.RequestListener() {
            @Override
            public void onProgress(long l, long l1) {
            }

            @Override
            public void onError(HttpResponseException e) {
            }

            @Override
            public boolean handleResponse(HttpURLConnection httpURLConnection) {
                try {
                    // A body lacking DeviceAppId or StatusCode throws JSONException, which returns
                    // false and saves nothing.
                    String content = CloudRequest.readStream(httpURLConnection.getInputStream(), "UTF-8");
                    CloudRequest.loadSslSocketFactory(activeDeviceUrl, content);
                    if (content != null) {
                        JSONObject result = new JSONObject(content);
                        saveDeviceIds(result.getInt("DeviceAppId"), result.getInt("StatusCode"));
                        return true;
                    }
                    return false;
                } catch (IOException | JSONException e) {
                    return false;
                }
            }
        });
        if (Logger2.VERBOSE) {
            Logger2.categoryInfo(Logger2.LogCategory.CLOUD, "sendActiveUserDataToServer - url: %s", request.getUrl());
        }
        request.execute();
        return request.isSuccess();
    }

    /**
     * Posts the report fields to the config endpoint; the body is raw JSON only when the source
     * asks for it, otherwise FormHttpRequest's default encoding is used. The outcome is not
     * returned; a parsable response updates the stored device ids.
     */
    private static void sendAccountConfig(final ConfigSource source, HashMap<String, Object> fields) {
        CloudRequest.logRequest(getConfigUrl(), fields);
        CloudRequest request = new CloudRequest();
        request.setUrl(getConfigUrl());
        request.setMethod(FormHttpRequest.HttpMethod.POST);
        if (source.useJsonBody()) {
            request.setBodyEncoding(FormHttpRequest.BodyEncoding.RAW_JSON);
        }
        request.setFormFields(fields);
        request.setRequestListener(new FormHttpRequest.RequestListener() {
            @Override
            public void onProgress(long l, long l1) {
            }

            @Override
            public void onError(HttpResponseException e) {
            }

            @Override
            public boolean handleResponse(HttpURLConnection httpURLConnection) {
                try {
                    String content = CloudRequest.readStream(httpURLConnection.getInputStream(), "UTF-8");
                    // The SSL factory loader gets the per-account config path built from this
                    // source.
                    CloudRequest.loadSslSocketFactory(buildConfigPath(source.getEmail(), source.getHashedDeviceId()), content);
                    if (content != null) {
                        JSONObject result = new JSONObject(content);
                        saveDeviceIds(result.getInt("DeviceAppId"), result.getInt("StatusCode"));
                        return true;
                    }
                    return false;
                } catch (IOException | JSONException e) {
                    return false;
                }
            }
        });
        if (Logger2.VERBOSE) {
            Logger2.categoryInfo(Logger2.LogCategory.CLOUD, "sendAccountConfigToServer - url: %s", request.getUrl());
        }
        request.execute();
    }


    /**
     * Runs on a background-priority task so callers don't block. After posting the failure report
     * it records an analytics event and uploads the online logs.
     */
    public static void reportLoginFailure(final boolean auto, final int code, final String message,
                                          final String emailAddress, final Rule rule) {
        TaskExecutor.executePrioritized(new Runnable() {
            @Override
            public void run() {
                sendAccountConfig(newConfigSource(emailAddress), buildFailureReport(auto, code, message, emailAddress, rule));

                //failure then upload log
                AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upload_online_log", "upload_online_log_after_login_fail");
                OnlineLogger.getInstance().uploadLogs();

            }
        }, Task.TaskPriority.BACKGROUND, true);
    }

    /**
     * Unlike the failure path, this only posts the report and uploads no logs.
     */
    public static void reportLoginSuccess(final boolean auto, final String emailAddress, final Rule rule) {
        TaskExecutor.executePrioritized(new Runnable() {
            @Override
            public void run() {
                sendAccountConfig(newConfigSource(emailAddress), buildSuccessReport(auto, emailAddress, rule));
            }
        }, Task.TaskPriority.BACKGROUND, true);

    }

    /**
     * ErrorMessage joins code and message with no separator, so code 535 and message "auth failed"
     * send "535auth failed". The fixed fields go in first, so any same key written by the later
     * calls replaces them.
     */
    private static HashMap<String, Object> buildFailureReport(boolean auto, int code, String message,
                                                              String emailAddress, Rule rule) {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("IsAutoConfig", auto ? "1" : "0");
        fields.put("IsSuccess", "0");
        fields.put("ErrorMessage", String.valueOf(code) + message);
        fields.put("IsRelease", Logger2.RELEASE ? "1" : "0");
        SetupUtils.putAccountParams(fields, emailAddress, rule);
        fillAppInfo(fields);
        CloudRequest.addDeviceInfo(fields);
        return fields;
    }

    /**
     * Same field layout as the failure report, with IsSuccess "1" and ErrorMessage fixed to
     * "success".
     */
    private static HashMap<String, Object> buildSuccessReport(boolean auto, String emailAddress, Rule rule) {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("IsAutoConfig", auto ? "1" : "0");
        fields.put("IsSuccess", "1");
        fields.put("ErrorMessage", "success");
        fields.put("IsRelease", Logger2.RELEASE ? "1" : "0");
        SetupUtils.putAccountParams(fields, emailAddress, rule);
        fillAppInfo(fields);
        CloudRequest.addDeviceInfo(fields);
        return fields;
    }

    /**
     * The first-login value is read before markFirstLoginDone runs, so this report still carries 1
     * while the flag is marked done for later calls.
     */
    private static void fillAppInfo(HashMap<String, Object> fields) {
        try {
            AppSettings appSettings = AppSettings.getInstance();
            int isFirstLogin = appSettings.getFirstLogin();
            if (isFirstLogin == 1) {
                appSettings.markFirstLoginDone();
            }
            fields.put("IsFirstLogin", isFirstLogin);
            String installedVersion = appSettings.getLatestInstallVersion();
            // The tag is versionCode:versionName, for example 42 and "3.1" give "42:3.1".
            // FreshAppVersion and FreshAppChannel are sent only when this tag differs from the
            // stored one, and storing it first means the next report omits them.
            String versionTag = AppRuntime.getPackageInfo().versionCode + ":"
                    + AppRuntime.getPackageInfo().versionName;

            if (TextUtils.isEmpty(installedVersion)
                    || !installedVersion.equals(versionTag)) {
                appSettings.setLatestInstallVersion(versionTag);
                fields.put("FreshAppVersion", versionTag);
                fields.put("FreshAppChannel", AppRuntime.getChannelName());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.info("AutoConfig", "Error: %s", e.toString());
        }
    }


    /**
     * Both values are stored before the status code is applied to the log flags.
     */
    private static void saveDeviceIds(int deviceAppId, int statusCode) {
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setDeviceAppId(deviceAppId);
        appSettings.setDeviceStatusCode(statusCode);
        ClientLogUtils.applyFlags(statusCode);
    }

    /**
     * Returns null for a null response, a missing or unreadable Certs array, or an empty one. Each
     * non-empty entry is Base64-decoded and parsed as X.509. An exception ends the loop and keeps
     * only the certificates parsed before it: three entries with a bad second one give a list of
     * one.
     */
    public static List<X509Certificate> parseCertificates(JSONObject response) {
        if (response == null) {
            return null;
        }
        List<X509Certificate> certList = null;
        try {
            JSONArray certificates = response.getJSONArray("Certs");
            if (certificates.length() > 0) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certList = new ArrayList<>();

                for (int i = 0; i < certificates.length(); i++) {
                    String oneCert = certificates.get(i).toString();
                    if (!TextUtils.isEmpty(oneCert)) {
                        byte[] bytes = Base64.decode(oneCert, Base64.DEFAULT);
                        InputStream caInput = new ByteArrayInputStream(bytes);
                        X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                        certList.add(ca);

                    }
                }
            }
        } catch (Exception ignored) {
        }

        return certList;
    }

}

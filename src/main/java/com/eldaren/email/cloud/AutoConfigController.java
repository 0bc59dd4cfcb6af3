/*
 * Talks to the cloud config service through JadeCloudHttpRequest. fetchConfig downloads server
 * settings for an address into an IConfigPacket, then fetches and stores the host certificates the
 * packet lists. reportActiveDevice posts the device and its accounts, and the two login log
 * methods post the outcome of a setup attempt from a background executor. Each request gets a URL,
 * a method and a response handler, and execute is called before isSucceeded is read. Replies to
 * the device and login posts carry a device app id and a status code, which saveDeviceIds writes
 * to Preferences and passes to the client log flags.
 */
package com.eldaren.email.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.autoconfig.ConfigGroup;
import com.eldaren.email.autoconfig.ConfigPacketV3;
import com.eldaren.email.autoconfig.ConfigPacketV3.HostCertificate;
import com.eldaren.email.autoconfig.IConfigPacket;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.log.ClientLogUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.OnlineLogger;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.setup.AccountSettingsUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoConfigController {
  private static String getConfigUrl(String email, String domain) {
    // The email and domain are joined into the path exactly as given, with no encoding.
    return "https://cloud.example/api/GetConfig/" + email + "/" + domain;
  }

  private static String getCertificateUrl(int id) {
    return "https://cloud.example/api/GetCert/" + id;
  }

  private static String getConfigEndpoint() {
    return "https://cloud.example/api/GetConfig";
  }

  @NonNull
  public static IConfigPacket createConfigPacket(String email) {
    // Every packet made here is a ConfigPacketV3. Its charset, raw-JSON flag and parser drive the
    // requests below.
    return new ConfigPacketV3(email);
  }

  /**
   * Returns the packet's config group only when the request reports success, and null otherwise.
   * Certificate upload errors are swallowed, so they never change the returned value.
   */
  @Nullable
  public static ConfigGroup fetchConfig(@NonNull final IConfigPacket packet) {
    String url = getConfigUrl(packet.getEmail(), packet.getDomain());
    JadeCloudHttpRequest.logRequest(url, null);
    JadeCloudHttpRequest httpRequest = new JadeCloudHttpRequest();
    httpRequest.setUrl(url);
    httpRequest.setCharset(packet.getCharset());
    httpRequest.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
    httpRequest.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
      @Override
      public void onProgress(long total, long current) {
      }

      @Override
      public boolean onResponse(HttpURLConnection conn) {
        try {
          // The body is decoded in the packet's charset. An IOException makes the handler return
          // false.
          String configJson = JadeCloudHttpRequest.readStreamAsString(conn.getInputStream(), packet.getCharset());
          JadeCloudHttpRequest.getSslSocketFactory(url, configJson);
          // parse fills the packet in place; getConfigGroup and getHostCertificates read it back
          // after execute.
          packet.parse(configJson);
          return true;
        } catch (IOException ignored) {
        }

        return false;
      }

      @Override
      public void onError(HttpRequestException e) {
      }
    });
    httpRequest.execute();

    ConfigGroup configGroup = null;
    if (httpRequest.isSucceeded()) {
      configGroup = packet.getConfigGroup();
      try {
        uploadCertificates(packet.getHostCertificates());
      } catch (Exception ignored) {
      }
    }

    return configGroup;
  }

  private static void uploadCertificates(final List<HostCertificate> hostCertificates) {
    if (hostCertificates == null || hostCertificates.size() == 0) {
      return;
    }

    // This fresh packet only supplies the charset for the certificate requests.
    final IConfigPacket packet = new ConfigPacketV3();
    final Map<String, X509Certificate[]> certificates = new HashMap<>(hostCertificates.size());
    for (final HostCertificate hostCertificate : hostCertificates) {
      // A host is skipped only once it already holds parsed certificates. So a later entry for a
      // host whose first download failed or yielded none is tried again.
      if (certificates.containsKey(hostCertificate.getHost())) {
        continue;
      }

      JadeCloudHttpRequest httpRequest = new JadeCloudHttpRequest();
      httpRequest.setCharset(packet.getCharset());
      httpRequest.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
      httpRequest.setUrl(getCertificateUrl(hostCertificate.getCertificateId()));
      // The handler writes into the shared certificates map from inside the loop, one request per
      // host.
      httpRequest.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
        @Override
        public void onProgress(long total, long current) {
        }

        @Override
        public boolean onResponse(HttpURLConnection conn) {
          try {
            String json = JadeCloudHttpRequest.readStreamAsString(conn.getInputStream(), packet.getCharset());
            if (!TextUtils.isEmpty(json)) {
              JSONObject resultJson = new JSONObject(json);
              List<X509Certificate> X509Certificates = AutoConfigController.parseCertificates(resultJson);
              // A JSON body that yields no certificates adds nothing but still returns true. An
              // empty body returns false.
              if (X509Certificates != null && X509Certificates.size() > 0) {
                certificates.put(hostCertificate.getHost(), X509Certificates.toArray(new X509Certificate[X509Certificates.size()]));
              }

              return true;
            }
          } catch (Exception ignored) {
          }

          return false;
        }

        @Override
        public void onError(HttpRequestException e) {
        }
      });
      httpRequest.execute();
    }

    Set<Map.Entry<String, X509Certificate[]>> entries = certificates.entrySet();
    for (Map.Entry<String, X509Certificate[]> entry : entries) {
      // Entries with a null or empty host are not stored.
      if (!TextUtils.isEmpty(entry.getKey())) {
        AppKeyStoreManager.getInstance().storeCertificates(entry.getValue(), entry.getKey());
      }
    }
  }

  /**
   * Posts device and app info, the type, and one JSON object per account built from its sync state
   * and incoming auth, as raw JSON. Returns whether the request reports success.
   */
  public static boolean reportActiveDevice(int type, String message, String extra) {
    HashMap<String, Object> params = new HashMap<>();
    JadeCloudHttpRequest.addDeviceAppInfo(params);
    JadeCloudHttpRequest.putParam(params, "IsDebug", 0);
    JSONArray emailDataJson = new JSONArray();
    for (IAccount account : UnitedAccount.getInstance().getAccounts()) {
      try {
        JSONObject emailDataItem = new JSONObject();
        // A JSONException while building one account drops only that account's object, and the
        // other accounts are still sent.
        for (Pair<String, String> pair : AccountSettingsUtils.getEmailDataPairs(account.getSyncState(), account.getIncomingAuth())) {
          emailDataItem.put(pair.first, pair.second);
        }
        emailDataJson.put(emailDataItem);
      } catch (JSONException ignored) {
      }
    }
    // EmailData goes out as a string holding the array's JSON text, not as a nested array.
    JadeCloudHttpRequest.putParam(params, "EmailData", emailDataJson.toString());
    JadeCloudHttpRequest.putParam(params, "Type", type);
    // A null or empty message or extra is left out of the request entirely. For example, a
    // 1000-character extra is cut to its first 800.
    if (!TextUtils.isEmpty(message)) {
      JadeCloudHttpRequest.putParam(params, "Message", message);
    }
    if (!TextUtils.isEmpty(extra)) {
      // Extra is limited to 800 characters
      JadeCloudHttpRequest.putParam(params, "Extra", extra.length() > 800 ? extra.substring(0, 800) : extra);
    }

    String url = "https://cloud.example/api/PostActiveDevice";

    JadeCloudHttpRequest.logRequest(url, params);
    JadeCloudHttpRequest httpRequest = new JadeCloudHttpRequest();
    httpRequest.setUrl(url);
    httpRequest.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
    httpRequest.setPostParamType(JadeHttpRequest.POST_PARAM_TYPE.RAW_JSON);
    httpRequest.setParams(params);
    httpRequest.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
      @Override
      public void onProgress(long total, long current) {
      }

      @Override
      public boolean onResponse(HttpURLConnection conn) {
        try {
          String json = JadeCloudHttpRequest.readStreamAsString(conn.getInputStream(), "UTF-8");
          JadeCloudHttpRequest.getSslSocketFactory(url, json);
          if (json != null) {
            JSONObject resultJson = new JSONObject(json);
            // Both DeviceAppId and StatusCode must be present as ints. Otherwise a JSONException
            // makes the handler return false without saving anything.
            saveDeviceIds(resultJson.getInt("DeviceAppId"), resultJson.getInt("StatusCode"));
            return true;
          }
        } catch (IOException | JSONException ignored) {
        }

        return false;
      }

      @Override
      public void onError(HttpRequestException e) {
      }
    });
    httpRequest.execute();

    return httpRequest.isSucceeded();
  }

  /**
   * 登录失败时上报错误信息和当时的配置信息
   *
   * @param isAutoConfig 是自动配置还是用户手动配置
   * @param exceptionStatusCode Exception code
   * @param emailAddress 邮箱地址
   * @param authData 用户/服务器配置
   */
  public static void uploadLoginFailureLog(final boolean isAutoConfig,
      final int exceptionStatusCode,
      final String errorMessage,
      final String emailAddress,
      final IHostAuth authData) {
    // The work is handed to JadeExecutor at background priority. Inside it, the post, the
    // statistics event and the online log upload run in that order.
    JadeExecutor.execute4(new Runnable() {
      @Override
      public void run() {
        IConfigPacket packet = createConfigPacket(emailAddress);
        HashMap<String, Object> params = buildFailureParams(isAutoConfig, exceptionStatusCode, errorMessage, emailAddress, authData);

        postConfig(packet, params);

        UmengStatistics.trackEvent(UIEnvironmentUtils.getContext(),
            "upload_online_log",
            "upload_online_log_after_login_fail");
        OnlineLogger.isTimeToRotate().flushAndUpload();
      }
    }, Job.Priority.BACKGROUND, true);
  }

  /**
   * Same background post as the failure log, with success parameters, but without the statistics
   * event or the log upload.
   */
  public static void uploadLoginSuccessLog(final boolean isAutoConfig,
      final String emailAddress,
      final IHostAuth authData) {
    JadeExecutor.execute4(new Runnable() {
      @Override
      public void run() {
        IConfigPacket packet = createConfigPacket(emailAddress);
        HashMap<String, Object> params = buildSuccessParams(isAutoConfig, emailAddress, authData);

        postConfig(packet, params);
      }
    }, Job.Priority.BACKGROUND, true);
  }

  /**
   * The body is raw JSON only when the packet asks for it, otherwise the request's default
   * parameter type is used. Nothing is returned, and a successful reply only updates the saved
   * device ids.
   */
  private static void postConfig(final IConfigPacket packet, HashMap<String, Object> params) {
    JadeCloudHttpRequest.logRequest(getConfigEndpoint(), params);
    JadeCloudHttpRequest httpRequest = new JadeCloudHttpRequest();
    httpRequest.setUrl(getConfigEndpoint());
    httpRequest.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
    if (packet.isRawJson()) {
      httpRequest.setPostParamType(JadeHttpRequest.POST_PARAM_TYPE.RAW_JSON);
    }
    httpRequest.setParams(params);
    httpRequest.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
      @Override
      public void onProgress(long total, long current) {
      }

      @Override
      public boolean onResponse(HttpURLConnection conn) {
        try {
          String json = JadeCloudHttpRequest.readStreamAsString(conn.getInputStream(), "UTF-8");
          JadeCloudHttpRequest.getSslSocketFactory(getConfigUrl(packet.getEmail(), packet.getDomain()), json);
          if (json != null) {
            JSONObject resultJson = new JSONObject(json);
            saveDeviceIds(resultJson.getInt("DeviceAppId"), resultJson.getInt("StatusCode"));

            return true;
          }
        } catch (IOException | JSONException ignored) {
        }

        return false;
      }

      @Override
      public void onError(HttpRequestException e) {
      }
    });
    httpRequest.execute();
  }

  static HashMap<String, Object> buildFailureParams(boolean isAutoConfig, int exceptionStatusCode, String errorMessage, String emailAddress, IHostAuth authData) {
    HashMap<String, Object> params = new HashMap<>();
    // Flags are sent as the strings "1" or "0", not as booleans.
    params.put("IsAutoConfig", isAutoConfig ? "1" : "0");
    params.put("IsSuccess", "0");
    // The status code and the message are joined with no separator. For example, 401 and "Auth
    // failed" give "401Auth failed".
    params.put("ErrorMessage", exceptionStatusCode + errorMessage);
    params.put("IsRelease", LogUtils.IS_RELEASE ? "1" : "0");
    AccountSettingsUtils.putHostAuthParams(params, emailAddress, authData);
    addAppInfo(params);
    JadeCloudHttpRequest.addDeviceAppInfo(params);

    return params;
  }

  static HashMap<String, Object> buildSuccessParams(boolean isAutoConfig, String emailAddress, IHostAuth authData) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("IsAutoConfig", isAutoConfig ? "1" : "0");
    params.put("IsSuccess", "1");
    params.put("ErrorMessage", "success");
    params.put("IsRelease", LogUtils.IS_RELEASE ? "1" : "0");
    AccountSettingsUtils.putHostAuthParams(params, emailAddress, authData);
    addAppInfo(params);
    JadeCloudHttpRequest.addDeviceAppInfo(params);

    return params;
  }

  /**
   * Reads and changes Preferences as a side effect. A first-login value of 1 is sent and then
   * cleared, so later reports send whatever value remains after clearing.
   */
  private static void addAppInfo(HashMap<String, Object> params) {
    try {
      Preferences preferences = Preferences.getInstance();
      int isFirstLogin = preferences.getFirstLogin();
      if (isFirstLogin == 1) {
        preferences.clearFirstLogin();
      }
      params.put("IsFirstLogin", isFirstLogin);
      String lastVersion = preferences.getLatestInstallVersion();
      // The version string is versionCode:versionName, for example "120:2.1.0". FreshAppVersion
      // and FreshAppChannel are sent only when this string differs from the stored one, which is
      // then replaced, so the next report leaves them out.
      String currentVersion = UIEnvironmentUtils.getPackageInfo().versionCode + ":" + UIEnvironmentUtils.getPackageInfo().versionName;
      if (TextUtils.isEmpty(lastVersion) || !lastVersion.equals(currentVersion)) {
        preferences.setLatestInstallVersion(currentVersion);
        params.put("FreshAppVersion", currentVersion);
        params.put("FreshAppChannel", UIEnvironmentUtils.getChannel());
      }
    } catch (final Exception e) {
      // Any exception is logged and swallowed, and the params added before it stay in the map.
      e.printStackTrace();
      LogUtils.logError("AutoConfig", "Error: %s", e.toString());
    }
  }

  private static void saveDeviceIds(int deviceAppId, int statusCode) {
    Preferences preferences = Preferences.getInstance();
    preferences.setDeviceAppId(deviceAppId);
    preferences.setDeviceStatusCode(statusCode);
    // The status code also sets the client log flags.
    ClientLogUtils.setLogFlags(statusCode);
  }

  /**
   * Decodes each non-empty entry of the Certs array from Base64 into an X509Certificate. Returns
   * null when json is null or Certs is missing or empty. If an entry fails to decode, the catch
   * stops the loop and returns the certificates decoded before it.
   */
  public static List<X509Certificate> parseCertificates(JSONObject json) {
    List<X509Certificate> X509Certificates = null;
    try {
      if (json != null) {
        JSONArray certArray = json.getJSONArray("Certs");
        if (certArray.length() > 0) {
          CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
          X509Certificates = new ArrayList<X509Certificate>();
          for (int i = 0; i < certArray.length(); i++) {
            String cert = certArray.get(i).toString();
            if (!TextUtils.isEmpty(cert)) {
              byte[] certBytes = Base64.decode(cert, Base64.DEFAULT);
              X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
              X509Certificates.add(certificate);
            }
          }
        }
      }
    } catch (Exception ignored) {
    }

    return X509Certificates;
  }
}

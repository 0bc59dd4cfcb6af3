/*
 * Fetches certificate bundles for a certificate id and hands them to a callback, grouped by file
 * name. The GET response is JSON holding a version and an updateFileList array. Each entry's Certs
 * object is turned into X509 certificates by CloudConfigClient.parseCertificates. The callback
 * runs inside the response handler, and only after the whole list has been parsed. Any exception
 * along the way is logged and the callback is skipped, while HTTP errors are ignored.
 */
package com.eldaren.email.cloud;

import android.text.TextUtils;

import com.eldaren.email.form.FormHttpRequest.HttpMethod;
import com.eldaren.email.form.FormHttpRequest.RequestListener;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.log.Logger2;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreInstallCert {
    /**
     * Receives the server's version number and a map from file name to the certificates parsed for
     * that file.
     */
    public interface PreInstallCertCallback {
        void onCertsReceived(int version, Map<String, List<X509Certificate>> certMap);
    }

    private static final String PRE_INSTALL_CERT_URL = "https://" + CloudRequest.CLOUD_HOST + "/api/PreInstallCert/";

    /**
     * The id is appended to the path, so id 7 requests ".../api/PreInstallCert/7". Nothing is
     * returned. Callers get data only through the callback, and a null callback is allowed.
     */
    public static void fetchAndInstallCerts(int certificateId, final PreInstallCertCallback callback) {
        CloudRequest request = new CloudRequest();
        request.setCharset("UTF-8");
        request.setMethod(HttpMethod.GET);
        request.setUrl(PRE_INSTALL_CERT_URL + certificateId);

        request.setRequestListener(new RequestListener() {
            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public boolean handleResponse(HttpURLConnection responseConnection) {
                try {
                    String responseBody = CloudRequest.readStream(responseConnection.getInputStream(), "UTF-8");
                    // An empty body counts as a failed response and never reaches the JSON parser.
                    if (TextUtils.isEmpty(responseBody)) {
                        return false;
                    }

                    JSONObject jsonObject = new JSONObject(responseBody);
                    // getInt and getJSONArray throw JSONException when a key is missing. That
                    // lands in the catch below, so the callback is never called.
                    int version = jsonObject.getInt("version");
                    JSONArray updateFileList = jsonObject.getJSONArray("updateFileList");
                    Map<String, List<X509Certificate>> certMap = new HashMap<>();

                    for (int i = 0, size = updateFileList.length(); i < size; ++i) {
                        JSONObject updateMsg = (JSONObject) updateFileList.get(i);
                        String fileName = updateMsg.getString("FileName");
                        JSONObject certsObject = updateMsg.getJSONObject("Certs");
                        // An entry with an empty file name is skipped. An entry whose parse
                        // returns null or an empty list is left out of the map instead of failing
                        // the whole response. If a file name repeats, the map keeps the list from
                        // the last entry.
                        if (!TextUtils.isEmpty(fileName) && certsObject != null) {
                            List<X509Certificate> certificates = CloudConfigClient.parseCertificates(certsObject);
                            if (certificates != null && certificates.size() > 0) {
                                certMap.put(fileName, certificates);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCertsReceived(version, certMap);
                    }
                    return true;
                } catch (Exception e) {
                    Logger2.exception(Logger2.LogCategory.SMIME, e, "Install certificates from server failed. " + e.getMessage());
                }
                return false;
            }

            @Override
            public void onError(HttpResponseException he) {
            }
        });

        if (Logger2.DEBUG) {
            Logger2.debug(Logger2.LogCategory.CLOUD, "getCertsFromServer - url: %s", request.getUrl());
        }
        request.execute();
    }
}

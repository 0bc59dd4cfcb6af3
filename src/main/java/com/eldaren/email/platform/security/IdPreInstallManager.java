/*
 * Keeps preinstalled CA certificates in step with a server list. refresh() loads the last
 * persisted version from Preferences into a shared counter, then requests the update for that
 * version. The response handler parses the JSON, and only when the returned version is higher does
 * it pass each file's parsed certificates to AppKeyStoreManager.verifyChain and persist the new
 * version. One lazily created instance is shared through the synchronized getInstance.
 */
package com.eldaren.email.platform.security;

import android.text.TextUtils;

import com.eldaren.email.cloud.CloudConfigClient;
import com.eldaren.email.cloud.JadeCloudHttpRequest;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.log.LogUtils;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdPreInstallManager {
    private static IdPreInstallManager instance;
    /**
     * Version the request is built from; replaced by the server's version once an update is
     * accepted, and reloaded from Preferences on every refresh.
     */
    AtomicInteger version = new AtomicInteger(0);

    private IdPreInstallManager(){
    }

    public synchronized static IdPreInstallManager getInstance() {
        if(instance == null) {
            instance = new IdPreInstallManager();
        }
        return instance;
    }

    public void refresh() {
        // Reloading first means that a version set in memory but never persisted, because parsing
        // threw afterwards, is requested again on the next refresh.
        version.set(Preferences.getInstance().getPreInstallCertsVersion());
        fetchCertificates();
    }

    private void fetchCertificates() {
        JadeCloudHttpRequest request = new JadeCloudHttpRequest();
        request.setCharset("UTF-8");
        request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
        // The path carries the current version; a stored version of 4 gives a request ending in
        // /PreInstallCert/4.
        request.setUrl("https://certs.example/api/PreInstallCert/" + version.get());
        request.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
            @Override
            public boolean onResponse(final HttpURLConnection conn) {
                try {
                    String response = JadeCloudHttpRequest.readStreamAsString(conn.getInputStream(), "UTF-8");
                    // An empty body yields false and changes nothing.
                    if(TextUtils.isEmpty(response))
                        return false;
                    JSONObject result = new JSONObject(response);
                    int newVersion = result.getInt("version");
                    // Example: current 4 and response version 6 installs the listed files and
                    // stores 6; a response of 4 or lower returns false and leaves Preferences
                    // untouched.
                    if(newVersion > version.get()) {
                        version.set(newVersion);
                        JSONArray files = result.getJSONArray("updateFileList");
                        for(int index = 0; index < files.length(); index ++) {
                            JSONObject fileObj = (JSONObject) files.get(index);
                            String fileName = fileObj.getString("FileName");
                            JSONObject certs = fileObj.getJSONObject("Certs");
                            // Entries with an empty FileName are skipped, and a file whose parse
                            // gives null or no certificates is not passed on.
                            if(!TextUtils.isEmpty(fileName) && certs != null) {
                                List<X509Certificate> cas = CloudConfigClient.parseCertificates(certs);
                                if(cas != null && cas.size() > 0){
                                    AppKeyStoreManager.getInstance().verifyChain(cas, fileName);
                                }
                            }
                        }
                        // Persisted only after every entry has been processed, so an exception
                        // partway through the list leaves the stored version as it was.
                        Preferences.getInstance().setPreInstallCertsVersion(version.get());
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    LogUtils.logError(LogUtils.LogCategory.SMIME, e, "Install certificates from server failed. " + e.getMessage());
                    return false;
                }
			}

			@Override
            public void onProgress(long bytesRead, long totalBytes) {

            }

            @Override
            public void onError(HttpRequestException e) {

            }
        });
        request.execute();
    }
}

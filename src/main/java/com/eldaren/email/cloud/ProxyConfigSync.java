/*
 * Downloads a named proxy configuration from the cloud service and stores it encrypted in an
 * app-private file. The static entry point builds an instance that holds the config name and the
 * target file name, then runs a GET. The response handler writes the body through AESUtilities.
 * The return value is what the request reports once execute returns.
 */
package com.eldaren.email.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.eldaren.email.security.AESUtilities;
import com.eldaren.email.form.FormHttpRequest.HttpMethod;
import com.eldaren.email.form.FormHttpRequest.RequestListener;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.accountsetup.AppRuntime;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

public class ProxyConfigSync {
    private static final String PROXY_CONFIG_URL = "https://" + CloudRequest.CLOUD_HOST + "/api/ProxyConfig/";
    private String configName;
    private String fileName;

    /**
     * Each call creates its own instance, so configName and fileName stay fixed for that one
     * request.
     */
    public static boolean updateProxyConfig(String configName, String fileName) {
        ProxyConfigSync syncer = new ProxyConfigSync(configName, fileName);
        return syncer.fetchProxyConfig();
    }

    private ProxyConfigSync(String configName, String fileName) {
        this.configName = configName;
        this.fileName = fileName;
    }

    /**
     * Empty or null content leaves the existing file as it is and returns false. Otherwise the old
     * file is deleted first and then written again. If writing throws an IOException, the method
     * returns false after finally closes the stream, and by then the earlier file is already gone.
     */
    private synchronized boolean saveConfigFile(String content) {
        boolean ret = false;
        if (!TextUtils.isEmpty(content)) {
            FileOutputStream fos = null;
            Context context = AppRuntime.getContext();
            try {
                context.deleteFile(this.fileName);
                fos = context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
                // What lands on disk is the output of AESUtilities encrypt, not the plain response
                // text.
                IOUtils.write(AESUtilities.getInstance().encrypt(content), fos);
            } catch (IOException e) {
                return ret;
            } finally {
                IOUtils.closeQuietly(fos);
            }
            ret = true;
        }
        return ret;
    }

    private boolean fetchProxyConfig() {
        CloudRequest request = new CloudRequest();
        // The URL is the base, then the config name, then a fixed number. For a config named
        // "default" it ends in "/api/ProxyConfig/default/1601060602".
        String url = PROXY_CONFIG_URL + this.configName + "/" + "1601060602";
        request.setUrl(url);
        request.setMethod(HttpMethod.GET);
        request.setRequestListener(new RequestListener() {
            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public boolean handleResponse(HttpURLConnection responseConnection) {
                InputStream responseStream = null;
                try {
                    responseStream = responseConnection.getInputStream();
                    String responseStr = IOUtils.toString(responseStream, "UTF-8");
                    // Success depends on the save: an empty body or a failed write makes
                    // handleResponse return false.
                    return saveConfigFile(responseStr);
                } catch (IOException e) {
                    return false;
                } finally {
                    IOUtils.closeQuietly(responseStream);
                }
            }

            @Override
            public void onError(HttpResponseException he) {
            }
        });

        if (Logger2.DEBUG) {
            Logger2.debug(Logger2.LogCategory.CLOUD, "syncAndSaveProxyConfig - url: %s", request.getUrl());
        }
        request.execute();
        return request.isSuccess();
    }
}

/*
 * Fetches a proxy configuration for a given key from the cloud service and stores it AES-encrypted
 * in an app-private file. The static entry point creates a one-shot controller that holds the key
 * and file name, then sends a GET request. The response handler reads the body as UTF-8 text and
 * passes it to saveConfig. The caller gets whatever the request reports through isSucceeded once
 * execute returns.
 */
package com.eldaren.email.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.security.AESUtilities;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

public class ProxyConfigSyncController {
    public static boolean syncProxyConfig(String key, String file) {
        ProxyConfigSyncController controller = new ProxyConfigSyncController(key, file);
        return controller.syncAndSaveProxyConfig();
    }

    private String configKey;
    private String configFileName;
    private ProxyConfigSyncController(String k, String fileName){
        configKey = k;
        configFileName = fileName;
    }
    /**
     * Null or empty text returns false and leaves the existing file untouched. Otherwise the text
     * is encrypted and written to a fresh private file. An IOException leaves the result false,
     * and the stream is closed in every case. The lock is this controller instance, and the only
     * constructor is private and used once per sync, so separate syncs do not wait on each other.
     */
    final synchronized boolean saveConfig(String configText) {
        if(TextUtils.isEmpty(configText)){
            return false;
        } else {
            boolean result = false;
            Context context = UIEnvironmentUtils.getContext();
            FileOutputStream fos = null;
            try{
                // Because the old file is deleted first, a write that fails afterwards leaves no
                // earlier config under this name.
                context.deleteFile(configFileName);
                fos = context.openFileOutput(configFileName, Context.MODE_PRIVATE);
                IOUtils.write(AESUtilities.getInstance().encrypt(configText), fos);
                result = true;
            } catch (IOException ex){
            } finally {
                IOUtils.closeQuietly(fos);
            }
            return result;
        }
    }

    private boolean syncAndSaveProxyConfig(){
        JadeCloudHttpRequest request = new JadeCloudHttpRequest();
        // The key is placed into the path exactly as given, followed by a fixed trailing segment.
        request.setUrl("https://cloud.mailsync.example/api/ProxyConfig/" + configKey + "/1601051100");
        request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);

        request.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
            @Override
            public void onProgress(long total, long current) {

            }

            @Override
            public boolean onResponse(HttpURLConnection urlConnection) {
                InputStream inputStream = null;

                String responseString = null;
                boolean result = false;
                try {
                    inputStream = urlConnection.getInputStream();
                    responseString = IOUtils.toString(inputStream, "UTF-8");
                    result = saveConfig(responseString);
                } catch (IOException e) {
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }

                return result;
            }

            @Override
            public void onError(HttpRequestException error) {

            }
        });

        if(LogUtils.DEBUG){
            LogUtils.verbose(LogUtils.LogCategory.CLOUD, "syncAndSaveProxyConfig - url: %s", request.getUrl());
        }

        request.execute();

        return request.isSucceeded();
    }

}

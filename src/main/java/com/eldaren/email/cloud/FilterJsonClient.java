/*
 * Downloads the filter JSON for a given version from the cloud host and hands the result to a
 * Callback. A request error or a null body calls onEmpty, and a body that was read calls onLoaded
 * with the text.
 */
package com.eldaren.email.cloud;

import com.eldaren.email.form.FormHttpRequest;
import com.eldaren.email.form.HttpResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class FilterJsonClient {

    static final private String filterJsonUrl = "https://" + CloudRequest.CLOUD_HOST + "/api/FilterJson/";

    /**
     * An IOException while reading the body calls neither method.
     */
    public interface Callback{
        void onEmpty();
        void onLoaded(String json);
    }

    public static void downloadFilter(int filterVersion, final Callback callback){
        CloudRequest request = new CloudRequest();
        // filterJsonUrl already ends in a slash, so version 3 gives
        // ".../api/FilterJson/3/1601060602".
        final String url = filterJsonUrl+filterVersion + "/1601060602";
        request.setUrl(url);
        request.setMethod(FormHttpRequest.HttpMethod.GET);
        request.setRequestListener(new FormHttpRequest.RequestListener() {
            @Override
            public void onProgress(long l, long l1) {

            }

            @Override
            public void onError(HttpResponseException e) {
                callback.onEmpty();
            }

            @Override
            public boolean handleResponse(HttpURLConnection httpURLConnection) {
                boolean success = false;
                InputStream input = null;
                try {
                    input = httpURLConnection.getInputStream();
                    String content = org.apache.commons.io.IOUtils.toString(input, "UTF-8");
                    CloudRequest.loadSslSocketFactory(url, content);
                    if (content == null) {
                        callback.onEmpty();
                    } else {
                        callback.onLoaded(content);
                        success = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the stream on every path, including when getInputStream threw and
                    // input is still null.
                    org.apache.commons.io.IOUtils.closeQuietly(input);
                }
                return success;
            }
        });
        CloudRequest.logRequest(url, null);
        request.execute();
    }
}

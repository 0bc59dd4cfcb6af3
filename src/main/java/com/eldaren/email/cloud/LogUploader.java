/*
 * Uploads an app log file as a multipart POST and reports whether the server accepted it. The
 * request carries the device app id and hashed device name as form fields and the file as the
 * "UploadLog" part. The listener decides what counts as success. HTTP errors are logged together
 * with the error body the server sent.
 */
package com.eldaren.email.cloud;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.form.FormHttpRequest.HttpMethod;
import com.eldaren.email.form.FormHttpRequest.RequestListener;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.FormFile;

import java.io.File;
import java.net.HttpURLConnection;

public class LogUploader {
    private static final String UPLOAD_LOG_URL = "https://" + CloudRequest.CLOUD_HOST + "/api/UploadLog";
    
    /**
     * Returns false without sending anything when the file is null or does not exist. Any
     * exception thrown while building or running the request is logged, and the method returns
     * false.
     */
    public static boolean uploadAppLog(File file) {
        boolean ret = false;
        if(file != null && file.exists()) {
            try {
                CloudRequest request = new CloudRequest();
                request.setUrl(UPLOAD_LOG_URL);
                request.setMethod(HttpMethod.POST);
                
                int appId = AppSettings.getInstance().getDeviceAppId();
                request.addFormField("DeviceApp", appId);
                request.addFormField("Imei", DeviceUtils.getHashedDeviceName());
                request.getFileParts().put("UploadLog", FormFile.fromFile(file));
                request.setRequestListener(new RequestListener() {
                    @Override
                    public void onProgress(long total, long current) {
                    }

                    @Override
                    public boolean handleResponse(HttpURLConnection responseConnection) {
                        try {
                            String responseStr = CloudRequest.readStream(responseConnection.getInputStream(), "UTF-8");
                            CloudRequest.loadSslSocketFactory(UPLOAD_LOG_URL, responseStr);
                            // The body must be the JSON string "ok" with its quotes, in any letter
                            // case. A bare ok, or "ok" with whitespace around it, makes
                            // handleResponse return false.
                            return "\"ok\"".equalsIgnoreCase(responseStr);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public void onError(HttpResponseException he) {
                        // Reads the body of the failed response so the server's own message
                        // appears in the error log.
                        String errorMsg = CloudRequest.readStream(he.errorStream, "UTF-8");
                        Logger2.error(Logger2.LogCategory.LOG, "on HttpError, error msg is %s", errorMsg);
                    }
                });
                if (Logger2.DEBUG) {
                    Logger2.debug(Logger2.LogCategory.CLOUD, "uploadAppLogSync - url: %s", request.getUrl());
                }
                request.execute();
                ret = request.isSuccess();
            } catch (Exception e) {
                Logger2.error(Logger2.LogCategory.LOG, "upload error %s", e);
            }
        }
        return ret;
    }
}

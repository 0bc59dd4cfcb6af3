/*
 * Uploads an app log file to the cloud service along with the device app id, and reports whether
 * the server accepted it. A null or missing file returns false before any request is made. Any
 * exception thrown while the request is built or run is logged and turned into false. Otherwise
 * the result is the request's isSucceeded after execute.
 */
package com.eldaren.email.cloud;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.model.JadeFileInfo;

import java.io.File;
import java.net.HttpURLConnection;

public class UploadAppLogController {
    public static boolean uploadLog(File file) {
        if(file == null || !file.exists()) return false;
        try{
            JadeCloudHttpRequest request = new JadeCloudHttpRequest();
            request.setUrl("https://cloud.mailsync.example/api/UploadLog");
            request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);

            request.addParam("DeviceApp", Preferences.getInstance().getDeviceAppId());

            // The file goes in the file parameters under UploadLog, and DeviceApp is sent as a
            // plain parameter.
            request.getFileParams().put("UploadLog", JadeFileInfo.fromFile(file));

            request.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
                @Override
                public void onProgress(long total, long current) {
                }

                @Override
                public boolean onResponse(HttpURLConnection urlConnection) {
                    boolean result = false;
                    try {
                        String responseString = JadeCloudHttpRequest.readStreamAsString(urlConnection.getInputStream(), "UTF-8");
                        JadeCloudHttpRequest.getSslSocketFactory("https://cloud.mailsync.example/api/UploadLog", responseString);
                        // The body must be ok wrapped in double quotes, ignoring case. So a quoted
                        // "OK" passes, but a bare ok without quotes does not. A null body throws
                        // here, and the broad catch leaves result false.
                        if(responseString.equalsIgnoreCase("\"ok\"")){
                            result = true;
                        }
                    } catch (Exception e) {
                    }
                    return result;
                }

                @Override
                public void onError(HttpRequestException error) {
                    // The error body is read as UTF-8 and logged under the LOG category; nothing
                    // else is done on an HTTP error.
                    String errorMessage = JadeCloudHttpRequest.readStreamAsString(error.errorStream, "UTF-8");
                    LogUtils.e(LogUtils.LogCategory.LOG,  "on HttpError, error msg is %s", errorMessage);
                }
            });

            request.execute();

            return request.isSucceeded();
        }catch (Exception e){
            LogUtils.e(LogUtils.LogCategory.LOG, "upload error %s", e);
        }
        return false;
    }
}

package com.eldaren.email.ui.preview;

import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.cloud.JadeCloudHttpRequest;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest.HttpResponseHandler;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;

/**
 * Same parsing as the request task's handler. It returns true only when the body parsed fully; any
 * exception yields false.
 */
class FilePreviewUploadTask$1 implements JadeHttpRequest.HttpResponseHandler {
    final FilePreviewUploadTask task;

    FilePreviewUploadTask$1(FilePreviewUploadTask task) {
        this.task = task;
    }

    @Override
    public boolean onResponse(HttpURLConnection urlConnection) {
        if(LogUtils.DEBUG) {
            SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
            LogUtils.b(LogUtils.LogCategory.FILEPREVIEW, "Response: %s", new Object[]{format.format(Long.valueOf(System.currentTimeMillis()))});
        }

        try {
            String response = JadeCloudHttpRequest.readStreamAsString(urlConnection.getInputStream(), "UTF-8");
            PreviewRequestResult result = new PreviewRequestResult();
            if(result.loadFromJson(response)) {
                // Written only after a full parse. Otherwise the task keeps -1, 0 and empty.
                this.task.replyCode = result.getResult();
                this.task.picCount = result.getPicCount();
                this.task.picExtension = result.getPicExtension();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onProgress(long current, long total) {
    }

    @Override
    public void onError(HttpRequestException e) {
        // Only logs the error body; nothing is stored on the task here.
        String response = JadeCloudHttpRequest.readStreamAsString(e.errorStream, "UTF-8");
        LogUtils.d(LogUtils.LogCategory.FILEPREVIEW, "on HttpError, errormsg is %s", new Object[]{response});
    }
}

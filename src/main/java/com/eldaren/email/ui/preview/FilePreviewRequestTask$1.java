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
 * Parses the response body into the owning task's fields. It returns true only when the body
 * parsed; read or parse exceptions yield false instead of propagating.
 */
class FilePreviewRequestTask$1 implements JadeHttpRequest.HttpResponseHandler {
    final FilePreviewRequestTask task;

    FilePreviewRequestTask$1(FilePreviewRequestTask task) {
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
                // Task fields are written only after a full parse, so a bad body leaves the task
                // defaults untouched.
                this.task.replyCode = result.getResult();
                this.task.picExtension = result.getPicExtension();
                this.task.picCount = result.getPicCount();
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
    }
}

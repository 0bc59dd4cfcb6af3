/*
 * Uploads a file to the preview service from a background task and reports the outcome on the UI
 * thread to a FilePreviewUploadDelegate. The constructor fixes the Imei value once. doInBackground
 * rejects files over the size limit, then POSTs a request carrying that value and the file. A
 * PreviewResultHandler bound to this task parses a successful reply into the task's package
 * fields, and logs the error body when the request reports an HTTP error. onPostExecuteUi then
 * calls onSuccess with the parsed values or an argument-less onFailure. onCancelUi forwards
 * cancellation, and both UI callbacks are skipped once the activity is gone.
 */
package com.eldaren.email.ui.preview;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.cloud.JadeCloudHttpRequest;
import com.eldaren.email.http.JadeHttpRequest.PERMITTED_USER_METHODS;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;
import com.eldaren.email.utils.model.JadeFileInfo;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest.HttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.UUID;
import java.net.HttpURLConnection;

/**
 * Sends the file as the file parameter "uploadDoc", together with an Imei parameter.
 * PreviewResultHandler fills replyCode, picCount and picExtension from the reply.
 */
public class FilePreviewUploadTask extends JUIAsyncTask<Void, Object, Boolean> {
    private JadeFileInfo fileInfo;
    private FilePreviewUploadDelegate delegate;
    private String imei;
    private final String baseUrl = "https://preview.cloud.example";
    /**
     * Written only by PreviewResultHandler. Unless a reply body parses, onSuccess receives these
     * initial values -1, 0 and the empty string.
     */
    int replyCode = -1;
    int picCount = 0;
    String picExtension = "";

    public FilePreviewUploadTask(JadeFileInfo fileInfo, FilePreviewUploadDelegate delegate) {
        super(Job.Priority.UI);
        this.fileInfo = fileInfo;

        try {
            this.imei = Configurations.getInstance().getCachePath();
        } catch (Exception e) {
            // If reading the configuration throws, a fresh random UUID string is used, so every
            // task built this way sends a different value.
            this.imei = UUID.randomUUID().toString();
        }

        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean succeeded;
        // Files above 50 MB are not uploaded for preview
        if(this.fileInfo.getSize() > 52428800L) {
            // 50 × 1024 × 1024 = 52428800 bytes, with a strictly-greater test, so a file of
            // exactly that size is still uploaded; a larger one fails with nothing sent.
            succeeded = false;
        } else {
            if(LogUtils.DEBUG) {
                SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
                LogUtils.b(LogUtils.LogCategory.FILEPREVIEW, "Request: %s", new Object[]{format.format(Long.valueOf(System.currentTimeMillis()))});
            }

            try {
                JadeCloudHttpRequest request = new JadeCloudHttpRequest();
                request.setUrl("https://preview.cloud.example/api/RequestPreview/" + this.fileInfo.getHash());
                request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
                request.addParam("Imei", this.imei);
                // The file info object itself is put in the request's file-parameter map; reading
                // and sending its content is left to JadeCloudHttpRequest.
                request.getFileParams().put("uploadDoc", this.fileInfo);
                request.setResponseHandler(new PreviewResultHandler(this));
                request.execute();
                // Unlike FilePreviewRequestTask, the request's exception is not kept, so the
                // delegate learns only that the upload failed.
                succeeded = request.isSucceeded();
            } catch (Exception e) {
                // Exceptions from building or executing the request are logged and printed, then
                // reported as a plain failure.
                LogUtils.e(LogUtils.LogCategory.FILEPREVIEW, "update error %s", new Object[]{e});
                e.printStackTrace();
                succeeded = false;
            }
        }

        return succeeded;
    }

    @Override
    protected void onCancelUi() {
        if (this.isActivityAlive()) {
            this.delegate.onCancelled();
        }
    }

    @Override
    protected void onPostExecuteUi(Boolean result) {
        if(this.isActivityAlive()) {
            if(result.booleanValue()) {
                if(LogUtils.DEBUG) {
                    SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
                    LogUtils.b(LogUtils.LogCategory.FILEPREVIEW, ">>> Success : reply-%s, count-%s, ext-%s : %s", new Object[]{Integer.valueOf(this.replyCode), Integer.valueOf(this.picCount), this.picExtension, format.format(Long.valueOf(System.currentTimeMillis()))});
                }

                this.delegate.onSuccess(this.replyCode, this.picCount, this.picExtension);
            } else {
                if(LogUtils.DEBUG) {
                    SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
                    LogUtils.b(LogUtils.LogCategory.FILEPREVIEW, ">>> Fail : %s", new Object[]{format.format(Long.valueOf(System.currentTimeMillis()))});
                }

                // The delegate's failure callback takes no argument, so the cause of a failure is
                // visible only in the logs.
                this.delegate.onFailure();
            }
        }
    }

    static class PreviewResultHandler implements JadeHttpRequest.HttpResponseHandler {
        final FilePreviewUploadTask task;

        PreviewResultHandler(FilePreviewUploadTask task) {
            this.task = task;
        }

        @Override
        public boolean onResponse(HttpURLConnection urlConnection) {
            if(LogUtils.DEBUG) {
                SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
                LogUtils.b(LogUtils.LogCategory.FILEPREVIEW, "Response: %s", new Object[]{format.format(Long.valueOf(System.currentTimeMillis()))});
            }

            try {
                // Same parsing as the lookup task. Any exception or an unparsable body returns
                // false and leaves the task's fields unchanged.
                String response = JadeCloudHttpRequest.readStreamAsString(urlConnection.getInputStream(), "UTF-8");
                PreviewRequestResult result = new PreviewRequestResult();
                if(result.loadFromJson(response)) {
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
            // Reads the HTTP error body as UTF-8 only to log it at debug level; the outcome is
            // still decided by the request's success flag.
            String response = JadeCloudHttpRequest.readStreamAsString(e.errorStream, "UTF-8");
            LogUtils.d(LogUtils.LogCategory.FILEPREVIEW, "on HttpError, errormsg is %s", new Object[]{response});
        }
    }

    /**
     * Its methods are called only from onPostExecuteUi and onCancelUi, and only while the activity
     * is alive.
     */
    public interface FilePreviewUploadDelegate {
        void onSuccess(int replyCode, int picCount, String picExtension);

        void onFailure();

        void onCancelled();
    }
}

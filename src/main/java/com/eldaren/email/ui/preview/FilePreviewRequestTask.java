/*
 * Looks up, on a background thread, whether the preview service already has a preview for a file,
 * and reports the answer on the UI thread to a FilePreviewRequestDelegate. doInBackground skips
 * files over the size limit. Otherwise it builds a GET request whose path ends with the file's
 * hash, gives it a PreviewResultHandler bound to this task, executes it, and keeps the request's
 * success flag and exception. The handler parses the reply body and copies the parsed values into
 * this task's package fields. onPostExecuteUi later reads those fields, and both UI callbacks do
 * nothing once the activity is gone.
 */
package com.eldaren.email.ui.preview;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.cloud.JadeCloudHttpRequest;
import com.eldaren.email.http.JadeHttpRequest.PERMITTED_USER_METHODS;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;
import com.eldaren.email.utils.model.JadeFileInfo;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest.HttpResponseHandler;

import java.text.SimpleDateFormat;
import java.net.HttpURLConnection;

/**
 * Asks the preview service, by file hash, whether a preview exists. The response handler fills
 * replyCode, picCount and picExtension before onPostExecuteUi reports them to the delegate.
 */
public class FilePreviewRequestTask extends JUIAsyncTask<Void, Object, Boolean> {
    private JadeFileInfo fileInfo;
    private FilePreviewRequestDelegate delegate;
    /**
     * Handed to onFailure. It is either the exception the request recorded or one thrown while
     * building or executing the request.
     */
    private Exception exception;
    /**
     * Written only by PreviewResultHandler. They stay -1, 0 and empty unless a response body
     * was fully parsed.
     */
    int replyCode = -1;
    int picCount = 0;
    String picExtension = "";

    public FilePreviewRequestTask(JadeFileInfo fileInfo, FilePreviewRequestDelegate delegate) {
        super(Job.Priority.UI);
        this.fileInfo = fileInfo;
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean succeeded;
        // Files above 100 MB are not requested for preview
        if(this.fileInfo.getSize() > 104857600L) {
            // The limit is 100 × 1024 × 1024 = 104857600 bytes, and the test is strictly greater,
            // so a file of exactly that size is still looked up; a larger one fails without any
            // network call.
            succeeded = false;
        } else {
            if(LogUtils.DEBUG) {
                // Debug builds only: logs the request time as yyMMdd_HHmmss in the UI locale,
                // building a new formatter each time.
                SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
                LogUtils.b(LogUtils.LogCategory.FILEPREVIEW, "Request: %s", new Object[]{format.format(Long.valueOf(System.currentTimeMillis()))});
            }

            try {
                JadeCloudHttpRequest httpRequest = new JadeCloudHttpRequest();
                // The service is told about the file only by its hash in the path; no file content
                // is sent by this task.
                httpRequest.setUrl("https://preview.cloud.example/api/RequestPreview/" + this.fileInfo.getHash());
                httpRequest.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
                // The handler keeps a reference to this task so it can write replyCode, picCount
                // and picExtension back into it.
                httpRequest.setResponseHandler(new PreviewResultHandler(this));
                httpRequest.execute();
                // Read even when the request succeeded, so it may be null on either outcome.
                this.exception = httpRequest.getException();
                succeeded = httpRequest.isSucceeded();
            } catch (Exception e) {
                // Any exception thrown while building or running the request becomes a failure
                // that carries that exception.
                this.exception = e;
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
            // doInBackground returns a boxed primitive on every path, so result is never null
            // here.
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

                this.delegate.onFailure(this.exception);
            }
        }
    }

    /**
     * Static nested class, so the task it fills is held explicitly in the task field rather than
     * as an outer instance.
     */
    static class PreviewResultHandler implements JadeHttpRequest.HttpResponseHandler {
        final FilePreviewRequestTask task;

        PreviewResultHandler(FilePreviewRequestTask task) {
            this.task = task;
        }

        @Override
        public boolean onResponse(HttpURLConnection urlConnection) {
            if(LogUtils.DEBUG) {
                SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
                LogUtils.b(LogUtils.LogCategory.FILEPREVIEW, "Response: %s", new Object[]{format.format(Long.valueOf(System.currentTimeMillis()))});
            }

            try {
                // Reads the whole body as UTF-8 text. Any exception, from I/O or parsing, is
                // caught below and turns into a false return instead of propagating.
                String response = JadeCloudHttpRequest.readStreamAsString(urlConnection.getInputStream(), "UTF-8");
                PreviewRequestResult result = new PreviewRequestResult();
                // When loadFromJson returns false, none of the task's fields are changed.
                if(result.loadFromJson(response)) {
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

        /**
         * Progress is ignored, and onError below is a no-op, so an HTTP error body is neither read
         * nor logged by this handler.
         */
        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public void onError(HttpRequestException e) {
        }
    }

    /**
     * Called from onPostExecuteUi or onCancelUi. The exception may be null, for example when the file is
     * over the size limit.
     */
    public interface FilePreviewRequestDelegate {
        /**
         * picCount is 0 when the reply omits it, and picExtension comes back lower-cased because
         * PreviewRequestResult lower-cases the whole reply text before parsing.
         */
        void onSuccess(int replyCode, int picCount, String picExtension);

        void onFailure(Exception exception);

        void onCancelled();
    }
}

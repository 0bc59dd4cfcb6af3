/*
 * Downloads one preview page image in the background and reports the result to a delegate on the
 * UI thread. doInBackground builds a GET request whose path carries the request id and the page
 * index. Its response handler streams the body into the target file through an AtomicFile, so the
 * target is replaced only after a complete write. The task result is the request's success flag,
 * and any exception counts as failure. onPostExecuteUi hands the delegate either the file or a
 * failure, and onCancelUi reports cancellation, both only while the activity is alive.
 */
package com.eldaren.email.ui.preview;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.http.JadeHttpRequest;
import android.support.v4.util.AtomicFile;

import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.cloud.JadeCloudHttpRequest;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest.HttpResponseHandler;
import com.eldaren.email.http.JadeHttpRequest.PERMITTED_USER_METHODS;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;

public class FilePreviewGetPicTask extends JUIAsyncTask<Void, Void, Boolean> {
    private final String PREVIEW_BASE_URL = "https://cloud.example";
    /**
     * Size in bytes of the copy buffer used to stream the response body.
     */
    private final int bufferSize = 1024;
    File targetFile = null;
    private int pageIndex = -1;
    private String requestId;
    private FilePreviewGetPicDelegate delegate;

    public FilePreviewGetPicTask(String requestId, int index, File targetFile,
            FilePreviewGetPicDelegate delegate) {
        super(Job.Priority.UI);
        this.requestId = requestId;
        pageIndex = index;
        this.targetFile = targetFile;
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (LogUtils.DEBUG) {
            // Debug builds only: logs the page index and the start time of the fetch.
            SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
            LogUtils.debug(LogUtils.LogCategory.FILEPREVIEW, "Get pic : index-%d : %s", pageIndex,
                    format.format(System.currentTimeMillis()));
        }
        boolean result;
        try {
            final JadeCloudHttpRequest request = new JadeCloudHttpRequest();
            // The path is /api/RequestPreview/{requestId}/{pageIndex}; for request id abc and page
            // 3 it ends in /api/RequestPreview/abc/3.
            request.setUrl(PREVIEW_BASE_URL + "/api/RequestPreview/" + requestId + "/" + pageIndex);
            request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
            request.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
                @Override
                public void onError(HttpRequestException e) {

                }

                @Override
                public boolean onResponse(HttpURLConnection response) {
                    int readSize = 0;
                    byte[] buffer = new byte[bufferSize];
                    InputStream is = null;
                    boolean result;
                    result = false;
                    try {
                        is = response.getInputStream();
                        if (!targetFile.exists()) {
                            targetFile.createNewFile();
                        }
                        AtomicFile atomicFile = new AtomicFile(targetFile);
                        // startWrite writes to a separate file, so a failed download leaves the
                        // earlier contents of targetFile in place.
                        FileOutputStream fos = atomicFile.startWrite();
                        try {
                            // read returns -1 at end of stream; each chunk is written using the
                            // count actually read, not the full buffer length.
                            while ((readSize = is.read(buffer)) > -1) {
                                fos.write(buffer, 0, readSize);
                            }
                        } catch (Throwable throwable) {
                            // failWrite throws away the partial data; the rethrown IOException
                            // then reaches the outer catch, which makes the handler return false.
                            atomicFile.failWrite(fos);
                            throw throwable;
                        }
                        result = true;
                        // finishWrite commits the completed data in place of targetFile.
                        atomicFile.finishWrite(fos);
                    } catch (IOException e) {
                        result = false;
                    } finally {
                        // The input stream is closed on every path, including after a failed
                        // write.
                        IOUtils.closeQuietly(is);
                    }
                    return result;
                }

                @Override
                public void onProgress(long progress, long total) {

                }
            });

            request.execute();
            // Success is read from the request after execute returns, not from the handler's
            // return value.
            result = request.isSucceeded();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    @Override
    protected void onCancelUi() {
        // The delegate is not called once the activity is gone.
        if (isActivityAlive()) {
            delegate.onPageCancelled(pageIndex);
        }
    }

    @Override
    protected void onPostExecuteUi(Boolean downloadResult) {
        if (isActivityAlive()) {
            if (downloadResult) {
                if (LogUtils.DEBUG) {
                    SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
                    LogUtils.debug(LogUtils.LogCategory.FILEPREVIEW, ">>> success : index-%d, file-%s : %s", pageIndex,
                            targetFile.getAbsolutePath(), format.format(System.currentTimeMillis()));
                }
                // On success the delegate receives the written file together with its page index.
                delegate.onPageDownloaded(targetFile, pageIndex);
            } else {
                if (LogUtils.DEBUG) {
                    SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
                    LogUtils.debug(LogUtils.LogCategory.FILEPREVIEW, ">>> fail : index-%d : %s", pageIndex,
                            format.format(System.currentTimeMillis()));
                }
                delegate.onPageFailed(pageIndex);
            }
        }
    }

    public interface FilePreviewGetPicDelegate {
        void onPageFailed(int index);

        void onPageDownloaded(File targetFile, int index);

        void onPageCancelled(int index);
    }
}

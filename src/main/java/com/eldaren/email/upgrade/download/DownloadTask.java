/*
 * Downloads one file over HTTP on an AsyncTask worker thread, resuming into a partial file that a
 * stored DownloadRecord links to the same URL and download type. The constructor chooses the
 * partial file, onPreExecute computes the starting percentage, and download() first asks for the
 * content length, then reopens the connection with a RANGE header and appends the rest through
 * ProgressFile, whose writes feed onProgressUpdate. On success the partial file is renamed to a
 * free name based on the requested name. The integer result goes to the listener as complete (0)
 * or failed (any other code). The volatile aborted flag lets the cancel path stop the copy loop on
 * the worker thread.
 */
package com.eldaren.email.upgrade.download;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.StatFs;
import android.text.TextUtils;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.worker.WakeLockManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Set;

@SuppressWarnings("deprecation")
class DownloadTask extends AsyncTask<Void, Integer, Integer> {
    private String        url                 = "";
    /**
     * Final target path (directory plus requested name). The partial file is renamed to this path,
     * or to a numbered variant, only when the download completes.
     */
    private String        filePath            = "";
    /**
     * Partial ".download" file that bytes are appended to. It is replaced by the renamed target
     * once the transfer succeeds.
     */
    private File          file                = null;
    private DownloadListener    listener            = null;
    /**
     * Length of the partial file when the current transfer started. Progress adds the bytes
     * written in this run to this value.
     */
    private long          startOffset         = 0;
    private long          totalSize           = 0;
    /**
     * Percentage from 0 to 100, computed on the UI thread in onPreExecute and onProgressUpdate.
     */
    private int           progress            = 0;
    private int           downloadType;
    private HttpURLConnection connection          = null;
    /**
     * Written from the UI thread by cancellation and read by the copy loop on the worker thread,
     * hence volatile.
     */
    private volatile boolean aborted          = false;
    private boolean       cancelled           = false;

    /**
     * Creates the download directory if needed and resolves the partial file, so file is never
     * null after construction.
     */
    DownloadTask(String url, String path, int downloadType, String name,
                 DownloadListener listener) throws IOException {
        this.url = url;
        this.listener = listener;

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.downloadType = downloadType;
        this.filePath = new File(dir, name)
                .getAbsolutePath();
        this.file = resolveFile(path, url, downloadType, name);
    }

    /**
     * Reuses the recorded file name only when the stored URL and version code both match and the
     * stored status is not 3. Otherwise it creates a new name from the requested name, the current
     * millisecond time and ".download". A new file is created empty, so its length reads as 0 and
     * the download starts from the beginning.
     */
    private File resolveFile(String filePath, String url, int downloadType,
                             String name) throws IOException {
        DownloadRecord dbValue = DownloadRecord.load();
        File file;
        if (dbValue.getDownloadUrl().equals(url)
                && dbValue.getVersionCode() == downloadType && dbValue.getStatus() != 3) {
            file = new File(filePath, dbValue.getFileName());
        } else {
            file = new File(filePath, name + System.currentTimeMillis()
                    + ".download");
        }

        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    String getUrl() {
        return url;
    }

    long getProgress() {
        return progress;
    }

    long getTotalSize() {
        return totalSize;
    }

    String getFileName() {
        return file.getName();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return download();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // After cancellation the listener gets only onCancel, not a result. cancelDownload does
        // not call AsyncTask.cancel, so this method still runs.
        if (!cancelled) {
            if (this.listener != null) {
                if (result != 0)
                    listener.onFailed(this, result);
                else
                    listener.onComplete(this);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Example: 2,500,000 bytes on disk and a recorded size of 10,000,000 give a starting
        // progress of 25. The stored size is used only for the same URL, and a size that cannot be
        // parsed counts as 0, which leaves progress at 0.
        startOffset = file.length();
        DownloadRecord dbValue = DownloadRecord.load();
        if (TextUtils.equals(dbValue.getDownloadUrl(), url)) {
            try {
                totalSize = Long.parseLong(dbValue.getFileSize());
            } catch (Exception e) {
                totalSize = 0;
            }
        }
        if (totalSize > 0) {
            progress = (int) (startOffset * 100 / totalSize);
        }
        if (listener != null) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only single-value updates are handled; these come from ProgressFile.write and hold the
        // bytes written in this run. Example: startOffset 2,500,000 plus 5,000,000 written, over
        // 10,000,000, gives 75.
        if (values.length == 1) {
            progress = (int) ((startOffset + values[0]) * 100 / totalSize);
            if (listener != null && !cancelled) {
                listener.onProgress(this);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Setting aborted makes copyStream stop at its next loop check. download() then returns 2
        // and keeps the partial bytes for a later resume.
        cancelled = true;
        aborted = true;
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    private void configureConnection() throws ProtocolException {
        connection.setRequestProperty("Content-Type",
                "text/html; charset=UTF-8");
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        // Fails the connect after 30 seconds and any stalled read after 60 seconds, which ends in
        // the IOException path with result 2.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
    }

    private int download() {
        try {
            // Keeps the device awake during the transfer; the finally block releases the lock on
            // every return path.
            WakeLockManager.acquire();

            URL myURL = new URL(url);
            connection = (HttpURLConnection) myURL.openConnection();
            configureConnection();
            connection.connect();

            int response = connection.getResponseCode();
            // Follows up to five 301 or 302 redirects by hand, resolving Location against the
            // current URL. HttpURLConnection does not follow redirects that switch between http
            // and https on its own.
            int leftRedirect = 5;
            while ((response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM)
                    && leftRedirect > 0 && connection.getURL() != null
                    && connection.getHeaderField("Location") != null) {
                response = this.reconnect(new URL(connection.getURL(),
                        connection.getHeaderField("Location")), false);
                --leftRedirect;
            }

            if (response < 200 || response >= 300) {
                Logger2.e(LogCategory.UPDATE,
                        "Downloading response code error, response=" + response
                                + ", message=" + connection.getResponseMessage()
                                + ", connect=" + connection.getURL()
                                + ", leftRedirect=" + leftRedirect);
                return 4;
            }
            // getContentLength returns -1 when the length is unknown or does not fit in an int.
            // This is caught by the totalSize <= 0 branch.
            totalSize = connection.getContentLength();
            // Stores the size before any body is read, so a later run's onPreExecute can show
            // progress for the same URL.
            DownloadRecord.save(url, 1,
                    "" + totalSize, file.getName(), downloadType);

            // The partial file already holds every byte, so it is renamed straight away without
            // transferring anything.
            if (file.length() > 0 && totalSize > 0
                    && totalSize == file.length()) {
                File target = new File(getAvailableFilePath());
                if (file.renameTo(target)) {
                    DownloadRecord.save(url, 1,
                            "" + totalSize, target.getName(), downloadType);
                    file = target;
                    return 0;
                } else {
                    return 20;
                }
            } else if (totalSize <= 0 || totalSize <= file.length()) {
                Logger2.e(LogCategory.UPDATE,
                        "Download URL content length error, totalSize="
                                + totalSize + ", connect="
                                + connection.getURL() + ", leftRedirect="
                                + leftRedirect);
                logHeaders(connection);
                return 3;
            } else {
                // Resume from the bytes already written to the file
                startOffset = file.length();
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
                connection = (HttpURLConnection) myURL.openConnection();
                // Example: with 2,500,000 bytes on disk and a length of 10,000,000 this sends
                // "bytes=2500000-10000000".
                connection.setRequestProperty("RANGE", "bytes=" + startOffset
                        + "-" + totalSize);
                configureConnection();
                connection.connect();
                response = connection.getResponseCode();
                leftRedirect = 5;
                while ((response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM)
                        && leftRedirect > 0 && connection.getURL() != null
                        && connection.getHeaderField("Location") != null) {
                    response = this.reconnect(new URL(connection.getURL(),
                            connection.getHeaderField("Location")), true);
                    --leftRedirect;
                }

                if (response >= 200 && response < 300) {
                    // A server that ignores the range answers with the full body (usually 200).
                    // Appending that to existing bytes would corrupt the file, so it fails with 5.
                    // With an empty file any 2xx is accepted.
                    if (response != HttpURLConnection.HTTP_PARTIAL
                            && startOffset > 0) {
                        return 5;
                    }

                    // Only the missing bytes must fit. getAvailableSpace returns 0 when it cannot
                    // measure, so this check then fails with 1.
                    if (getAvailableSpace() < totalSize - file.length()) {
                        aborted = true;
                        return 1;
                    }

                    ProgressFile progressFile = new ProgressFile(file,
                            "rw");
                    publishProgress(0, (int) totalSize);

                    // copyStream seeks to the end of the file before writing, so new bytes follow
                    // the existing ones. Failures show up through aborted rather than the returned
                    // count.
                    copyStream(connection.getInputStream(), progressFile);

                    if (aborted) {
                        return 2;
                    }

                    File target = new File(getAvailableFilePath());
                    if (file.renameTo(target)) {
                        DownloadRecord
                                .save(url, 1,
                                        "" + totalSize, target.getName(),
                                        downloadType);
                        long targetLen = target.length();
                        // Only a diagnostic: a non-"application" content type or a file under 500
                        // KiB logs the headers, but the result is still 0.
                        if ((connection != null
                                && (connection.getContentType() == null || !connection
                                .getContentType().contains("application")))
                                || targetLen < 500 * 1024) {
                            Logger2.e(LogCategory.UPDATE,
                                "File may be invalid, connect="
                                        + connection.getURL()
                                        + ", actualSize=" + targetLen
                                        + ", leftRedirect=" + leftRedirect);
                            logHeaders(connection);
                        }
                        file = target;
                        return 0;
                    } else {
                        return 20;
                    }
                } else {
                    Logger2.e(
                            LogCategory.UPDATE,
                            "Downloading response code error, RANGE=true, response="
                                    + response + ", message="
                                    + connection.getResponseMessage()
                                    + ", connect=" + connection.getURL()
                                    + ", leftRedirect=" + leftRedirect);
                    return 4;
                }
            }
        } catch (IOException e) {
            Logger2.e(LogCategory.UPDATE,
                    "Download interrupt, origin url=" + url);
            Logger2.logException(
                    LogCategory.UPDATE,
                    e,
                    "Download interrupt, actual url="
                            + ((connection == null) ? "null"
                                    : connection.getURL()));
        } finally {
            WakeLockManager.release();

            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        return 2;
    }

    /**
     * Example: if "/d/app.apk" exists it tries "/d/app[1].apk", then "/d/app[2].apk", and so on.
     * Without a dot, the suffix goes at the end of the path.
     */
    private String getAvailableFilePath() {
        int index = 1;
        String availablePath = filePath;
        while (new File(availablePath).exists()) {
            int dot = filePath.lastIndexOf(".");
            if (dot > 0) {
                availablePath = filePath.substring(0, dot) + "[" + index + "]"
                        + filePath.substring(dot, filePath.length());
            } else {
                availablePath = filePath + "[" + index + "]";
            }
            ++index;
        }
        return availablePath;
    }

    /**
     * Closes the previous connection before opening the redirect target. When resuming, it repeats
     * the same RANGE header, because a new connection does not carry request properties over.
     */
    private int reconnect(URL url, boolean resume) throws IOException {
        try {
            connection.disconnect();
        } catch (Exception e) {
        }

        connection = (HttpURLConnection) url.openConnection();
        if (resume) {
            connection.setRequestProperty("RANGE", "bytes=" + startOffset
                    + "-" + totalSize);
        }
        configureConnection();
        connection.connect();
        return connection.getResponseCode();
    }

    /**
     * Callbacks run on the UI thread: onStart from onPreExecute, onProgress and onComplete or
     * onFailed from the AsyncTask callbacks, and onCancel from onCancelled.
     */
    interface DownloadListener {
        void onProgress(DownloadTask task);
        void onFailed(DownloadTask task, int status);
        void onComplete(DownloadTask task);
        void onStart(DownloadTask task);
        void onCancel(DownloadTask task);
    }

    @SuppressLint("NewApi")
    private static long getAvailableSpace() {
        long availableSpace = 0;
        File filesDir = AppRuntime.getExternalStorageDir();
        if (filesDir != null) {
            String filesPath = filesDir.toString();
            try {
                StatFs statFs = new StatFs(filesPath);
                if (AppRuntime.isJellyBeanMr2OrLater()) {
                    availableSpace = statFs.getAvailableBlocksLong()
                            * statFs.getBlockSizeLong();
                } else {
                    // The cast makes the multiplication use long, so large volumes do not overflow
                    // int.
                    availableSpace = statFs.getAvailableBlocks()
                            * (long)statFs.getBlockSize();
                }
            } catch (RuntimeException ex) {
            }
        }
        return availableSpace;
    }

    /**
     * Counts only the bytes written in this run, and reports the running total after every write
     * call (at most 8192 bytes each).
     */
    private class ProgressFile extends RandomAccessFile {
        private int writtenBytes = 0;

        public ProgressFile(File file, String mode)
                throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buf, int offset, int count)
                throws IOException {
            super.write(buf, offset, count);
            writtenBytes += count;
            publishProgress(writtenBytes);
        }
    }

    /**
     * Reads until end of stream or until aborted is set. A read or write error also sets aborted,
     * so download() treats it as an interruption. All three streams are closed in finally, and
     * each close failure is logged separately.
     */
    private int copyStream(InputStream content, RandomAccessFile output) {
        byte[] buf = new byte[8192];
        BufferedInputStream is = new BufferedInputStream(content, 8192);
        int transmittedSize = 0;
        try {
            output.seek(output.length());
            int nRead;

            while (!aborted
                    && (nRead = is.read(buf, 0, 8192)) != -1) {
                output.write(buf, 0, nRead);
                transmittedSize += nRead;
            }
        } catch (IOException e) {
            Logger2.e(LogCategory.UPDATE,
                    "Download interrupt on copying, exception=" + e);
            aborted = true;
        } finally {
            try {
                output.close();
            } catch (IOException e1) {
                Logger2.e(LogCategory.UPDATE,
                        "RandomAccessFile close error, exception=" + e1);
            }
            try {
                is.close();
            } catch (IOException e1) {
                Logger2.e(LogCategory.UPDATE,
                        "BufferedInputStream close error, exception=" + e1);
            }
            try {
                content.close();
            } catch (IOException e1) {
                Logger2.e(LogCategory.UPDATE,
                        "URLInputStream close error, exception=" + e1);
            }
        }
        return transmittedSize;
    }

    /**
     * Runs the cancel path directly: it sets both flags and notifies the listener without
     * cancelling the AsyncTask itself.
     */
    void cancelDownload() {
        onCancelled();
    }

    /**
     * Logs every response header at error level to help diagnose rejected or suspicious downloads.
     */
    private void logHeaders(HttpURLConnection connection) {
        if (connection != null) {
            Set<String> headerNames = connection.getHeaderFields().keySet();
            for (String name : headerNames) {
                String value = connection.getHeaderField(name);
                Logger2.e(LogCategory.UPDATE, name + ": " + value);
            }
        }
    }
}

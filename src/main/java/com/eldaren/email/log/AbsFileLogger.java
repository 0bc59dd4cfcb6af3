/*
 * Writes timestamped log lines to a text file in external app storage, starts a new file once the
 * current one grows past 1 MB, and packs a log file into a zip on request. log() formats a line
 * and writes it to the shared stream, then either hands off to shouldRotate, flushLog and
 * openNewFile or flushes on a timer; these methods share currentFile, stream and the two
 * timestamps. Subclasses name the files, decide which file currentLogFile() means, and get
 * beforeOpen() just before each new file is opened. Logging is off when external storage is not
 * mounted or has no files directory.
 */
package com.eldaren.email.log;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.eldaren.email.context.Device;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.ZipUtility;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public abstract class AbsFileLogger implements ILogger {
    /**
     * Both are one minute: at most one timed sync and one size check per minute of logging.
     */
    private static final long FLUSH_INTERVAL;
    private static final long ROTATE_CHECK_INTERVAL;
    /**
     * The file the stream writes to; package-private so subclasses in this package can swap it
     * during rotation.
     */
    File currentFile;
    FileOutputStream stream;
    private long lastFlushTime;
    private long lastRotateTime;
    private boolean enabled;
    private File baseDir;
    protected File logDir;

    static {
        FLUSH_INTERVAL = TimeUnit.MINUTES.toMillis(1);
        ROTATE_CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    }

    protected AbsFileLogger() {
        this.stream = null;
        this.lastFlushTime = 0;
        this.lastRotateTime = 0;
        this.enabled = true;

        // Overrides the default of true set above: the logger is enabled only with mounted
        // external storage and, below, a non-null files directory.
        this.enabled = UIEnvironmentUtils.isExternalStorageMounted();
        if (this.enabled) {
            // baseDir is only searched for existing log files; openNewFile always creates new
            // files in logDir.
            this.baseDir = UIEnvironmentUtils.getExternalCacheDirectory(null);
            this.logDir = UIEnvironmentUtils.getExternalFilesDirectory(null, null);
            if (logDir == null)
                this.enabled = false;
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Synchronized so lines from different threads never interleave and rotation cannot race a
     * write. afterLog runs inside the same lock, after the write, and only while enabled.
     */
    public synchronized void log(String tag, String msg, Logger2.LogCallback level, Runnable afterLog) {
        if (this.enabled) {
            long now = System.currentTimeMillis();
            DateFormat df = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
            // The finished line is the timestamp followed directly by text such as
            // "Tid(12)|D|Sync| message" and CRLF, with no separator before "Tid".
            StringBuffer sb = df.format(now, new StringBuffer(), new FieldPosition(0));
            sb.append("Tid(").append(Thread.currentThread().getId()).append(")|");
            sb.append(level.toString()).append('|').append(tag);
            String logLine = sb.append("| ").append(msg).append("\r\n").toString();

            // While stream is null, for example after flushLog closed it, the line is dropped but
            // afterLog still runs.
            if (null != this.stream) {
                try {
                    // getBytes() encodes with the platform default charset.
                    this.stream.write(logLine.getBytes());
                    // The line is written before the check, so it lands in the old file before the
                    // switch.
                    if (this.shouldRotate(now)) {
                        this.flushLog();
                        this.openNewFile();
                    } else if (level == Logger2.LogCallback.F || now - this.lastFlushTime > FLUSH_INTERVAL) {
                        this.stream.flush();
                        this.stream.getFD().sync();
                        this.lastFlushTime = now;
                    }
                } catch (IOException e) {
                    // A failed write is only reported to Android's log; the line is lost and
                    // logging carries on.
                    Log.wtf(LogUtils.LogCategory.LOG.name(),
                            "Fail to log: " + logLine);
                }
            }

            if (afterLog != null)
                afterLog.run();
        }
    }

    /**
     * Matches names by prefix in both the cache directory and logDir. If one listing is null,
     * ArrayUtils.addAll returns a copy of the other, and it returns null when both are null.
     * Relies on logDir being non-null, which the constructor ensures whenever the logger is
     * enabled.
     */
    File[] listLogFiles(final String filePrefix) {
        File[] cacheDirFiles = null;
        if (this.baseDir != null) {
            cacheDirFiles = this.baseDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return null != pathname && pathname.getName().startsWith(filePrefix);
                }
            });
        }

        File[] logDirFiles = this.logDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return null != pathname && pathname.getName().startsWith(filePrefix);
            }
        });
        return ArrayUtils.addAll(cacheDirFiles, logDirFiles);
    }

    // The file size is checked at most once per interval; rotate once it exceeds 1 MB.
    private boolean shouldRotate(long now) {
        if (now - this.lastRotateTime > ROTATE_CHECK_INTERVAL) {
            // The check time advances even when the file is still small, so the next size check
            // waits another full minute.
            this.lastRotateTime = now;
            if (null != this.currentFile
                    && this.currentFile.length() > 1048576L) {
                return true;
            }
        }

        return false;
    }

    protected void openNewFile() {
        // Checked so a disabled logger, whose logDir may be null, never creates a file.
        if (!this.isEnabled()) {
            return;
        }

        this.beforeOpen();

        try {
            long now = System.currentTimeMillis();
            DateFormat df = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
            // Two calls in the same second produce the same name, and append mode then keeps the
            // earlier content instead of truncating it.
            this.currentFile = new File(this.logDir, getFilePrefix() + df.format(now) + ".txt");
            // Both timers restart, so the new file is neither synced on a timer nor size-checked
            // for a minute.
            this.lastFlushTime = now;
            this.lastRotateTime = now;
            this.stream = new FileOutputStream(this.currentFile, true);
        } catch (Exception e) {
            Log.wtf(LogUtils.LogCategory.LOG.name(),
                    "Fail to create and write LogFile: " + e.getMessage());
        }
    }

    // Newest first.
    protected List<File> sortByModified(File[] files) {
        // Arrays.asList is backed by the array, so the caller's array is reordered in place as
        // well.
        List<File> sortList = Arrays.asList(files);
        Collections.sort(sortList, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return compareByModified(o1, o2);
            }

            public int compareByModified(File file1, File file2) {
                // The arguments are swapped to sort in descending order; Long.compare avoids the
                // overflow that subtracting two times could cause.
                return Long.compare(file2.lastModified(), file1.lastModified());
            }
        });
        return sortList;
    }

    /**
     * The stream is closed even if the flush fails.
     */
    protected void flushLog() {
        // Afterwards stream is null, so log() drops lines until openNewFile assigns a new stream.
        if (null != this.stream) {
            try {
                this.stream.flush();
                this.stream.getFD().sync();
            } catch (IOException e) {
                Log.wtf(LogUtils.LogCategory.LOG.name(),
                        "Fail to flush log to LogFile: " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(this.stream);
                this.stream = null;
            }
        }

    }

    /**
     * Lists a separator, the time, build, model, device name, OS level and app version, then
     * storage, database and memory figures, each on its own CRLF line.
     */
    protected StringBuilder buildHeader() {
        StringBuilder builder = new StringBuilder("\r\n\r\n=====================================");

        DateFormat df = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
        String dateStr = df.format(System.currentTimeMillis());
        builder.append("\r\nTime: ").append(dateStr);
        builder.append("\r\nBuild Info: ").append(UIEnvironmentUtils.getBuildInfo());
        builder.append("\r\nBuild Model: ").append(Build.BRAND).append(" ").append(Build.MODEL);
        try {
            builder.append("\r\nIMEI: ").append(Device.getShortDeviceName());
        } catch (IOException e) {
            // A failed device name lookup is printed, and the header continues with that label
            // left empty.
            e.printStackTrace();
        }
        builder.append("\r\nOS Version: ").append(android.os.Build.VERSION.SDK_INT);
        builder.append("\r\nAppVersion: ").append(UIEnvironmentUtils.getPackageInfo().versionName);
        builder.append("(").append(UIEnvironmentUtils.getPackageInfo().versionCode).append(")");
        builder.append("\r\n");
        builder.append("\r\n=====================================");
        builder.append("\r\nDevice storage total space: ").append(Device.getTotalStorage()).append("(bytes)");
        builder.append("\r\nDevice storage usable space: ").append(Device.getUsableStorage()).append("(bytes)");
        builder.append("\r\nApp database used space: ").append(Device.getDatabaseSize()).append("(bytes)");
        builder.append("\r\nApp memory usage: ").append(UIEnvironmentUtils.getPrivateDirtyMemory()).append("(kb)");
        builder.append("\r\n");
        return builder;
    }

    public Uri zipLogFile(String prefix) {
        // Rotating first closes the file being written, so it holds complete content and logging
        // continues in a fresh file.
        rotate();
        Uri logFile = null;
        File log = currentLogFile();
        // Returns null when that file does not exist or when there is no root external files
        // directory.
        if (null != log && log.exists()) {
            DateFormat df = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
            String now = df.format(System.currentTimeMillis());
            File baseFile = UIEnvironmentUtils.getRootExternalFilesDirectory();

            if (null != baseFile) {
                // The name is prefix, underscore, timestamp and ".zip"; prefix "logs" gives
                // "logs_" + timestamp + ".zip".
                File zipFile = new File(baseFile, prefix
                        + "_" + now + ".zip");
                File res = ZipUtility.zip(log, zipFile);
                // If zipping fails, the Uri of the plain log file is returned instead of the zip.
                if (null == res) {
                    logFile = Uri.fromFile(log);
                    Log.wtf(LogUtils.LogCategory.UNCAUGHT.name(), "Zip log file failed: " + zipFile.getAbsolutePath());
                } else {
                    logFile = Uri.fromFile(res);
                }
            }
        }

        return logFile;
    }

    protected abstract String getFilePrefix();

    public abstract File currentLogFile();

    /**
     * Called by openNewFile just before a file is created, and only while the logger is enabled.
     */
    protected abstract void beforeOpen();
}

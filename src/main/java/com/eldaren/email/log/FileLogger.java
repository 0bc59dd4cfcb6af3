/*
 * Writes timestamped log lines to a text file in the app's external files directory, syncing it to
 * disk and rotating it by size. It also provides the file helpers its subclasses build on: listing
 * log files by prefix across the external cache and files directories, ordering them by the start
 * time in their names, building a device header and zipping a log for sharing. Subclasses supply
 * the active file prefix, the name a rotated file takes and a hook run before each new file opens.
 * writeLog, openNewLogFile, shouldRotate and flushAndClose share outputStream, currentFile and the
 * two timers.
 */
package com.eldaren.email.log;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.utils.email.ZipUtility;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public abstract class FileLogger implements Logger {

    /**
     * The file now open for appending; null before the first open and after a subclass rotation
     * clears it.
     */
    File currentFile;
    /**
     * Longest gap, one minute, between disk syncs while no E or F line arrives.
     */
    private static final long FLUSH_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    /**
     * Size checks run at most once per minute, so file length is not read on every write.
     */
    private static final long CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    protected File logDir;
    /**
     * External cache directory, listed before logDir; when null, only logDir is listed.
     */
    private File primaryLogDir;

    private SimpleDateFormat dateFormat;
    FileOutputStream outputStream = null;

    private long lastFlushTime = 0;
    private long lastCheckTime = 0;

    /**
     * False when external storage was unmounted or no files directory existed at construction, in
     * which case writes are dropped.
     */
    private boolean enabled = true;

    protected FileLogger() {
        // External storage is checked only here; when it is unmounted, the directories and date
        // format stay null and the logger stays disabled.
        enabled = AppRuntime.isExternalStorageMounted();
        if (enabled) {
            primaryLogDir = AppRuntime.getExternalCacheDir(null);
            logDir = AppRuntime.getExternalFilesDir(null, null);
            if (logDir == null) {
                enabled = false;
            }
            dateFormat = new SimpleDateFormat("yyMMdd_HHmmss", AppRuntime.getLocale());
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builds one line as time, thread id, level, tag and message, for example
     * 123456_654321Tid(12)|E|Sync| failed followed by CRLF. It appends the line when a stream is
     * open and then runs postTask whenever the logger is enabled, even with no stream.
     */
    protected synchronized void writeLog(String tag, String msg, Logger2.LogCallback level, Runnable postTask) {
        if (!enabled) {
            return;
        }

        final long current = System.currentTimeMillis();
        dateFormat = new SimpleDateFormat("yyMMdd_HHmmss", AppRuntime.getLocale());
        StringBuffer sb = dateFormat.format(current, new StringBuffer(), new FieldPosition(0));
        sb.append("Tid(").append(Thread.currentThread().getId()).append(")|");
        sb.append(level.toString()).append('|').append(tag);
        sb.append("| ").append(msg).append("\r\n");
        String content = sb.toString();

        if(outputStream != null) {
            try {
                outputStream.write(content.getBytes());
                // Rotation is checked after the write, so the line lands in the old file before
                // that file is synced, closed and replaced.
                if (shouldRotate(current)) {
                    flushAndClose();
                    openNewLogFile();
                } else if (level == Logger2.LogCallback.F || level == Logger2.LogCallback.E || (current - lastFlushTime) > FLUSH_INTERVAL) {
                    outputStream.flush();
                    outputStream.getFD().sync();
                    lastFlushTime = current;
                }
            } catch (IOException e) {
                // A failed write sends the full line to the system log and keeps the stream.
                Log.wtf(Logger2.LogCategory.LOG.name(), "Fail to log: " + content);
            }
        }
        if (postTask != null) {
            postTask.run();
        }
    }

    /**
     * Returns matches from the cache directory followed by those from logDir. ArrayUtils.addAll
     * accepts a null on either side, so null comes back only when both listings are null.
     */
    File[] listLogFiles(final String filePrefix) {
        File[] primaryFiles = null;
        File[] fallbackFiles;

        if(primaryLogDir != null) {
            primaryFiles = primaryLogDir.listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname != null && pathname.getName().startsWith(filePrefix);
                        }
                    }
            );
        }
        fallbackFiles = logDir.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname != null && pathname.getName().startsWith(filePrefix);
                    }
                }
        );

        return ArrayUtils.addAll(primaryFiles, fallbackFiles);
    }

    private boolean shouldRotate(long current) {
        boolean result = false;

        // For example, with lastCheckTime at 0 ms, a write at 90,000 ms checks the size but one at
        // 30,000 ms does not. A file over 1,048,576 bytes triggers rotation.
        if ((current - lastCheckTime) > CHECK_INTERVAL) {
            lastCheckTime = current;
            if (currentFile != null && currentFile.length() > 1024 * 1024) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Names the file with the prefix, the current yyMMdd_HHmmss time and .txt, then opens it for
     * appending, so a second open within the same second reuses that file. Both timers are reset,
     * so the next sync and size check wait a full minute. A failure only goes to the system log.
     */
    protected void openNewLogFile() {
        if (isEnabled()) {
            beforeOpen();
            try {
                long current = System.currentTimeMillis();
                SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", AppRuntime.getLocale());
                String dateStr = format.format(current);
                currentFile = new File(logDir, getPrefix() + dateStr + ".txt");
                lastFlushTime = current;
                lastCheckTime = current;
                outputStream = new FileOutputStream(currentFile, true);
            } catch (Exception e) {
                Log.wtf(Logger2.LogCategory.LOG.name(), "Fail to create and write LogFile: " + e.getMessage());
            }
        }
    }

    /**
     * Pairs each file with the start time parsed from its name and sorts newest first. A name that
     * cannot be parsed gets Long.MAX_VALUE, so that file sorts ahead of all others.
     */
    protected List<File> sortByStartTimeDesc(File[] files) {
        List<Pair2<File, Long>> pairs = new ArrayList<>();
        for (File file : files) {
            long time = parseStartTime(file.getName());
            pairs.add(new Pair2<>(file, time));
        }
        Collections.sort(pairs, new Comparator<Pair2<File, Long>>(){
            public int compare(Pair2<File, Long> e1, Pair2<File, Long> e2) {
                return e2.value.compareTo(e1.value);
            }
        });

        List<File> results = new ArrayList<>();
        for (Pair2<File, Long> pair : pairs) {
            results.add(pair.key);
        }
        return results;
    }

    /**
     * Takes the text between the prefix and the last dot and parses it as yyMMdd_HHmmss; for
     * example, prefix123456_654321.txt gives 123456_654321. An empty name or a parse failure
     * yields Long.MAX_VALUE.
     */
    protected long parseStartTime(String fileName) {
        long result;
        if (TextUtils.isEmpty(fileName)) {
            result = Long.MAX_VALUE;
        } else {
            try {
                String tiemString = fileName.substring(getPrefix().length(), fileName.lastIndexOf('.'));
                Date date = new SimpleDateFormat("yyMMdd_HHmmss", AppRuntime.getLocale()).parse(tiemString);
                result = date.getTime();
            } catch (NumberFormatException|ParseException e) {
                Log.wtf(Logger2.LogCategory.LOG.name(), "Fail to get log start time: " + e.getMessage());
                result = Long.MAX_VALUE;
            }
        }
        return result;
    }

    /**
     * Syncs to disk before closing and always nulls outputStream, so later writes skip the file
     * until a new one is opened.
     */
    protected void flushAndClose() {
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.getFD().sync();
            } catch (IOException e) {
                Log.wtf(Logger2.LogCategory.LOG.name(), "Fail to flush log to LogFile: " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(outputStream);
                outputStream = null;
            }
        }
    }

    /**
     * Builds a block of build, device, storage and memory details framed by separator lines. The
     * hashed device name is left out if reading it throws an IOException.
     */
    protected StringBuilder buildHeader() {
        StringBuilder builder = new StringBuilder("\r\n\r\n=====================================");
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", AppRuntime.getLocale());
        String dateStr = format.format(System.currentTimeMillis());
        builder.append("\r\nTime: ").append(dateStr);
        builder.append("\r\nBuild Info: ").append(AppRuntime.getVersionName());
        builder.append("\r\nBuild Model: ").append(Build.BRAND).append(" ").append(Build.MODEL);
        try {
            builder.append("\r\nIMEI: ").append(DeviceUtils.getHashedDeviceName());
        } catch (IOException e) {
            e.printStackTrace();
        }
        builder.append("\r\nOS Version: ").append(Build.VERSION.SDK_INT);
        builder.append("\r\nAppVersion: ").append(AppRuntime.getPackageInfo().versionName);
        builder.append("(").append(AppRuntime.getPackageInfo().versionCode).append(")");
        builder.append("\r\n");
        builder.append("\r\n=====================================");
        builder.append("\r\nDevice storage total space: ").append(DeviceUtils.getTotalStorage()).append("(bytes)");
        builder.append("\r\nDevice storage usable space: ").append(DeviceUtils.getAvailableStorage()).append("(bytes)");
        builder.append("\r\nApp database used space: ").append(DeviceUtils.getDatabasesSize()).append("(bytes)");
        builder.append("\r\nApp memory usage: ").append(AppRuntime.getPrivateDirtyMemory()).append("(kb)");
        builder.append("\r\n");
        return builder;
    }

    /**
     * Rotates first so the current content is synced and closed, then zips the file that
     * newLogFile names into the default external files directory as prefix_time.zip. If zipping
     * fails, the unzipped file's Uri is returned. Null comes back when that file is missing or the
     * directory is unavailable.
     */
    public Uri zipLogs(String zipFileNamePrefix) {
        Uri zipUri = null;

        // Prepare log file
        rotate();
        File logFile = newLogFile();
        if (logFile == null || !logFile.exists()) {
            return null;
        }

        // Zip log
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", AppRuntime.getLocale());
        String dateStr = format.format(System.currentTimeMillis());
        File rootDir = AppRuntime.getDefaultExternalFilesDir();
        if (rootDir != null) {
            File zipFile = new File(rootDir, zipFileNamePrefix + "_" + dateStr + ".zip");
            File outputFile = ZipUtility.zip(logFile, zipFile);
            if (outputFile == null) {
                Log.wtf(Logger2.LogCategory.UNCAUGHT.name(), "Zip log file failed: " + zipFile.getAbsolutePath());
                zipUri = Uri.fromFile(logFile);
            } else {
                zipUri = Uri.fromFile(outputFile);
            }
        }
        return zipUri;
    }

    protected abstract String getPrefix();
    /**
     * Name a rotated file takes; zipLogs zips the file this returns.
     */
    public abstract File newLogFile();
    /**
     * Hook run before each new log file is opened.
     */
    protected abstract void beforeOpen();
}

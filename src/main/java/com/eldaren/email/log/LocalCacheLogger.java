/*
 * Adds time-based rotation to the file logger. Every write runs a periodic check. Once the
 * interval has passed and the model layer is initialized, the current file is closed, renamed to
 * its type name plus a timestamp, and replaced by a fresh file, after which the subclass handles
 * the rotated files. Active files carry the LocalCache_ prefix and rotated files do not, so the
 * two are listed apart. openLatestLog must run once after construction to reopen the newest active
 * file or create one.
 */
package com.eldaren.email.log;

import android.util.Log;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.NetworkStatusMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

abstract class LocalCacheLogger extends FileLogger{
    private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Rotation period in ms; a value of 0 or less given to the constructor becomes one day.
     */
    private long rotateInterval;

    /**
     * Start of the current file's period: taken from the file's name when reopening, or from the
     * clock when a new file opens.
     */
    private long lastRotatedAt;

    LocalCacheLogger(long rotateIntervalMillis) {
        if (rotateIntervalMillis <= 0) {
            rotateIntervalMillis = ONE_DAY;
        }
        rotateInterval = rotateIntervalMillis;
    }

    @Override
    public String getPrefix() {
        return "LocalCache_" + getTypeName();
    }

    @Override
    public File newLogFile() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", AppRuntime.getLocale());
        String dateStr = format.format(System.currentTimeMillis());
        return new File(logDir, getTypeName() + dateStr + ".txt");
    }

    @Override
    public synchronized void log(String tag, String msg, Logger2.LogCallback level) {
        // Passes periodicTask as the post-write step, so rotation happens only as a side effect of
        // logging or of openLatestLog.
        super.writeLog(tag, msg, level, periodicTask);
    }

    @Override
    public boolean rotate() {
        boolean withNewFileCreated = false;
        flushAndClose();
        try {
            File file = newLogFile();
            // Renaming drops the LocalCache_ prefix, so openLatestLog will not pick this file
            // again and processPendingLogs can find it by type name.
            if (!currentFile.renameTo(file)) {
                Log.wtf(Logger2.LogCategory.LOG.toString(), "Failed to rename log file");
            }
        } catch (Exception e) {
            Log.wtf(Logger2.LogCategory.LOG.toString(), e);
            return withNewFileCreated;
        }
        // Cleared so that success of openNewLogFile shows as currentFile being set again.
        currentFile = null;

        openNewLogFile();
        if (currentFile != null) {
            lastRotatedAt = System.currentTimeMillis();
            withNewFileCreated = true;
        } else {
            setEnabled(false);
        }
        return withNewFileCreated;
    }

    /**
     * Keeps appending to the newest active file and takes its period start from its name, so a
     * restart does not reset the rotation clock. With no file, it creates one or disables logging.
     * It ends by running the periodic check, so an overdue rotation happens at startup.
     */
    protected void openLatestLog() {
        if (isEnabled()) {
            File[] files = listLogFiles(getPrefix());
            currentFile = findLatestFile(files);
            if (currentFile == null) {
                openNewLogFile();
                if (currentFile == null) {
                    setEnabled(false);
                    return;
                }
                lastRotatedAt = System.currentTimeMillis();
            } else {
                lastRotatedAt = parseStartTime(currentFile.getName());
            }
            try {
                outputStream = new FileOutputStream(currentFile, true);
            } catch (IOException e) {
                Log.wtf(Logger2.LogCategory.LOG.toString(), e);
                setEnabled(false);
            }
            periodicTask.run();
        }
    }

    private Runnable periodicTask = new Runnable(){
        public void run(){
            // Even when overdue, rotation waits for ModelFactory to be initialized, and pending
            // logs are processed only after a rotation that opened a new file.
            if(isRotationDue() && ModelFactory.getInstance().isInitialized()){
                if (rotate()) {
                    processPendingLogs();
                }
            }
        }
    };

    protected abstract void processPendingLogs();
    protected abstract String getTypeName();

    /**
     * Uploading needs a connected, unmetered network.
     */
    boolean canUpload() {
        return NetworkStatusMonitor.getInstance().isConnected() &&
                !NetworkStatusMonitor.getInstance().isMetered();
    }

    private boolean isRotationDue() {
        // Uses a strict comparison: with a one-day interval, a file started at 0 ms is due from
        // 86,400,001 ms.
        return (System.currentTimeMillis() - lastRotatedAt) > rotateInterval;
    }

    /**
     * Returns the single file as is without parsing, and null for null or empty input. Otherwise
     * it takes the newest parsed start time, where an unparsable name counts as newest.
     */
    private File findLatestFile(File[] files) {
        File result = null;
        if (files == null || files.length == 0) {
            result = null;
        } else if (files.length == 1) {
            result = files[0];
        } else {
            List<File> sortedList = sortByStartTimeDesc(files);
            result = sortedList.get(0);  // File with latest start time
        }
        return result;
    }

    @Override
    protected StringBuilder buildHeader() {
        StringBuilder builder;
        try {
            builder = super.buildHeader();

            builder.append("\r\n=====================================");
            MailStore store = MailStore.getInstance();
            Collection<? extends Folder> accounts = store.getAccounts();
            builder.append("\r\nAccounts: ").append(accounts.size());
            for(Folder account : accounts) {
                builder.append("\r\n>>> ").append(account.getRemoteId()).append("(").append(account.getName()).append(")");

                Rule settings = account.getSettingsInfo();
                builder.append("\r\n    ").append("Receive server: ").append(settings.getRecvAddress()).append(":").append(settings.getRecvPort()).append(" SSL(TLS): ").append(settings.isFlag1());
                builder.append("\r\n    ").append("Send server: ").append(settings.getSendAddress()).append(":").append(settings.getSendPort()).append(" SSL(TLS): ").append(settings.isFlag16());

                if (account instanceof Folder.RemoteFolder) {
                    builder.append("\r\n    ").append("Protocol version: ").append(account.getProtocolVersion());
                }

                Collection<? extends Message2> folders = account.getSubfolders();
                for (Message2 message : folders) {
                    builder.append("\r\n    ").append(message.getName()).append("(").append(message.getSubject()).append(")").append(": ").append(message.getTotalCount()).append(" conversation: ").append(message.getConversationCount());
                }
            }
        } catch (Throwable e) {
            builder = new StringBuilder();
        }
        return builder;
    }
}

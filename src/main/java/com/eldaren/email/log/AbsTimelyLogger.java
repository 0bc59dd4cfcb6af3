/*
 * Adds time-based rotation and upload on top of the size-based file logging. start() resumes the
 * newest matching file or opens a new one, and recovers the last rotation time from its name.
 * After that, each logged line runs rotateCheck; once the interval has passed and the model is
 * ready, it renames the current file to its final name, opens a fresh one and calls upload().
 * Subclasses supply the log name and the upload, and both the rename target and the live file are
 * named from getLogName().
 */
package com.eldaren.email.log;

import android.text.TextUtils;
import android.util.Log;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ConnectivityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

abstract class AbsTimelyLogger extends AbsFileLogger {
    /**
     * Used when the constructor gets zero or less; for example, 0 becomes 86,400,000 ms.
     */
    private static final long DEFAULT_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private long interval;
    /**
     * Time of the last rotation in ms; it is Long.MAX_VALUE when start() could not read it from a
     * file name.
     */
    private long lastRotation;

    // Runs after each log line: once the interval has passed, rotate and upload.
    private Runnable rotateCheck = new Runnable() {
        @Override
        public void run() {
            // The order of the checks matters: rotate() runs only once both checks pass, and
            // upload() runs only after rotate() succeeds.
            if (isTimeToRotate() && ModelFactory.getInstance().isReady() && rotate())
                upload();
        }
    };

    AbsTimelyLogger(long interval) {
        if (interval <= 0)
            this.interval = DEFAULT_INTERVAL;
        else
            this.interval = interval;
    }

    @Override
    public String getFilePrefix() {
        // Live files carry this prefix, and both listLogFiles() in start() and parseTimestamp()
        // depend on it.
        return "LocalCache_" + getLogName();
    }

    @Override
    public File currentLogFile() {
        // Built from the current time, so calls in different seconds name different files;
        // rotate() uses the result as its rename target, which lacks the "LocalCache_" part of
        // live file names.
        DateFormat df = new SimpleDateFormat("yyMMdd_HHmmss", UIEnvironmentUtils.getLocale());
        String now = df.format(System.currentTimeMillis());
        return new File(logDir, getLogName() + now + ".txt");
    }

    @Override
    public synchronized void log(String tag, String msg, Logger2.LogCallback level) {
        // Passing rotateCheck makes the time check run after every line, still inside the lock.
        super.log(tag, msg, level, rotateCheck);
    }

    @Override
    public boolean rotate() {
        boolean ret = false;
        // The stream is closed first, so the file is complete and no longer held open during the
        // rename.
        flushLog();
        try {
            File logFile = currentLogFile();
            // A failed rename is only reported; rotation goes on and the old file keeps its name.
            if (!currentFile.renameTo(logFile))
                Log.wtf(LogUtils.LogCategory.LOG.toString(),
                        "Failed to rename log file");
        } catch (Exception e) {
            // An exception here returns false with the stream already closed by flushLog, so lines
            // are dropped until a file is opened again.
            Log.wtf(LogUtils.LogCategory.LOG.toString(), e);
            return ret;
        }
        // Cleared so that success can be judged by whether openNewFile sets it again.
        currentFile = null;
        openNewFile();
        if (null != currentFile) {
            lastRotation = System.currentTimeMillis();
            ret = true;
        } else
            setEnabled(false);
        return ret;
    }

    protected void start() {
        if (!isEnabled())
            return;
        // Resumes the most recently modified matching file, so a restart keeps appending to it
        // instead of starting a new one.
        currentFile = pickLatest(listLogFiles(getFilePrefix()));
        if (null == currentFile) {
            openNewFile();
            if (null == currentFile) {
                setEnabled(false);
                return;
            }
            lastRotation = System.currentTimeMillis();
        } else {
            // If the name does not parse, this is Long.MAX_VALUE; now minus that is negative, so
            // time-based rotation does not fire.
            lastRotation = parseTimestamp(currentFile.getName());
        }
        try {
            // Opened in append mode so a resumed file keeps its existing content.
            stream = new FileOutputStream(currentFile, true);
        } catch (IOException e) {
            Log.wtf(LogUtils.LogCategory.LOG.toString(), e);
            setEnabled(false);
            return;
        }
        // Run once right away, so a file older than the interval is rotated and uploaded at
        // startup.
        rotateCheck.run();
    }

    protected abstract void upload();

    protected abstract String getLogName();

    boolean isNetworkUsable() {
        // True only when a connection exists and it is not a mobile connection.
        return ConnectivityUtils.getInstance().isConnected() && !ConnectivityUtils.getInstance().isMobileConnection();
    }

    private boolean isTimeToRotate() {
        return System.currentTimeMillis() - lastRotation > interval;
    }

    private File pickLatest(File[] list) {
        if (null == list || list.length == 0)
            return null;
        // A single file needs no sorting.
        if (list.length == 1)
            return list[0];
        List<File> fileList = sortByModified(list);
        return fileList.get(0);
    }

    private long parseTimestamp(String fileName) {
        long timestamp = Long.MAX_VALUE;
        if (!TextUtils.isEmpty(fileName)) {
            try {
                // Cuts off the prefix and the extension: with prefix "LocalCache_X" (12 chars),
                // the name prefix + ts + ".txt" leaves just ts.
                String timeStr = fileName.substring(
                        getFilePrefix().length(), fileName.lastIndexOf('.'));
                DateFormat df = new SimpleDateFormat("yyMMdd_HHmmss",
                        UIEnvironmentUtils.getLocale());
                Date time = df.parse(timeStr);
                timestamp = time.getTime();
            } catch (NumberFormatException ignore) {
            } catch (ParseException ignore) {
            }
        }
        return timestamp;
    }

    @Override
    protected StringBuilder buildHeader() {
        StringBuilder builder;
        try {
            // Any exception while gathering account details throws away the whole header,
            // including the base part, and an empty builder is returned.
            builder = super.buildHeader();
            builder.append("\r\n=====================================");

            Collection<IAccount> accounts = UnitedAccount.getInstance().getAccounts();
            builder.append("\r\nAccounts: ").append(accounts.size());
            // For each account: its sync state and description, two server lines, then one line
            // per subscribed mailbox with its message count.
            for (IAccount account : accounts) {
                builder.append("\r\n>>> ");
                builder.append(account.getSyncState()).append("(");
                builder.append(account.getDescription()).append(")");

                IHostAuth remote = account.getIncomingAuth();
                builder.append("\r\n    ").append("Receive server: ");
                builder.append(remote.getPath()).append(":");
                builder.append(remote.getTimeout());
                builder.append(" SSL(TLS): ").append(remote.useSsl());

                builder.append("\r\n    ").append("Send server: ");
                builder.append(remote.getClientId()).append(":");
                builder.append(remote.getMaxConnections());
                builder.append(" SSL(TLS): ").append(remote.useSsl());

                Collection<IMailbox> mailboxes = account.getSubscribedMailboxes();
                for (IMailbox mailbox : mailboxes) {
                    builder.append("\r\n    ").append(mailbox.getFolderPath()).append(": ").append(mailbox.getMessageCount());
                }
            }
        } catch (Exception e) {
            builder = new StringBuilder();
        }
        return builder;
    }
}

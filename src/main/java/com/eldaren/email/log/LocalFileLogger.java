/*
 * Keeps a single local error log that writes through FileLogger and can bundle recent log files
 * into one export file. log, rotate, newLogFile and beforeOpen return early when isEnabled is
 * false. The constructor opens a log file at once, and beforeOpen prunes old files in the
 * background when more than 50 share the prefix. rotate closes the current log and concatenates
 * the newest files, up to about 4 MB, into the fixed file from newLogFile. It then appends an
 * account and folder summary from buildHeader and opens a new log.
 */
package com.eldaren.email.log;

import android.os.AsyncTask;
import android.util.Log;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.SharedBufferPool;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LocalFileLogger extends FileLogger {
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static LocalFileLogger instance;

    /**
     * Protected, so only getInstance and subclasses construct it; a log file is opened right after
     * FileLogger's own construction.
     */
    protected LocalFileLogger() {
        super();
        openNewLogFile();
    }

    public static synchronized LocalFileLogger getInstance() {
        if (instance == null) {
            instance = new LocalFileLogger();
        }
        return instance;
    }

    @Override
    public File newLogFile() {
        // Returns null when disabled or when the external files directory is unavailable, and
        // rotate treats null as failure and returns false. The name is fixed, so each export
        // replaces the previous one.
        if (!isEnabled()) {
            return null;
        }
        File externalFilesDir = AppRuntime.getDefaultExternalFilesDir();
        File logFile = null;
        if (externalFilesDir != null) {
            logFile = new File(externalFilesDir, "HiMail_LocalErrorLog.txt");
        }
        return logFile;
    }

    @Override
    protected String getPrefix() {
        return "FileLog_";
    }

    @Override
    protected void beforeOpen() {
        if (!isEnabled()) {
            return;
        }
        // Only files past the first 50 of the sorted list are deleted: with 53 files,
        // getExcessFiles returns 3. Deletion runs on an AsyncTask, so opening a log does not wait
        // on it.
        File[] logFiles = listLogFiles(getPrefix());
        if (logFiles != null && logFiles.length > 50) {
            new AsyncTask<File[], Void, Void>() {
                @Override
                protected Void doInBackground(File[]... params) {

                    List<File> excessFiles = getExcessFiles(params[0]);
                    if (excessFiles != null && excessFiles.size() > 0) {
                        for (File file : excessFiles) {
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    return null;
                }
            }.execute(logFiles);
        }
    }

    @Override
    public synchronized void log(String tag, String message, Logger2.LogCallback callback) {
        // synchronized, so concurrent callers write one entry at a time; when disabled the message
        // is dropped and the callback is not invoked here.
        if (!isEnabled()) {
            return;
        }
        super.writeLog(tag, message, callback, null);
    }

    @Override
    public boolean rotate() {
        if (!isEnabled()) {
            return false;
        }
        // Closes the current log first so its contents are on disk and included in the listing
        // below.
        flushAndClose();

        File[] logFiles = listLogFiles(getPrefix());

        // do/while(false) acts as a block that break can leave; a break still falls through to
        // openNewLogFile.
        do {
            List<File> filesRequiredExport = selectFilesWithinLimit(logFiles);
            // No log files means nothing to export, but a new log is still opened and true
            // returned.
            if (filesRequiredExport == null || filesRequiredExport.size() <= 0) {
                break;
            }
            File dumpFile = newLogFile();
            if (dumpFile == null) {
                return false;
            }
            // Deleting and recreating the dump file empties any previous export before the copy.
            if (dumpFile.exists()) {
                dumpFile.delete();
            }
            try {
                dumpFile.createNewFile();
            }catch (IOException e){
                Log.wtf(Logger2.LogCategory.LOG.name(), "LocalFileLogger fail to create file: " + e.getMessage());
                return false;
            }
            // Once borrowed, the pooled buffer is returned in the finally block on every path.
            byte[] buffer = SharedBufferPool.getDefaultBuffer();

            FileOutputStream outputStream = null;
            FileInputStream inputStream = null;
            try {
                outputStream = new FileOutputStream(dumpFile);

                for (File file : filesRequiredExport) {
                    // Files are copied in the order selectFilesWithinLimit returns. inputStream is
                    // set to null after closing so the finally block does not close it again.
                    inputStream = new FileInputStream(file);
                    int readLen;
                    while ((readLen = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readLen);
                    }
                    inputStream.close();
                    inputStream = null;
                }
                // The summary header is written after the log contents, at the end of the export.
                outputStream.write(buildHeader().toString().getBytes());
                outputStream.flush();
            } catch (FileNotFoundException e) {
                Log.wtf(Logger2.LogCategory.LOG.name(), "LocalFileLogger fail to find file: " + e.getMessage());
            } catch (Exception e) {
                Log.wtf(Logger2.LogCategory.LOG.name(), "LocalFileLogger fail to export log file: " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);
                SharedBufferPool.returnBuffer(buffer);
            }


        } while (false);

        openNewLogFile();
        return true;
    }

    @Override
    protected StringBuilder buildHeader() {
        // Any Throwable while reading the mail store, such as a null settings object, discards the
        // partial text and yields an empty builder, so the result is never null.
        StringBuilder header = null;
        try {
            header = super.buildHeader();
            header.append("\r\n=====================================");

            Collection<? extends Folder> accounts = MailStore.getInstance().getAccounts();
            String accountIdName = "\r\nAccounts: ";
            header.append(accountIdName).append(accounts.size());
            for (Folder account : accounts) {
                accountIdName = "\r\n>>> " + account.getRemoteId() +
                        "(" + account.getName() + ")";
                header.append(accountIdName);

                Rule serverInfo = account.getSettingsInfo();
                header.append("\r\n    ").append("Receive server: ").append(serverInfo.getRecvAddress())
                        .append(":").append(serverInfo.getRecvPort())
                        .append(" SSL(TLS): ").append(serverInfo.isFlag1());
                header.append("\r\n    ").append("Send server: ").append(serverInfo.getSendAddress())
                        .append(":").append(serverInfo.getSendPort())
                        .append(" SSL(TLS): ").append(serverInfo.isFlag16());
                // The protocol version is listed only for Folder.RemoteFolder accounts.
                if (account instanceof Folder.RemoteFolder) {
                    header.append("\r\n    ").append("Protocol version: ").append(account.getProtocolVersion());
                }
                // One line per subfolder: display name, subject in parentheses, total count and
                // conversation count.
                for (Message2 folder : account.getSubfolders()) {
                    header.append("\r\n    ").append(folder.getDisplayName()).append("(").append(folder.getSubject()).append(")").
                            append(": ").append(folder.getTotalCount()).append(" conversation: ").append(folder.getConversationCount());
                }
            }
        } catch (Throwable e) {
            header = new StringBuilder();
        }

        return header;
    }

    /**
     * Walks the files in the order sortByStartTimeDesc gives and adds each one until the running
     * total reaches 4194304 bytes. The check comes before the add, so the file that crosses the
     * limit is kept. Example: sizes of 3 MB, 2 MB and 1 MB select the first two, 5 MB in all. The
     * list is reversed before return, and is null for no input.
     */
    private List<File> selectFilesWithinLimit(File[] logFiles) {
        if (logFiles == null || logFiles.length == 0) {
            return null;
        }
        List<File> sortedFiles = sortByStartTimeDesc(logFiles);
        List<File> selectedFiles = new ArrayList<File>();
        long accumulateSize = 0;
        long fileSize;
        for (int i = 0; i < sortedFiles.size(); i++) {
            // stop once 4 MB of log files have been collected
            if (accumulateSize >= 4194304L) {
                break;
            }
            fileSize = sortedFiles.get(i).length();
            accumulateSize += fileSize;
            selectedFiles.add(sortedFiles.get(i));
        }
        Collections.reverse(selectedFiles);
        return selectedFiles;
    }

    /**
     * Keeps the first 50 of the sorted list and returns the rest. Exactly 50 files give an empty
     * list; fewer make subList throw, and null is returned.
     */
    private List<File> getExcessFiles(File[] logFiles) {
        List<File> sortedFiles = sortByStartTimeDesc(logFiles);
        List<File> excessFiles = null;
        try {
            excessFiles = sortedFiles.subList(50, sortedFiles.size());
        } catch (Exception e) {

        }
        return excessFiles;
    }
}

/*
 * Caches event-level log lines in a local file that rotates daily. When the network is connected
 * and unmetered, it reads the rotated files back and sends each event-level line through
 * ClientLogUtils.reportEvent. getInstance builds the singleton, compiles the line pattern and
 * opens the newest cache file. Rotation in the base class then calls processPendingLogs, which
 * starts the upload on an AsyncTask.
 */
package com.eldaren.email.log;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class EventLogger extends LocalCacheLogger {
    private Pattern linePattern;
    private static EventLogger instance;

    /**
     * One parsed log line: its timestamp text, level name, tag and message.
     */
    private static class LogEntry {
        private String timestamp;
        private String level;
        private String tag;
        private String message;

        protected LogEntry(String timestamp, String level, String tag, String msg) {
            this.timestamp = timestamp;
            this.level = level;
            this.tag = tag;
            this.message = msg;
        }
    }

    private EventLogger(long rotateIntervalMillis) {
        super(rotateIntervalMillis);
    }

    public synchronized static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger(ClientLogUtils.DAY_MILLIS);
            // The pattern mirrors the line layout written by FileLogger.writeLog. It is compiled
            // before openLatestLog because that call can already rotate the file and start an
            // upload that parses lines.
            instance.linePattern = Pattern.compile("^(\\d{6}_\\d{6})Tid\\(\\d{1,10}\\)\\|([A-Z]{1,3})\\|(.{1,60})\\|\\s(.*)");
            instance.openLatestLog();
        }
        return instance;
    }

    private static boolean isEventLevel(String level) {
        return Logger2.LogCallback.EV.name().equals(level);
    }

    @Override
    protected void processPendingLogs() {
        if (canUpload()) {
            AsyncTask<Void, Void, Void> eventReportTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    reportEventLogs();
                    return null;
                }
            };
            eventReportTask.execute();
        }
    }

    @Override
    public String getTypeName() {
        return "EventLog_";
    }

    private void reportEventLogs() {
        // Only rotated files match this prefix, since the active file's name starts with
        // LocalCache_.
        File[] files = listLogFiles(getTypeName());
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    LogEntry entry = parseLine(line);
                    // Lines that do not match the pattern, or whose level is not EV, are skipped.
                    if (entry != null && isEventLevel(entry.level)) {
                        ClientLogUtils.reportEvent(entry.message, entry.tag);
                    }
                }
                // A fully read file is deleted so the next run does not read it again; after an
                // IOException it stays for a later run.
                file.delete();
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }
    }

    private LogEntry parseLine(String line) {
        LogEntry entry = null;
        if (TextUtils.isEmpty(line)) {
            return null;
        }

        Matcher matcher = linePattern.matcher(line);
        // Needs a whole-line match; for example, 123456_654321Tid(7)|EV|Sync| done yields level
        // EV, tag Sync and message done.
        if (matcher.matches() && matcher.groupCount() == 4) {
            entry = new LogEntry(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
        }
        return entry;
    }

    @Override
    protected void beforeOpen() {
        // empty implementation
    }
}

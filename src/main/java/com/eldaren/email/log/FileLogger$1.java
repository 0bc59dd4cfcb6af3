/*
 * Formats one log line (a timestamp from the owning logger's date format, the thread id, level,
 * message and tag) and appends it to the logger's output stream. Runs share the logger's
 * lastWriteTime. The stream is flushed and synced only for F-level entries or once the flush
 * interval has passed since the last sync.
 */
package com.eldaren.email.log;

import java.io.IOException;
import java.text.FieldPosition;

class FileLogger$1 implements Runnable {
    final FileLogger logger;
    final Logger2.LogCallback level;
    final String message;
    final String tag;

    FileLogger$1(FileLogger logger, Logger2.LogCallback level, String message, String tag) {
        this.logger = logger;
        this.level = level;
        this.message = message;
        this.tag = tag;
    }

    @Override
    public void run () {
        // One timestamp serves both the line prefix and the flush-interval check below, so the two
        // always agree.
        long nowTime = System. currentTimeMillis ();
        StringBuffer stringBuffer = logger.dateFormat.format(nowTime, new StringBuffer(), new
                FieldPosition(0));
        // A written line looks like "<date>Tid(12)|<level>|<message>| <tag>" followed by CRLF.
        stringBuffer.append("Tid(").append(Thread.currentThread().getId()).append(")|");
        stringBuffer.append(level.toString()).append('|').append(message);
        stringBuffer.append("| ").append(tag).append("\r\n");

        // When the logger has no open stream, the formatted line is dropped.
        if (logger.outputStream != null) {
            try {
                logger.outputStream.write(stringBuffer.toString().getBytes());

                // Fatal entries and entries after the flush interval are synced to disk
                if (level == Logger2.LogCallback.F || (nowTime - logger.lastWriteTime) > FileLogger.flushIntervalMillis) {
                    logger.outputStream.flush();
                    logger.outputStream.getFD().sync();

                    // lastWriteTime moves only when a sync happens, so the interval is measured
                    // from the last sync, not the last write.
                    logger.lastWriteTime = nowTime;
                }
            } catch (IOException e) {
            }
        }
    }
}

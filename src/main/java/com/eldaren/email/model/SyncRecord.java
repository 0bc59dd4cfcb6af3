/*
 * Holds seven numeric sync fields and turns them into one pipe-separated line and back. toString
 * writes the fields in a fixed order, and parse reads them back in that order.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;

public class SyncRecord {
    /**
     * Every field starts at -1 until it is set or parsed.
     */
    private int type = -1;
    private int flags = -1;
    private int status = -1;
    private long timestamp = -1;
    private int retryCount = -1;
    private int errorCode = -1;
    private long lastModified = -1;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Field order here must match the indexes parse reads: type, flags, status, timestamp,
        // retryCount, errorCode, lastModified, e.g. "1|0|2|1000|3|0|1000".
        builder.append(String.valueOf(type))
                .append("|")
                .append(String.valueOf(flags))
                .append("|")
                .append(String.valueOf(status))
                .append("|")
                .append(String.valueOf(timestamp))
                .append("|")
                .append(String.valueOf(retryCount))
                .append("|")
                .append(String.valueOf(errorCode))
                .append("|")
                .append(String.valueOf(lastModified));
        return builder.toString();
    }

    /**
     * Returns null for null or empty text or a wrong field count; a field that is not a number
     * throws NumberFormatException.
     */
    public static SyncRecord parse(String source) {
        if (!TextUtils2.isEmpty(source)) {
            // split drops trailing empty strings, so "1|2|3|4|5|6|" gives six values and parse
            // returns null.
            String[] values = source.split("\\|");
            if (values.length == 7) {
                SyncRecord syncRecord = new SyncRecord();
                syncRecord.type = Integer.parseInt(values[0]);
                syncRecord.flags = Integer.parseInt(values[1]);
                syncRecord.status = Integer.parseInt(values[2]);
                syncRecord.timestamp = Long.parseLong(values[3]);
                syncRecord.retryCount = Integer.parseInt(values[4]);
                syncRecord.errorCode = Integer.parseInt(values[5]);
                syncRecord.lastModified = Long.parseLong(values[6]);
                return syncRecord;
            }
        }
        return null;
    }
}

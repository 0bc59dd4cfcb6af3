/*
 * Holds copyStreamToFile's outcome: bytes copied, or -1 on failure, and whether encryption was
 * active.
 */
package com.eldaren.email.common;

public class FileUtils$CopyInputStreamResult {
    public long bytesCopied;
    public boolean encrypted;

    FileUtils$CopyInputStreamResult(long written, boolean enc) {
        bytesCopied = written;
        encrypted = enc;
    }
}

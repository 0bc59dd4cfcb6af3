/*
 * Literal whose bytes are kept in a temp file in the platform files directory. openOutputStream
 * creates the file for writing. openStream reads it back, and release deletes it before the base
 * release runs.
 */
package com.eldaren.email.imap.elements;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.DirectoryUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TempFileLiteral extends Literal {

    private File tempFile;

    protected TempFileLiteral(int length) {
        super(length);
    }

    @Override
    protected OutputStream openOutputStream() throws IOException {
        tempFile = File.createTempFile("imap", ".tmp", new File(DirectoryUtils.getInstance().getFilesDir()));
        return new FileOutputStream(tempFile);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Deletes the temp file when the object is collected, in case release was never
            // called.
            this.release();
        } finally {
            super.finalize();
        }
    }

    @Override
    public InputStream openStream() {
        checkNotDestroyed();
        try {
            // A missing file is logged and yields an empty stream rather than an exception.
            return new FileInputStream(tempFile);
        } catch (FileNotFoundException e) {
            LogUtils.warn("Postbox", "ImapTempFileLiteral: Temp file not found");
        }

        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public void release() {
        // Delete failures and runtime errors are only logged, so super.release always runs.
        try {
            if (!isDestroyed()) {
                if (tempFile.exists()) {
                    if (!tempFile.delete()) {
                        LogUtils.error("Postbox", "Delete literal temp file failed!");
                    }
                }
            }
        } catch (RuntimeException e) {
            LogUtils.warn("Postbox", "Failed to remove temp file: " + e.getMessage());
        }

        super.release();
    }

    @Override
    public String toString() {
        return String.format("{%d byte literal(file)}", getLength());
    }
}

package com.eldaren.email.protocol.mail;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.DirectoryUtils;
import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Records the raw message stream into a temp file, so the hash of a clear-signed message can be
 * calculated from it.
 */
class MessageBuilder$OverHearingInputStream extends
        FilterInputStream {
    boolean recording;
    File tempFile;
    OutputStream tempOutput;

    protected MessageBuilder$OverHearingInputStream(MessageBuilder mb, InputStream in) throws IOException {
        super(in);
        recording = true;
        // The file is created on construction, before any read, so every path must end in
        // deleteTempFile.
        tempFile = File.createTempFile("overhearing", "tmp",
                new File(DirectoryUtils.getInstance()
                        .getFilesDir()));
        tempOutput = new BufferedOutputStream(
                new FileOutputStream(tempFile), 4096);
    }

    public void stopRecording() {
        recording = false;
    }

    public void deleteTempFile() {
        // Closes the output before deleting. A failed delete is only logged.
        IOUtils.a(tempOutput);
        if(!tempFile.delete()){
            LogUtils.e("AppLog","Delete over hearing temp file failed. ");
        }
    }

    @Override
    public int read() throws IOException {
        int byteIn = super.read();
        // After stopRecording, reads pass through without being written.
        if (recording) {
            if (byteIn != -1) {
                tempOutput.write(byteIn);
            } else {
                IOUtils.a(tempOutput);
            }
        }
        return byteIn;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Delegates so each chunk is written once, via the three-argument read.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException {
        int bytesRead = super.read(buffer, offset, length);
        if (recording) {
            if (bytesRead!=-1) {
                tempOutput.write(buffer, offset, bytesRead);
            } else {
                IOUtils.a(tempOutput);
            }
        }
        return bytesRead;
    }

    /**
     * An IOException is logged, not thrown; the hash then covers only the bytes read before it.
     */
    public void drainToTempFile() {
        byte[] localBuffer = ByteBufferPool.acquire();
        try {
            while (read(localBuffer) != -1) {
                // Do nothing
            }
        } catch (IOException e) {
            LogUtils.e(MessageBuilder.TAG,
                    "MessageBuilder %s,drain(),IOException",
                    getClass().getSimpleName());
        } finally {
            IOUtils.a(tempOutput);
            ByteBufferPool.release(localBuffer);
        }
    }

    public InputStream openTempFileStream()
            throws FileNotFoundException {
        return new FileInputStream(tempFile);
    }
}

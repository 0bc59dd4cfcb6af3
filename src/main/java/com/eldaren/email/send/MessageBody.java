/*
 * Renders a SendMailRequest to MIME bytes once and holds them for sending, in a temporary file for
 * large messages and a memory buffer for small ones. loadWithLock measures the message with
 * MimeWriter, builds the matching subclass and writes the message into it; callers then read it
 * through openStream or writeTo and ask getSize. Sender, reply-to, recipients, CC and message id
 * are copied at construction, while getInfo reads the request each time.
 */
package com.eldaren.email.send;

import com.eldaren.email.encoding.MimeTask;
import com.eldaren.email.encoding.MimeWriter;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.send.dto.MailMessage;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MessageBody {
    protected final SendMailRequest source;
    private final String sender;
    private final String replyTo;
    private final String recipients;
    private final String ccRecipients;
    private final String messageId;

    protected MessageBody(SendMailRequest message) {
        source = message;
        MailMessage info = message.getMessage();
        sender = info.getSender();
        replyTo = info.getReplyTo();
        recipients = info.getRecipients();
        ccRecipients = info.getCcRecipients();
        messageId = info.getMessageId();
    }

    public abstract InputStream openStream();

    public abstract void writeTo(OutputStream os) throws IOException;

    /**
     * The optional task runs both before and after the body is written, so a non-null task runs
     * twice per load.
     */
    public static MessageBody loadWithLock(SendMailRequest message, MimeTask task) throws BaseMailException, IOException {
        long measuredSize = MimeWriter.measure(message);
        applyLock(task);
        MessageBody body;
        // Large messages are spooled to a temp file, small ones kept in memory
        if (measuredSize > 204800L) {
            body = new TempFileBody(message).spoolToTempFile();
        } else {
            body = new InMemoryBody(message).loadToMemory(measuredSize);
        }
        applyLock(task);
        return body;
    }

    private static void applyLock(MimeTask task) throws BaseMailException {
        if (task != null) {
            task.run();
        }
    }

    public static MessageBody load(SendMailRequest message)
            throws BaseMailException, IOException {
        return loadWithLock(message, null);
    }

    public String getSender() {
        return sender;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getRecipients() {
        return recipients;
    }

    public String getCcRecipients() {
        return ccRecipients;
    }

    public String getMessageId() {
        return messageId;
    }

    public abstract long getSize();

    /**
     * Parses the importance label as a decimal long and formats it in hex, e.g. "255" gives "ff"
     * and "-1" gives "ffffffffffffffff"; a null or non-numeric label gives null.
     */
    public String getHexId() {
        long id;
        try {
            id = Long.parseLong(getInfo().getImportanceLabel());
        } catch (NumberFormatException e) {
            return null;
        }
        return Long.toHexString(id);
    }

    public MailMessage getInfo() {
        return source.getMessage();
    }

    public static class TempFileBody extends MessageBody {
        private File tempFile;

        public TempFileBody(SendMailRequest message) {
            super(message);
        }

        /**
         * Must run before writeTo, openStream or getSize give anything useful. The file stream is
         * closed in finally even when writing fails; the only delete of the file here is in
         * finalize.
         */
        public MessageBody spoolToTempFile() throws BaseMailException, IOException {
            File tempDirectory = new File(PathProvider.getInstance().getTempDirectoryPath());
            tempFile = File.createTempFile("rfc822_", "tmp", tempDirectory);
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                MimeWriter.writeMessage(source, fos, true);
            } finally {
                fos.close();
            }
            return this;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // A body never spooled writes nothing; the pooled buffer is returned and the file
            // stream closed even if the copy fails.
            if (tempFile != null) {
                InputStream is = new FileInputStream(tempFile);
                byte[] buffer = SharedBufferPool.getDefaultBuffer();
                try {
                    IOUtils.copyLarge(is, out, buffer);
                } finally {
                    SharedBufferPool.returnBuffer(buffer);
                    IOUtils.closeQuietly(is);
                }
            }
        }

        @Override
        public InputStream openStream() {
            // A missing file surfaces as its FileNotFoundException, rethrown undeclared; the
            // caller must close the returned stream.
            try {
                return new FileInputStream(tempFile);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public long getSize() {
            return tempFile != null ? tempFile.length() : 0;
        }

        @Override
        protected void finalize() throws Throwable {
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                Logger2.d("JadeMail", "Delete RFC822 temp file failed!");
            }
            super.finalize();
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static class InMemoryBody extends MessageBody {
        private MemoryBuffer buffer;

        public InMemoryBody(SendMailRequest message) {
            super(message);
        }

        public MessageBody loadToMemory(long measuredSize) throws BaseMailException, IOException {
            // Presized to the measured length; from loadWithLock that is at most 204800, so the
            // int conversion keeps it, and the buffer still grows if the output runs longer.
            buffer = new MemoryBuffer(Long.valueOf(measuredSize).intValue());
            MimeWriter.writeMessage(source, buffer, true);
            return this;
        }

        @Override
        public void writeTo(OutputStream os) throws IOException {
            // Like openStream, this needs loadToMemory to have run first, since buffer is null
            // until then.
            buffer.writeTo(os);
        }

        @Override
        public InputStream openStream() {
            return buffer.toInputStream();
        }

        @Override
        public long getSize() {
            return buffer != null ? buffer.size() : 0l;
        }

        private class MemoryBuffer extends ByteArrayOutputStream {
            private MemoryBuffer(int size) {
                super(size);
            }

            public InputStream toInputStream() {
                // Wraps the internal array without copying, limited to the bytes written so far.
                return new ByteArrayInputStream(buf, 0, count);
            }
        }
    }
}

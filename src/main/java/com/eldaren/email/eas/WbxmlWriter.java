/*
 * Serializes EAS requests as WBXML, writing the header as soon as the writer is built. A started
 * tag is held as pending until the next call shows whether it has content: a nested tag, text, a
 * stream or opaque data writes it with the content flag 0x40 and later an END byte, while an
 * immediate endTag writes it bare as an empty element with no END. A SWITCH_PAGE is written only
 * when a tag's code page differs from the last one written. In debug builds a stack of open tags
 * mirrors the output for logging.
 */
package com.eldaren.email.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.convert.stream.LimitedInputStream;
import com.eldaren.email.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

public class WbxmlWriter {
    private final OutputStream out;
    /**
     * Tag started but not yet written; null when nothing is pending.
     */
    private EasTag pendingTag = null;

    /**
     * Page taken to be in effect after the header; a tag on any other page gets a SWITCH_PAGE
     * before it.
     */
    private WbxmlCodePage currentCodePage = WbxmlCodePage.AirSync;

    private static final boolean DEBUG = Logger2.DEBUG;
    /**
     * Pushed and popped only when DEBUG is on, and used only to print closing tags.
     */
    private Stack<EasTag> tagStack = new Stack<EasTag>();

    public WbxmlWriter(OutputStream out) {
        this.out = out;
        writeHeader();
    }

    /**
     * Buffers in memory; toByteArray works only for writers built on a ByteArrayOutputStream, as
     * this one is.
     */
    public WbxmlWriter() {
        this(new ByteArrayOutputStream());
    }

    private void writeHeader() {
        writeByte(3); // WBXML version 1.3
        writeByte(1); // unknown public identifier
        writeByte(106); // UTF-8 charset
        writeByte(0); // empty string table
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public WbxmlWriter startTag(EasTag tag) {
        // Any tag still pending becomes a parent, since the new tag is nested inside it.
        writePendingTag(true);
        pendingTag = tag;
        return this;
    }

    public WbxmlWriter endTag() {
        // With nothing pending, the last opened tag has content and is closed with END; with a tag
        // pending, it had none and is written as an empty element instead.
        if (pendingTag == null) {
            writeEndTag();
        } else {
            writePendingTag(false);
        }
        return this;
    }

    /**
     * writeText writes nothing for null or empty content, so the tag then comes out empty.
     */
    public WbxmlWriter writeTextTag(EasTag tag, String content) throws UnsupportedEncodingException {
        startTag(tag);
        writeText(content);
        endTag();
        return this;
    }

    public WbxmlWriter start(EasTag tag) {
        return startTag(tag);
    }

    public WbxmlWriter end() {
        return endTag();
    }

    public WbxmlWriter data(EasTag tag, String content) throws UnsupportedEncodingException {
        return writeTextTag(tag, content);
    }

    public WbxmlWriter writeStreamTag(EasTag tag, InputStream in) {
        startTag(tag);
        // Forces the tag out with the content flag so the inline string follows it; endTag then
        // finds nothing pending and writes END.
        writePendingTag(true);
        writeByte(3); // STR_I
        writeStreamContent(in);
        writeByte(0); // string terminator
        endTag();
        return this;
    }

    /**
     * Opens no tag of its own: the data becomes content of the pending or current tag, and only
     * length bytes are read from the stream.
     */
    public WbxmlWriter writeOpaque(InputStream in, int length) {
        writePendingTag(true);
        writeByte(195); // OPAQUE
        writeLength(length);
        writeStreamContent(new LimitedInputStream(in, 0, length, null));
        return this;
    }

    private void writePendingTag(boolean hasChild) {
        if (pendingTag != null) {
            WbxmlCodePage page = pendingTag.getCodePage();
            if (currentCodePage != page) {
                writeByte(0); // SWITCH_PAGE
                writeByte(page.getId());
                currentCodePage = page;
            }
            // Example: a token of 0x05 with children is written as 0x45.
            writeByte(hasChild ? pendingTag.getToken() | 0x40 : pendingTag.getToken());
            if (DEBUG) {
                if (hasChild) {
                    Logger2.debug("Serializer", "<" + pendingTag + ">");
                    tagStack.push(pendingTag);
                } else {
                    Logger2.debug("Serializer", "<" + pendingTag + "/>");
                }
            }
            pendingTag = null;
        }
    }

    private void writeEndTag() {
        writeByte(1); // END
        if (DEBUG) {
            Logger2.debug("Serializer", "</" + String.valueOf(tagStack.pop()) + ">");
        }
    }

    public void writeText(String content) throws UnsupportedEncodingException {
        if (!TextUtils2.isEmpty(content)) {
            writePendingTag(true);
            writeStringContent(content);
        }
    }

    private void writeStringContent(String content) throws UnsupportedEncodingException {
        writeByte(3); // STR_I
        writeBytes(content.getBytes("UTF-8"));
        writeByte(0); // string terminator
        if (DEBUG) {
            Logger2.debug("Serializer", content);
        }
    }

    // Writes the length as a WBXML multi-byte integer, most significant group first.
    private void writeLength(int len) {
        int sum = len;
        byte[] byteBuffer = new byte[5];
        int i = 0;
        do {
            // Seven bits per byte, least significant group first into the buffer; five bytes hold
            // any 32-bit value. Example: 300 gives groups 44 and 2, written as 0x82 then 0x2C; 0
            // gives the single byte 0x00.
            byteBuffer[i++] = (byte) (sum & 127);
            sum >>= 7;
        } while (sum != 0);

        // Every byte but the last has the continuation bit set.
        while (i > 1) {
            --i;
            this.writeByte((byteBuffer[i] | 0x80));
        }

        this.writeByte(byteBuffer[0]);
        if (DEBUG) {
            Logger2.debug("Serializer", "Opaque length:" + len);
        }
    }

    private void writeStreamContent(InputStream in) {
        ByteArrayOutputStream dst = null;
        if (DEBUG) {
            dst = new ByteArrayOutputStream();
        }
        // The borrowed buffer goes back to the pool in finally, even when a read fails.
        byte[] buffer = SharedBufferPool.getBuffer(16384);
        try {
            int n = 0;
            while ((n = in.read(buffer)) != -1) {
                writeBytesRange(buffer, 0, n);
                if (DEBUG) {
                    dst.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            SharedBufferPool.returnBuffer(buffer);
        }
        if (DEBUG) {
            Logger2.debug("Serializer", dst.toString());
        }
    }

    private void writeByte(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void writeBytes(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void writeBytesRange(byte[] array, int offset, int length) throws IOException {
        out.write(array, offset, length);
    }

    public byte[] toByteArray() {
        // Throws IllegalStateException for writers built on a caller-supplied stream that is not a
        // ByteArrayOutputStream.
        if (out instanceof ByteArrayOutputStream) {
            return ((ByteArrayOutputStream) out).toByteArray();
        } else {
            throw new IllegalStateException();
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

package com.eldaren.email.eas;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the WBXML body of one EAS response, one token at a time. The reader is the counterpart of
 * WbxmlWriter: tags carry the 0x40 content bit, text is an inline string (STR_I) or OPAQUE data,
 * and every element with content ends with END. The body is opened lazily, on the first read.
 */
public class WbxmlDecoder implements EasException2 {
    /** Returned by nextEvent when the current element ends; its END token is consumed. */
    public static final int END = 2;
    /** Returned by nextEvent when the document has no more tokens. */
    public static final int END_DOCUMENT = 1;
    /** Returned by nextEvent when a start tag follows; it is left for readTag. */
    public static final int START_TAG = 0;
    /** Returned by nextEvent when text or opaque data follows. */
    public static final int TEXT = 3;

    private static final int SWITCH_PAGE = 0x00;
    private static final int END_TOKEN = 0x01;
    private static final int ENTITY = 0x02;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;

    private final HttpConnection connection;
    private InputStream in;
    private boolean headerRead;
    private int pageId = 0;
    private int peeked = -2;
    private long offset;
    /** Whether the start tag last returned by readTag has content (and so an END to come). */
    private boolean tagHasContent;
    private EasTag lastTag;
    /**
     * Set when the last tag read was written empty: the next nextEvent reports its end, as if
     * the element had been written with content and END.
     */
    private boolean emptyPending;

    public WbxmlDecoder(HttpConnection connection) {
        this.connection = connection;
    }

    private InputStream input() {
        if (in == null) {
            in = connection.getInputStream();
        }
        return in;
    }

    private int readByte() {
        int b;
        if (peeked != -2) {
            b = peeked;
            peeked = -2;
        } else {
            try {
                b = input().read();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        if (b >= 0) {
            offset++;
        }
        return b;
    }

    private int peekByte() {
        if (peeked == -2) {
            try {
                peeked = input().read();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        return peeked;
    }

    private int readRequiredByte() {
        int b = readByte();
        if (b < 0) {
            throw sneakyThrow(new EasParseException("unexpected end of the WBXML stream at byte " + offset));
        }
        return b;
    }

    private int readMultiByteInt() {
        int result = 0;
        int b;
        do {
            b = readRequiredByte();
            result = (result << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return result;
    }

    /**
     * Reads the version, public id, charset and string table. An empty body has no header.
     */
    private boolean readHeader() {
        if (!headerRead) {
            if (peekByte() < 0) {
                return false;
            }
            readByte(); // version
            readMultiByteInt(); // public id
            readMultiByteInt(); // charset
            int tableLength = readMultiByteInt();
            for (int i = 0; i < tableLength; i++) {
                readRequiredByte();
            }
            headerRead = true;
        }
        return true;
    }

    /**
     * Consumes SWITCH_PAGE tokens and returns the next token without consuming it, or -1 at the
     * end of the stream.
     */
    private int peekToken() {
        if (!readHeader()) {
            return -1;
        }
        int b = peekByte();
        while (b == SWITCH_PAGE) {
            readByte();
            pageId = readRequiredByte();
            b = peekByte();
        }
        return b;
    }

    /**
     * Reads the next start tag. Returns null at the end of the stream, or for a token that is not
     * a tag known on the current code page (the unknown element is still entered, so skip() can
     * pass over it).
     */
    public EasTag readTag() {
        int b = peekToken();
        if (b < 0 || b == END_TOKEN || b == STR_I || b == OPAQUE || b == ENTITY) {
            return null;
        }
        readByte();
        tagHasContent = (b & 0x40) != 0;
        emptyPending = !tagHasContent;
        if ((b & 0x80) != 0) {
            throw sneakyThrow(new EasParseException("WBXML attributes are not used by ActiveSync"));
        }
        lastTag = EasTag.fromCode(pageId, b & 0x3f);
        return lastTag;
    }

    /**
     * Returns END (2) and consumes the END token when the current element closes, END_DOCUMENT (1)
     * when the stream is exhausted, TEXT (3) before content, or START_TAG (0) before a child tag.
     */
    public int nextEvent() throws UnsupportedEncodingException {
        if (emptyPending) {
            emptyPending = false;
            return END;
        }
        int b = peekToken();
        if (b < 0) {
            return END_DOCUMENT;
        }
        if (b == END_TOKEN) {
            readByte();
            return END;
        }
        if (b == STR_I || b == OPAQUE || b == ENTITY) {
            return TEXT;
        }
        return START_TAG;
    }

    /**
     * Reads the first tag of the document and checks that it is the expected one. An empty body
     * gives ResponseException.
     */
    public void expectTag(EasTag tag) throws EasParseException, UnsupportedEncodingException {
        if (!readHeader()) {
            throw new ResponseException("empty response stream, expected " + tag);
        }
        EasTag actual = readTag();
        if (actual != tag) {
            throw new EasParseException("expected tag " + tag + " but found " + actual);
        }
    }

    /**
     * Reads the text content of the current element and its END token. An element written empty
     * gives "".
     */
    public String readString() throws UnsupportedEncodingException {
        return readContent().toString("UTF-8");
    }

    private ByteArrayOutputStream readContent() throws UnsupportedEncodingException {
        emptyPending = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!tagHasContent) {
            return bytes;
        }
        while (true) {
            int b = peekToken();
            if (b < 0) {
                throw sneakyThrow(new EasParseException("unexpected end of the WBXML stream in " + lastTag));
            }
            readByte();
            if (b == END_TOKEN) {
                break;
            } else if (b == STR_I) {
                int c;
                while ((c = readRequiredByte()) != 0) {
                    bytes.write(c);
                }
            } else if (b == OPAQUE) {
                int length = readMultiByteInt();
                for (int i = 0; i < length; i++) {
                    bytes.write(readRequiredByte());
                }
            } else if (b == ENTITY) {
                byte[] ch = new String(Character.toChars(readMultiByteInt())).getBytes("UTF-8");
                bytes.write(ch, 0, ch.length);
            } else {
                throw sneakyThrow(new EasParseException("unexpected tag inside the text of " + lastTag));
            }
        }
        tagHasContent = false;
        return bytes;
    }

    public byte[] readBytes() throws UnsupportedEncodingException {
        return readContent().toByteArray();
    }

    public int readInt() throws EasParseException, UnsupportedEncodingException {
        String text = readString().trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new EasParseException("not an integer in " + lastTag + ": " + text);
        }
    }

    public double readDouble() throws EasParseException, UnsupportedEncodingException {
        String text = readString().trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new EasParseException("not a number in " + lastTag + ": " + text);
        }
    }

    /**
     * A number, or an EAS date-time (2010-03-01T12:00:00.000Z or 20100301T120000Z) as milliseconds
     * since the epoch. Text that is neither gives -1.
     */
    public long readLong() throws EasParseException, UnsupportedEncodingException {
        String text = readString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return parseDateTime(text);
        }
    }

    public long readUnsignedLong() throws EasParseException, UnsupportedEncodingException {
        String text = readString().trim();
        try {
            return Long.parseUnsignedLong(text);
        } catch (NumberFormatException e) {
            throw new EasParseException("not an unsigned number in " + lastTag + ": " + text);
        }
    }

    private static long parseDateTime(String text) {
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyyMMdd'T'HHmmss'Z'"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return -1;
    }

    /**
     * The content of the current element as a stream: the bytes of one inline string or one
     * opaque block. When the stream has been read to its end, the element's END token has been
     * consumed as well.
     */
    public InputStream readStream() {
        emptyPending = false;
        if (!tagHasContent) {
            return new EmptyStream();
        }
        int b = peekToken();
        if (b == STR_I) {
            readByte();
            return new ContentStream(-1);
        } else if (b == OPAQUE) {
            readByte();
            return new ContentStream(readMultiByteInt());
        } else if (b == END_TOKEN) {
            readByte();
            tagHasContent = false;
            return new EmptyStream();
        }
        throw sneakyThrow(new EasParseException("no stream content in " + lastTag));
    }

    /**
     * Skips the content of the current element, children included, up to and with its END.
     */
    public void skip() throws UnsupportedEncodingException {
        emptyPending = false;
        if (!tagHasContent) {
            return;
        }
        int depth = 1;
        while (depth > 0) {
            int b = peekToken();
            if (b < 0) {
                throw sneakyThrow(new EasParseException("unexpected end of the WBXML stream in " + lastTag));
            }
            readByte();
            if (b == END_TOKEN) {
                depth--;
            } else if (b == STR_I) {
                while (readRequiredByte() != 0) {
                    // skip the string
                }
            } else if (b == OPAQUE) {
                int length = readMultiByteInt();
                for (int i = 0; i < length; i++) {
                    readRequiredByte();
                }
            } else if (b == ENTITY) {
                readMultiByteInt();
            } else if ((b & 0x40) != 0) {
                depth++;
            }
        }
        tagHasContent = false;
    }

    /**
     * Sets the code page that following tag tokens are read on.
     */
    public void switchPage(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Ends the reading of the response: the body stream is closed. Parsers call this in finally.
     */
    public void closeResponse() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger2.d(Logger2.LogCategory.EAS, "close response stream fail: %s", e.toString());
            }
        }
    }

    /**
     * Records where a parse failed: the byte offset and the last tag read.
     */
    public void logParseFailure() {
        Logger2.w(Logger2.LogCategory.EAS, "WBXML parse stopped at byte %d after tag %s", offset, lastTag);
    }

    /**
     * The content of an element that has none: readers can tell an empty value from an empty
     * read by its type.
     */
    public static class EmptyStream extends InputStream {
        @Override
        public int read() {
            return -1;
        }
    }

    private class ContentStream extends InputStream {
        /** Bytes left of an opaque block, or -1 for an inline string ended by a zero byte. */
        private int remaining;
        private boolean finished;

        ContentStream(int length) {
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (finished) {
                return -1;
            }
            int b;
            if (remaining < 0) {
                b = readRequiredByte();
                if (b == 0) {
                    finish();
                    return -1;
                }
            } else {
                if (remaining == 0) {
                    finish();
                    return -1;
                }
                b = readRequiredByte();
                remaining--;
            }
            return b;
        }

        private void finish() {
            finished = true;
            // any further content up to the END of the element
            int b = peekToken();
            while (b == STR_I || b == OPAQUE) {
                readByte();
                if (b == STR_I) {
                    while (readRequiredByte() != 0) {
                        // drop
                    }
                } else {
                    int length = readMultiByteInt();
                    for (int i = 0; i < length; i++) {
                        readRequiredByte();
                    }
                }
                b = peekToken();
            }
            if (b == END_TOKEN) {
                readByte();
            }
            tagHasContent = false;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

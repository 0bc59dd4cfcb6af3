package com.eldaren.email.exchange.eas;

import com.eldaren.email.exchange.eas.commandstatus.AccessDeniedException;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.commandstatus.CommonCommandStatus;
import com.eldaren.email.exchange.eas.commandstatus.ItemNotFoundException;
import com.eldaren.email.exchange.eas.commandstatus.ProvisionRequiredException;
import com.eldaren.email.exchange.eas.commandstatus.WipeDeviceRequiredException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.io.FixedLengthInputStream;
import com.eldaren.email.utils.common.PooledByteArrayOutStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

public class EasParser {
    private static final byte[] emptyBytes = new byte[0];
    private final PooledByteArrayOutStream buffer = new PooledByteArrayOutStream(emptyBytes);

    public int expectedTag = Integer.MIN_VALUE;

    private boolean logEnabled = LogUtils.DEBUG;
    private String logTag = "EAS Parser";
    private int depth;
    private String[] tagStack = new String[32];
    private int[] tagIdStack = new int[32];
    private int peekedByte = Integer.MIN_VALUE;
    private InputStream input;
    private static String[][] tagTable;
    private String[] tagNameTable;

    public byte[] opaqueValue;
    public String stringValue;
    public int tag;
    public String tagName;
    public int page;
    public int tagCode;
    public int intValue;
    // 1: end of document, 2: start tag, 3: end tag, 4: text
    public int state;
    public boolean pendingEnd;

    @SneakyThrows
    protected void checkCommandStatus(int status) {

        CommonCommandStatus commonStatus = CommonCommandStatus.fromCode(status);

        if(commonStatus.isProvisionRequired()){
            throw new ProvisionRequiredException(status);
        }

        if(commonStatus.isWipeDeviceRequired()){
            throw new WipeDeviceRequiredException(status);
        }

        if(commonStatus.isItemNotFound()){
            throw new ItemNotFoundException(status);
        }

        if(commonStatus.isBadSyncKey()){
            throw new BadSyncKeyException(status);
        }

        if(commonStatus.isAccessDenied()){
            throw new AccessDeniedException(status);
        }

        throw new CommandStatusException(status);
    }

    protected InputStream getInput() {
        return input;
    }

    @SneakyThrows
    protected void closeInput() {
        if (input != null) {
            input.close();
        }
    }

    /**
     * Reads the value of the current tag via {@link #readString()} and returns
     * the last opaque data that was read.
     * @return the opaque bytes
     */
    public byte[] getOpaqueBytes() {
        opaqueValue = null;
        readString();
        return opaqueValue;
    }


    /**
     * To be called immediately after reading a start tag.
     * Reads the text value up to the corresponding END tag.
     * @return The text value, or an empty string if the tag has no value.
     */
    @SneakyThrows
    public String readString() {
        String result;
        advance(false);
        if (state == 3) {
            result = "";
            if (logEnabled) logLine("No value for tag: " + tagNameTable[tag - 5]);
        } else {
            result = stringValue;
            advance(false);
            if (state != 3) {
                throw new IOException("No END found!");
            }
        }
        return result;
    }

    /**
     * Reads the next token. For a text or opaque value, returns a stream over
     * its content instead of reading it.
     * @return A stream over the value, or null if the token has no value.
     */
    public InputStream readStream() throws EofException {
        InputStream is = null;
        if (pendingEnd) {
            tagStack[depth--] = null;
            state = 3;
            pendingEnd = false;
        } else {
            stringValue = null;
            tagName = null;

            int id = peekByte();
            // Switch page
            while (id == 0) {
                peekedByte = Integer.MIN_VALUE;

                id = readByteOrEof();
                page = id << 6;
                tagNameTable = tagTable[id];

                id = peekByte();
            }

            peekedByte = Integer.MIN_VALUE;
            switch (id) {
                case -1 :
                    state = 1;
                    break;
                case 1 :
                    // End tag
                    state = 3;
                    popTag();
                    break;
                case 3 :
                    // Inline string
                    state = 4;
                    is = new EasDataInputStream(input);
                    break;
                case 195 :
                    // Opaque:
                    int length = readOpaqueLength();
                    is = new FixedLengthInputStream(input, length, null);
                    break;
                default :
                    state = 2;
                    pushTag(id);
                    break;
            }
        }
        return is;
    }

    /**
     * To be called immediately after reading a start tag. Reads the integer
     * value up to the corresponding END tag.
     * @return The value, or 0 if the tag has no value.
     */
    @SneakyThrows
    public int readInt() {
        int result = 0;
        advance(true);
        if (state != 3) {
            result = intValue;
            advance(false);
            if (state != 3) {
                throw new IOException("No END found!");
            }
        }
        return result;
    }

    /**
     * Reads until the next start tag, or until the end tag of the given tag.
     * @param tagId The tag whose end stops the search.
     * @return The page-qualified code of the start tag found, or 3 if an end
     * tag was reached.
     */
    @SneakyThrows
    public int seekTag(int tagId) {
        int result = 3;
        expectedTag = tagId & 0x3F;
        while (advance(false) != 1) {
            if (state == 2) {
                result = tagCode = page | tag;
                return result;
            } else if (state == 3 && tag == expectedTag) {
                return result;
            }
        }
        if (expectedTag != 0) {
            throw new EodException();
        }

        return result;
    }

    /**
     * Skips the contents of the current tag; will keep read from the
     * {@link #getInput() input stream} until the end of the current tag.
     */
    @SneakyThrows
    public void skipElement() {
        int topTag = tag;
        while (advance(false) != 1) {
            if (state == 3 && tag == topTag) {
                return;
            }
        }
        throw new EofException();
    }

    /**
     * Skips every element until the end of the given tag is reached.
     * @param targetTag The tag whose end stops the skipping.
     */
    protected void skipUntilTag(int targetTag) {
        while (seekTag(targetTag) != 3) {
            skipElement();
        }
    }

    /**
     * Sets the input stream of the parser. If buffered is true, the stream is
     * wrapped in a {@link BufferedInputStream} and the WBXML header is read.
     */
    @SneakyThrows
    public void setInput(InputStream input, boolean buffered) {
        if (buffered) {
            this.input = new BufferedInputStream(input);
        } else {
            this.input = input;
        }
        if ((input != null) && buffered) {
            try {

                readByteOrEof(); // version
            } catch (EofException e) {
                // The document was empty.
                throw new EmptyStreamException();
            }

            readMultiByteInt();// public id
            readMultiByteInt(); // charset
            readMultiByteInt(); // string table length, 0
        }

        String[] noTable = tagTable[0];
        tagNameTable = noTable;

    }

    protected void logLine(String s) {
        final int indexOfNewLine = s.indexOf('\n');
        final String text = indexOfNewLine > 0 ? s.substring(0, indexOfNewLine) : s;
        LogUtils.log(logTag, text);
    }

    protected void logMessage(final String logTag, final String message){
        if(logEnabled) {
            LogUtils.log(logTag, message);
        }
    }

    private void popTag() {
        if (logEnabled) {
            tagName = tagStack[depth];
            logLine("</" + tagName + ">");
        }
        expectedTag = tagIdStack[depth];
        tag = expectedTag;
        depth--;
    }

    /**
     * @param id the raw start tag byte
     */
    private void pushTag(int id) {
        tag = id & 0x03F;
        pendingEnd = (id & 0x040) == 0; // Bit 0x40 is set when the tag has content.
        depth++;

        if (logEnabled) {
            tagName = tagNameTable[tag - 5];
            tagStack[depth] = tagName;
            logLine("<" + tagName + (pendingEnd ? "/" : "") + '>');
        }

        tagIdStack[depth] = tag;
    }

    /**
     * Reads the next token.
     * @param advances Whether an inline value is read as an integer rather than a string.
     * @return The new parser state.
     */
    private int advance(boolean advances) throws EofException, UnsupportedEncodingException {
        if (pendingEnd) {
            tagStack[depth--] = null;
            state = 3;
            pendingEnd = false;
        } else {
            stringValue = null;
            tagName = null;

            int id = peekByte();
            // Switch page
            while (id == 0) {
                peekedByte = Integer.MIN_VALUE;

                id = readByteOrEof();
                page = id << 6;
                tagNameTable = tagTable[id];

                id = peekByte();
            }

            peekedByte = Integer.MIN_VALUE;
            switch (id) {
                case -1 :
                    state = 1;
                    break;
                case 1 :
                    // End tag
                    state = 3;
                    popTag();
                    break;
                case 3 :
                    // Inline string
                    state = 4;
                    if (advances) {
                        intValue = readInlineInt();
                    } else {
                        stringValue = readStringValue();
                    }

                    if (logEnabled) {
                        tagName = tagNameTable[tag - 5];
                        logLine(tagName + ": " + (advances ? Integer.toString(intValue) : stringValue));
                    }
                    break;
                case 195 :
                    // Opaque:
                    int length = readOpaqueLength();

                    opaqueValue = readOpaqueBytes(length);

                    if (logEnabled) {
                        tagName = tagNameTable[tag - 5];
                        logLine(tagName + ": (opaque:" + length + ") ");
                    }
                    break;
                default :
                    state = 2;
                    pushTag(id);
                    break;
            }
        }

        return state;
    }

    @SneakyThrows
    private int readRawByte() {
        return input.read();
    }

    /**
     * Returns the next byte without consuming it, reading it from the stream
     * if it has not been read yet.
     *
     * @return The next byte to read.
     */
    private int peekByte() {
        int id;
        if (peekedByte == Integer.MIN_VALUE) {
            peekedByte = readRawByte();
        }
        id = peekedByte;
        return id;
    }

    private int readByteOrEof() throws EofException {
        int b = readRawByte();
        if (b != -1) {
            return b;
        } else {
            throw new EofException();
        }
    }

    /**
     * Parses a zero-terminated decimal integer, optionally negative.
     * @return The integer read.
     */
    @SneakyThrows
    private int readInlineInt() throws EofException {
        int result = 0;
        boolean negative = false;
        while (true) {
            int b = readByteOrEof();
            if (b == 0) {
                return negative ? -result : result;
            } else if (b >= '0' && b <= '9') {
                result = result * 10 + b - '0';
            } else if (b == '-') {
                negative = true;
            } else {
                throw new IOException("Non integer");
            }
        }
    }

    /**
     * Reads a multi-byte integer.
     * @return The parsed integer.
     */
    private int readMultiByteInt() throws EofException {
        int b;
        int i = 0;

        do {
            b = readByteOrEof();
            i = (i << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return i;
    }

    /**
     * Reads the length of an opaque value.
     * @return The length, never negative.
     */
    @SneakyThrows
    private int readOpaqueLength() {
        int length = readMultiByteInt();
        if (length < 0) {
            throw new EasParserException("Invalid opaque length");
        }
        return length;
    }

    /**
     * Reads the given number of opaque bytes, growing the buffer as data arrives.
     * @param length The number of bytes to read.
     * @return The bytes read.
     */
    private byte[] readOpaqueBytes(int length) throws EofException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        for (int i = 0; i < length; ++i) {
            out.write(readByteOrEof());
        }
        return out.toByteArray();
    }

    protected void expectDocumentTag(int tag) throws EasParserException {
        int rootTag = seekTag(0);
        if (rootTag != tag) {
            throw new EasParserException("Eas start document tag error");
        }
    }

    /**
     * Parses a zero-terminated UTF-8 string from the stream.
     * @return The decoded string.
     * @throws EofException if the input stream ends before the zero terminator.
     */
    @SneakyThrows
    private String readStringValue() throws EofException, UnsupportedEncodingException {
        byte[] buffer = ByteBufferPool.obtain();
        try {
            this.buffer.setBuffer(buffer);
            while (true) {
                int b = readRawByte();
                if (b == 0) {
                    this.buffer.flush();
                    String out = this.buffer.toString("UTF-8");
                    this.buffer.close();
                    return out;
                } else if (b == -1) {
    				throw new EofException();
                }
                this.buffer.write(b);
            }
        } finally {
            ByteBufferPool.recycle(buffer);
        }
    }

    static {
        tagTable = new String[Tags.PAGES.length + 1][];
        int length = Tags.PAGES.length;
        for (int i = 0; i < length; i++) {
            String[] tagTable = Tags.PAGES[i];
            if (tagTable.length > 0) {
                EasParser.tagTable[i] = tagTable;
            }
        }
    }

    /**
     * Creates a parser that continues reading the input of the given parser.
     * <b>The input stream is not buffered again.</b>
     * @param parser The parser whose input is used.
     */
    public EasParser(EasParser parser) {
        setInput(parser.getInput(), false);
    }

    public EasParser(InputStream input) {
        setInput(input, true);
    }

    public static class EasParserException extends IOException{
        public EasParserException(){
            super("WBXML format error");
        }

        public EasParserException(String message){
            super(message);
        }
    }

    public static class EmptyStreamException extends EofException {};

    public static class EofException extends IOException {}

    public static class EodException extends IOException {}
}

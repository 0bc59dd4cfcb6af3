/*
 * Parses IMAP server responses one byte at a time from the connection's input stream, building
 * each line into a Response of nested elements: atoms, quoted strings, bracketed lists and
 * literals. Every byte taken through readByte is also copied into rawOutput, and elements keep
 * start and end offsets into that copy instead of their own text. readResponse resets the copy,
 * parses one line recursively through parseElements and parseElement, and queues untagged
 * responses. readCommandResponses and awaitTagged call readResponse repeatedly until a tagged
 * completion arrives. Literal bodies go to the literal callback when one is set.
 */
package com.eldaren.email.imap.elements;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.log.DiscourseLogger;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.LiteralCallback;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.common.PeekableInputStream;
import com.eldaren.email.utils.email.ProgressCallback;
import com.eldaren.email.utils.io.FixedLengthInputStream;
import com.eldaren.email.utils.common.PooledByteArrayOutStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ResponseParser {

    /**
     * Untagged responses queued by readResponse across calls; they stay here until clearResponses
     * releases and drops them.
     */
    private final LinkedList<Response> responses;
    /**
     * Pooled 20480-byte array that backs rawOutput; finalize returns it to the pool.
     */
    private byte[] buffer;
    private final DiscourseLogger logger;
    private final PeekableInputStream input;
    /**
     * Scratch space reused by readUntil, which clears it at the start of each call.
     */
    private final StringBuilder textBuffer;
    /**
     * Copy of every byte consumed through readByte for the current response; element start and end
     * offsets index into it.
     */
    private ByteArrayOutputStream rawOutput;
    private ProgressCallback progressCallback;
    private LiteralCallback literalCallback;
    private ImapConnection connection;

    public ResponseParser(ImapConnection connection) {
        this.responses = new LinkedList<Response>();
        this.textBuffer = new StringBuilder();
        this.logger = connection.getLogger();
        // Wrapped so the parser can look at the next byte without consuming it.
        this.input = new PeekableInputStream(connection.getInputStream());
        this.connection = connection;
        this.buffer = ByteBufferPool.obtain(20480);
        this.rawOutput = new PooledByteArrayOutStream(buffer);
    }

    private static IOException newEndOfStreamException() {
        if (!LogUtils.SILENT) {
            LogUtils.debug("Postbox", "End of stream reached");
        }
        return new IOException("End of stream reached");
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setLiteralCallback(LiteralCallback callback) {
        this.literalCallback = callback;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        ByteBufferPool.recycle(this.buffer);
    }

    /**
     * Looks ahead without consuming, so nothing is recorded in rawOutput or the log; end of stream
     * becomes an IOException.
     */
    private int peekByte() throws IOException {
        int b = this.input.peek();
        if (b == -1) {
            throw newEndOfStreamException();
        }
        return b;
    }

    /**
     * Every byte the parser consumes must pass through here, or rawOutput offsets fall out of step
     * with the stream.
     */
    private int readByte() throws IOException {
        int b = this.input.read();
        if (b == -1) {
            throw newEndOfStreamException();
        }

        this.rawOutput.write(b);

        if (LogUtils.PROTOCOL_LOGGING && logger != null) {
            this.logger.appendByte(b);
        }

        return b;
    }

    public void clearResponses() {
        for (Response response : responses) {
            response.release();
        }
        responses.clear();
    }

    public Response readResponse()
            throws ImapConnectionClosedException,
            ImapParseException, IOException {
        // Element offsets are relative to this reset, so it must happen before parsing starts.
        rawOutput.reset();
        try {
            Response response = parseResponse();
            connection.setTimestamp(System.currentTimeMillis());

            if (LogUtils.PROTOCOL_LOGGING) {
                LogUtils.info(ImapConnection.TAG, connection.getShortId() + " <<< " + response.toString());
            }
            // Only untagged responses are queued; tagged ones are just returned. An untagged BYE
            // is thrown and never queued.
            if (!response.isTagged()) {
                if (response.matchesAt(1, "BYE")) {
                    LogUtils.info("Postbox", "IMAP connection %s receive BYE", connection.getShortId());
                    throw new ImapConnectionClosedException(false, response.toString());
                }
                responses.add(response);
            }
            return response;
        } catch (IOException e) {
            // Both failure kinds dump the connection log before the exception is rethrown.
            connection.dumpLog();
            throw e;
        } catch (ImapException e) {
            connection.dumpLog();
            throw e;
        }
    }

    /**
     * The byte is consumed and recorded even when it does not match.
     */
    private void expect(char ch) throws IOException {
        int b = readByte();
        if (ch != b) {
            throw new IOException(String.format
                    ("Expected %04x (%c) but got %04x (%c)", (int) ch, ch,
                            b, (char) b));
        }
    }

    /**
     * Read up until the given terminator, discarding the terminator. Result may
     * be empty.
     *
     * @param terminator The terminator.
     * @return String of acquired characters.
     */

    private String readUntil(char terminator) throws IOException {
        // The terminator is consumed and recorded in rawOutput but not returned; each byte is
        // widened to a char from 0 to 255.
        textBuffer.setLength(0);
        while (true) {
            int ch = readByte();
            if (ch == terminator) {
                return textBuffer.toString();
            }
            textBuffer.append((char) ch);
        }
    }

    // '\uffff' never matches a byte, so elements are read up to the end of the line.
    private Response parseResponse() throws ImapParseException, IOException {
        ImapElement[] elements = parseElements('\uffff');
        return Response.create(rawOutput.toString(), elements);
    }

    /**
     * Consumes and drops the spaces between elements. Stops without consuming endChar, leaving it
     * for the caller's expect, or after parseElement has consumed a line end. For "(A B)",
     * parseList consumes "(", this loop returns atoms A and B, then stops at ")".
     */
    private ImapElement[] parseElements(char endChar) throws ImapParseException, IOException {
        List<ImapElement> results = new LinkedList<ImapElement>();
        while (true) {
            int ch = peekByte();
            if (ch == endChar) {
                break;
            }
            if (ch == ' ') {
                readByte();
            } else {
                ImapElement element = parseElement();
                if (element != null) {
                    results.add(element);
                } else {
                    break;
                }
            }
        }
        return results.toArray(new ImapElement[results.size()]);
    }

    /**
     * Dispatches on the first byte without consuming it; null tells parseElements that a line end
     * was consumed.
     */
    private ImapElement parseElement() throws ImapParseException, IOException {
        int ch = peekByte();
        switch (ch) {
            case '(':
                return parseList('(', ')');
            case '[':
                return parseList('[', ']');
            case '"':
                return parseQuotedString();
            case '{':
                return parseLiteral();
            // CR must be followed by LF or expect throws; a bare LF is also accepted as a line
            // end.
            case '\r':
                readByte();
                expect('\n');
                return null;
            case '\n':
                readByte();
                return null;
            default:
                return parseAtom();
        }
    }

    private ImapList parseList(char startChar, char endChar) throws ImapParseException, IOException {
        // Offsets include both brackets: with five bytes already read, "[X]" gives start 5 and end
        // 8.
        int start = rawOutput.size();
        expect(startChar);
        ImapElement[] result = parseElements(endChar);
        expect(endChar);
        int end = rawOutput.size();
        return new ImapList(result, start, end);
    }

    private ImapString parseAtom() throws ImapParseException, IOException {
        int start = rawOutput.size();
        while (true) {
            int ch = peekByte();
            // A bracket inside an atom is skipped through the first closing bracket, so
            // "BODY[TEXT]" stays one atom; nested brackets are not counted.
            if (ch == '[') {
                skipUntil(']');
                continue;
            }
            // Delimiters end the atom without being consumed, so the caller sees them next.
            if (ch == '(' || ch == ')' || ch == '{' || ch == ' '
                    || ch == ']' || ch == '%' || ch == '"' || (ch >= 0 && ch <= 31) || ch == 0x7f) {
                break;
            }
            readByte();
        }
        // Nothing consumed means the first byte was a delimiter, such as a stray ")", which is a
        // parse error.
        if (start == rawOutput.size()) {
            throw new ImapParseException("Expected string, none found.");
        }
        return new ImapString(start, rawOutput.size());
    }

    /**
     * Consumes up to and including end; reaching end of stream throws from readByte.
     */
    private void skipUntil(char end) throws IOException {
        while (readByte() != end) ;
    }

    /**
     * The offsets cover only the content. For "abc" with the opening quote at offset 0, start is 1
     * and end is 4, so the closing quote is excluded. A backslash skips the next byte, so an
     * escaped quote does not end the string.
     */
    private ImapString parseQuotedString() throws IOException {
        expect('"');
        int start = rawOutput.size();
        int ch;
        // Escapes are skipped, not decoded, so the offsets still cover the backslashes.
        while ((ch = readByte()) != '"') {
            if (ch == '\\') {
                readByte();
            }
        }
        int end = rawOutput.size() - 1;
        return new ImapString(start, end);
    }

    private Literal parseLiteral() throws ImapParseException, IOException {
        expect('{');
        int length;
        try {
            // A header of "{12}" yields "12" and a length of 12; non-numeric text becomes an
            // ImapParseException.
            length = Integer.parseInt(readUntil('}'));
        } catch (NumberFormatException e) {
            throw new ImapParseException("Invalid length in literal");
        }
        // The length header must end in CR LF before the literal bytes begin.
        expect('\r');
        expect('\n');
        // Reads straight from input and bypasses readByte, so literal bytes are neither added to
        // rawOutput nor logged.
        FixedLengthInputStream lengthInput = new FixedLengthInputStream(this.input, length, this.progressCallback);
        Literal result;
        // When a callback is set, the stream goes to the callback and the result is always
        // Literal.DUMMY. Otherwise Literal.create builds the result from the stream and the
        // length.
        if (literalCallback != null) {
            this.literalCallback.onLiteral(lengthInput, null);
            // Reads what the callback left on the stream into a pooled scratch buffer, up to that
            // buffer's size, then returns the buffer to the pool.
            byte[] buffer = ByteBufferPool.obtainDefault();
            try {
                IOUtils.read(lengthInput, buffer);
            } finally {
                ByteBufferPool.recycle(buffer);
            }
            result = Literal.DUMMY;
        } else {
            result = Literal.create(lengthInput, length);
        }
        return result;
    }

    private CmdResponses readCommandResponses()
            throws ImapCmdBadException, ImapConnectionClosedException,
            ImapParseException, IOException {
        // Holds the untagged responses and the closing tagged one in arrival order; readResponse
        // also queues the untagged ones in the shared list.
        final LinkedList<Response> responses = new LinkedList<Response>();
        Response tagged = null;
        do {
            final Response r = readResponse();
            responses.add(r);
            if (r.isTagged()) {
                tagged = r;
                break;
            }
        } while (true);

        // The loop exits only through the break, so tagged is set at this point.
        if (tagged.isBad()) {
            throw new ImapCmdBadException(tagged.toString());
        }
        return new CmdResponses(responses, tagged);
    }

    public CmdResponses awaitTagged(String tag)
            throws ImapCmdBadException,
            ImapConnectionClosedException,
            ImapParseException,
            IOException {
        // Batches ending in another command's tag are discarded. When waiting for A2 and A1 OK
        // arrives first, the A1 batch is dropped and reading continues. The call blocks until a
        // match or an exception.
        while (true) {
            CmdResponses responses = readCommandResponses();
            if (responses.getCompletion().getTag().equals(tag)) {
                return responses;
            }
        }
    }
}

/*
 * Tokenizes IMAP server responses from a byte stream one byte at a time: peek looks ahead without
 * moving, consumeByte reads a byte and appends it to the current token, and skipByte reads without
 * appending. Each byte that consumeByte or skipByte takes from the stream is also written to
 * rawBuffer, so rawText can return everything read since the last reset. While a capture is open
 * those bytes are copied into it as well, and replayCapture later feeds them again before the
 * stream is read further. Readers for atoms, numbers, NIL, quoted strings and literals are built
 * on these primitives, and parseToEnd skips the rest of a line. End of stream is always raised as
 * ImapParseException.
 */
package com.eldaren.email.imap.response;

import lombok.SneakyThrows;
import com.eldaren.email.chardetector.CharsetDetector;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.helper.PeekableInputStream;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.utils.common.PooledByteArrayOutStream;
import com.eldaren.email.utils.io.FixedLengthInputStream;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.GrowableBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

class ImapBaseParser {
    /**
     * Bytes of the token being read; consumeByte appends to it and resetToken empties it, so each
     * reader calls resetToken first and turns the token into its result.
     */
    private GrowableBuffer token = new GrowableBuffer(1024);
    /**
     * Memoized result of rawText, cleared by reset so the next call rebuilds it from rawBuffer.
     */
    private String cachedString = null;

    /**
     * While true, each byte read from the stream is also written to captured.
     */
    private boolean capturing = false;
    private PooledByteArrayOutStream captured;
    /**
     * Pooled array backing captured; startCapture takes it from SharedBufferPool, and
     * discardCapture, replayCapture or close return it.
     */
    private byte[] captureBytes = null;
    /**
     * Next index into replayBuffer; bufferLimit is its length, and reaching it ends the replay.
     */
    private int bufferPos;
    private int bufferLimit;
    /**
     * Captured bytes being fed again; while non-null, reads come from here instead of the stream.
     */
    private byte[] replayBuffer = null;
    /**
     * Every byte read from the stream since the last reset, backed by readBuffer, kept for
     * rawText.
     */
    private PooledByteArrayOutStream rawBuffer;
    private PeekableInputStream input;
    private byte[] readBuffer;

    ImapBaseParser(InputStream input) {
        this.input = new PeekableInputStream(input);
        // Pooled 20480-byte array that backs rawBuffer; close hands it back to SharedBufferPool.
        readBuffer = SharedBufferPool.getBuffer(20480);
        rawBuffer = new PooledByteArrayOutStream(readBuffer);
    }

    private void resetToken() {
        token.setSize(0);
    }

    /**
     * Starts a new raw-text record; the token and any capture or replay state are left as they
     * are.
     */
    protected void reset() {
        rawBuffer.reset();
        cachedString = null;
    }

    /**
     * Returns both pooled arrays and drops every reference, so no other method may be called on
     * this parser afterwards.
     */
    public void close() {
        if (null != readBuffer) {
            SharedBufferPool.returnBuffer(readBuffer);
        }
        if (null != captureBytes) {
            SharedBufferPool.returnBuffer(captureBytes);
        }
        this.captureBytes = null;
        this.readBuffer = null;
        this.replayBuffer = null;
        this.cachedString = null;
        this.rawBuffer = null;
        this.captured = null;
        this.input = null;
        this.token.release();
    }

    protected String rawText() {
        if (null == cachedString) {
            cachedString = rawBuffer.toString();
        }
        return cachedString;
    }

    /**
     * Returns the bytes before the first ch, which is left unconsumed: for abc) and ')' it returns
     * abc. Throws ImapParseException if the stream ends first.
     */
    String readUntil(char ch) {
        resetToken();
        while (peek() != ch) {
            consumeByte();
        }
        return token.toString();
    }

    /**
     * Consumes up to, but not including, the next CR or LF; the skipped bytes also go into the
     * token.
     */
    void skipLine() {
        int ch;
        do {
            ch = peek();
            if ('\r' == ch || '\n' == ch) {
                return;
            }
            consumeByte();
        } while (true);
    }

    /**
     * Replayed bytes go only to the token, because they were already written to rawBuffer and the
     * capture when first read from the stream.
     */
    private int consumeByte() {
        try {
            final int result;
            if (null == replayBuffer) {
                result = input.read();
                // End of stream is a parse failure rather than a -1 result, so callers need no end
                // checks.
                if (result == -1) {
                    throw endOfStreamException();
                }
                rawBuffer.write(result);
                token.appendByte(result);
                if (capturing) {
                    captured.write(result);
                }
            } else {
                result = replayBuffer[bufferPos++] & 0xFF;
                // Dropping the drained array sends the next read back to the stream.
                if (bufferPos == bufferLimit) {
                    replayBuffer = null;
                }
                token.appendByte(result);
            }
            return result;
        } catch (IOException e) {
            // Catches the ImapParseException from endOfStreamException, which is an IOException,
            // and rethrows it undeclared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Same as consumeByte but leaves the token untouched, so separators and escape backslashes
     * stay out of a result.
     */
    private int skipByte() {
        try {
            final int result;
            if (null == replayBuffer) {
                result = input.read();
                if (result == -1) {
                    throw endOfStreamException();
                }
                rawBuffer.write(result);
                if (capturing) {
                    captured.write(result);
                }
            } else {
                result = replayBuffer[bufferPos++] & 0xFF;
                if (bufferPos == bufferLimit) {
                    replayBuffer = null;
                }
            }
            return result;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Looks at the next byte without moving: from replayBuffer at bufferPos during a replay,
     * otherwise from the stream's peek.
     */
    protected int peek() {
        try {
            final int result;
            if (null == replayBuffer) {
                result = input.peek();
                if (result == -1) {
                    throw endOfStreamException();
                }
            } else {
                result = replayBuffer[bufferPos] & 0xFF;
                if (result == -1) {
                    throw endOfStreamException();
                }
            }
            return result;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Records every byte read from the stream until the capture is discarded or replayed.
    protected void startCapture() {
        capturing = true;
        // Any replay still pending is dropped, so the capture records only bytes freshly read from
        // the stream.
        replayBuffer = null;
        captureBytes = SharedBufferPool.getDefaultBuffer();
        captured = new PooledByteArrayOutStream(captureBytes);
    }

    /**
     * Ends a capture begun by startCapture and returns its pooled array; the bytes read stay
     * consumed.
     */
    protected void discardCapture() {
        capturing = false;
        SharedBufferPool.returnBuffer(captureBytes);
        captured = null;
        captureBytes = null;
        replayBuffer = null;
    }

    // Feeds the captured bytes again before reading further from the stream.
    protected void replayCapture() {
        capturing = false;
        // With nothing captured, replayBuffer stays null because startCapture cleared it, and
        // reading continues from the stream.
        if (captured.size() > 0) {
            replayBuffer = captured.toByteArray();
            bufferLimit = replayBuffer.length;
            bufferPos = 0;
        }
        SharedBufferPool.returnBuffer(captureBytes);
        captured = null;
        captureBytes = null;
    }

    /**
     * Excludes parentheses, '{', space, ']', '%', '"', control bytes 0 to 31 and DEL; '[' and all
     * other bytes, including those above 127, count as atom bytes.
     */
    private boolean isAtomChar(final int ch) {
        return ch != '(' && ch != ')' && ch != '{' && ch != ' ' && ch != ']' && ch != '%' && ch != '"' && !(ch >= 0 && ch <= 31) && ch != 0x7F;
    }

    /**
     * Same set as isAtomChar except that ']' is allowed.
     */
    private boolean isAstringChar(final int ch) {
        return ch != '(' && ch != ')' && ch != '{' && ch != ' ' && ch != '%' && ch != '"' && !(ch >= 0 && ch <= 31) && ch != 0x7F;
    }

    private boolean isNotEol(final int ch) {
        return ch != '\r' && ch != '\n';
    }

    protected boolean isDigit(final char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Consumes the byte before comparing, so on a mismatch it is already gone; the comparison
     * ignores case, so expect('N') also accepts 'n'.
     */
    protected void expect(char ch) {
        try {
            int next = consumeByte();
            if (!charMatches(next, ch)) {
                throw new ImapParseException(String.format("Expected %04x (%c) but got %04x (%c)", (int) ch, ch, next, (char) next));
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Compares after Character.toUpperCase on both sides, so 'i' matches 'I'.
     */
    protected boolean charMatches(int a, char b) {
        return Character.toUpperCase(a) == Character.toUpperCase(b);
    }

    private static IOException endOfStreamException() {
        return new ImapParseException("End of stream reached");
    }

    /**
     * Skips spaces, then accepts CRLF, a lone CR or a lone LF; anything else fails in
     * expect('\n').
     */
    void skipEol() {
        skipSpaces();
        if (charMatches(peek(), '\r')) {
            consumeByte();
            if (charMatches(peek(), '\n')) {
                consumeByte();
            }
        } else {
            expect('\n');
        }
    }

    /**
     * Requires at least one space, then consumes any further ones.
     */
    void expectSpaces() {
        expect(' ');
        int ch = peek();
        while (charMatches(ch, ' ')) {
            consumeByte();
            ch = peek();
        }
    }

    void expectLeftBracket() {
        expect('[');
    }

    protected void expectRightBracket() {
        expect(']');
    }

    protected void expectOpenParen() {
        expect('(');
    }

    protected void expectCloseParen() {
        expect(')');
    }

    protected void expectOpenBrace() {
        expect('{');
    }

    protected void expectCloseBrace() {
        expect('}');
    }

    protected void expectQuote() {
        expect('"');
    }

    /**
     * Matches NIL in any letter case and always returns upper-case NIL.
     */
    protected String readNil() {
        expect('N');
        expect('I');
        expect('L');
        return "NIL";
    }

    /**
     * Reads unsigned decimal digits and leaves the first non-digit unread, so 42) yields 42 with
     * ')' next. No digits, or a value above Long.MAX_VALUE, raises ImapParseException.
     */
    protected long readNumber() {
        try {
            resetToken();
            int peek = peek();
            while (isDigit((char) peek)) {
                consumeByte();
                peek = peek();
            }

            if (0 == token.size())
                throw new ImapParseException("expect number but got : null!");

            String n = token.toString();
            long res;
            try {
                res = Long.parseLong(n);
            } catch (NumberFormatException e) {
                throw new ImapParseException("expect number but got : " + n);
            }

            return res;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * NIL yields 0, so a literal 0 and NIL give the same result.
     */
    protected long readNumberOrNil() throws ImapParseException {
        long res;
        resetToken();
        int ch = peek();
        if (charMatches(ch, 'N')) {
            try {
                readNil();
                res = 0;
            } catch (Exception e) {
                // readNil() throws its parse errors undeclared
                if (!(e instanceof ImapParseException)) {
                    throw sneakyThrow(e);
                }
                // The token holds what readNil consumed, including the mismatching byte, so input
                // NO reports NO.
                throw new ImapParseException("expect number or nil, but got : " + token.toString());
            }
        } else {
            while (isDigit((char) ch)) {
                consumeByte();
                ch = peek();
            }

            if (0 == token.size())
                throw new ImapParseException("expect number or nil but got : null!");

            String n = token.toString();
            try {
                res = Long.parseLong(n);
            } catch (NumberFormatException e) {
                throw new ImapParseException("expect number or nil but got : " + n);
            }
        }
        return res;
    }

    /**
     * Same as readNumber but also rejects 0.
     */
    protected long readNonZeroNumber() throws ImapParseException {
        long num = readNumber();
        if (num == 0)
            throw new ImapParseException("expect none zero number but got : " + num);
        return num;
    }

    /**
     * The token collects the opening quote, the content and the closing quote, so the value is the
     * token minus its first and last byte: for "ab" the token is 4 bytes and 2 are copied from
     * index 1. The charset is then guessed from those bytes by CharsetDetector.
     */
    protected String readQuotedString() {
        resetToken();
        expectQuote();

        int c;
        while (true) {
            c = peek();
            switch (c) {
                // CR and LF inside the quotes are kept in the value instead of ending it.
                case '\r':
                case '\n':
                    Logger2.debug(ImapBaseParser.class.getSimpleName(), "got \\r\\n in quotedString.");
                    consumeByte();
                    continue;
                // The backslash is skipped and the next byte kept, so \" yields " and \\ yields \.
                case '\\':
                    skipByte();
                    c = peek();
                    if (c != '\\' && c != '"') {
                        // not an escape sequence, keep the backslash
                        token.appendByte('\\');
                        Logger2.debug(ImapBaseParser.class.getSimpleName(), "should be DQUOTE or \\ but now it's " + (char) c);
                    }
                    consumeByte();
                    continue;
                case '"':
                    consumeByte();
                    // Both quotes are in the token at this point, which the size - 2 and offset 1
                    // depend on.
                    byte[] target = new byte[token.size() - 2];
                    token.copyTo(target, 1, token.size() - 2);
                    Charset charset = CharsetDetector.detectFromBytes(target);
                    return new String(target, charset);
                default:
                    consumeByte();
            }
        }
    }

    /**
     * Unescapes exactly like readQuotedString but hands the content bytes and their count to the
     * handler instead of decoding them.
     */
    protected void readQuotedStringTo(LiteralHandler handler) {
        resetToken();
        expectQuote();

        int c;
        while (true) {
            c = peek();
            switch (c) {
                case '\r':
                case '\n':
                    Logger2.debug(ImapBaseParser.class.getSimpleName(), "got \\r\\n in quotedString.");
                    consumeByte();
                    continue;
                case '\\':
                    skipByte();
                    c = peek();
                    if (c != '\\' && c != '"') {
                        // not an escape sequence, keep the backslash
                        token.appendByte('\\');
                        Logger2.debug(ImapBaseParser.class.getSimpleName(), "should be DQUOTE or \\ but now it's " + (char) c);
                    }
                    consumeByte();
                    continue;
                case '"':
                    consumeByte();
                    byte[] target = new byte[token.size() - 2];
                    token.copyTo(target, 1, token.size() - 2);
                    handler.handleLiteral(new ByteArrayInputStream(target), target.length);
                    return;
                default:
                    consumeByte();
            }
        }
    }

    /**
     * Consumes a quoted string under the same escape rules and returns nothing.
     */
    protected void skipQuotedString() {
        expectQuote();

        int c;
        while (true) {
            c = peek();
            switch (c) {
                case '\r':
                case '\n':
                    Logger2.debug(ImapBaseParser.class.getSimpleName(), "got \\r\\n in quotedString.");
                    consumeByte();
                    continue;
                case '\\':
                    skipByte();
                    c = peek();
                    if (c != '\\' && c != '"') {
                        // not an escape sequence, keep the backslash
                        token.appendByte('\\');
                        Logger2.debug(ImapBaseParser.class.getSimpleName(), "should be DQUOTE or \\ but now it's " + (char) c);
                    }
                    consumeByte();
                    continue;
                case '"':
                    consumeByte();
                    return;
                default:
                    consumeByte();
            }
        }
    }

    /**
     * Parses the digits inside a literal's braces; values above Integer.MAX_VALUE are rejected
     * because the literal readers take an int length.
     */
    private int readLiteralLength() {
        long length = readNumber();
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw sneakyThrow(new ImapParseException("literal length out of range: " + length));
        }
        return (int) length;
    }

    /**
     * For {5} followed by CRLF and hello it returns hello: after the length and line end, exactly
     * length bytes are copied from input, so they are not recorded in rawBuffer, the token or a
     * capture. ByteArrayOutputStream.toString decodes them with the platform default charset.
     */
    @SneakyThrows
    protected String readLiteral() {
        expectOpenBrace();
        int length = readLiteralLength();
        expectCloseBrace();
        skipEol();

        FixedLengthInputStream istream = new FixedLengthInputStream(input, length, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        org.apache.commons.io.IOUtils.copy(istream, out);
        return out.toString();
    }

    /**
     * A handler that supplies a char buffer gets a LiteralInputStream, which may read past the
     * announced length until one of those characters; otherwise it gets a FixedLengthInputStream
     * of length bytes. With a null handler the literal is just skipped.
     */
    protected void readLiteralTo(LiteralHandler handler) {
        try {
            InputStream literal;

            expectOpenBrace();
            int length = readLiteralLength();
            expectCloseBrace();
            skipEol();

            if (null != handler) {
                if (null != handler.getCharBuffer()) {
                    literal = new LiteralInputStream(input, length, handler.getCharBuffer());
                } else {
                    literal = new FixedLengthInputStream(input, length, null);
                }
                handler.handleLiteral(literal, length);
            } else {
                literal = new FixedLengthInputStream(input, length, null);
            }

            // drain whatever the handler did not consume
            byte[] buffer = SharedBufferPool.getDefaultBuffer();
            try {
                while (literal.read(buffer) != -1)
                    ;
            } finally {
                SharedBufferPool.returnBuffer(buffer);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @SneakyThrows
    protected void skipLiteral() {
        expectOpenBrace();
        int length = readLiteralLength();
        expectCloseBrace();
        skipEol();

        FixedLengthInputStream literal = new FixedLengthInputStream(input, length, null);
        byte[] buffer = SharedBufferPool.getDefaultBuffer();
        try {
            while (literal.read(buffer) != -1)
                ;
        } finally {
            SharedBufferPool.returnBuffer(buffer);
        }
    }

    /**
     * Dispatches on the first byte, '"' to a quoted string and '{' to a literal; the error message
     * shows any other byte as its numeric code.
     */
    protected String readStringValue() throws ImapParseException {
        String res;
        final int peek = peek();
        switch ((char) peek) {
            case '"':
                res = readQuotedString();
                break;
            case '{':
                res = readLiteral();
                break;
            default:
                throw new ImapParseException("expect string but got start char is : " + peek);
        }

        return res;
    }

    /**
     * Same dispatch as readStringValue, but the bytes are delivered to the handler.
     */
    protected void readStringTo(LiteralHandler handler) throws ImapParseException {
        final int peek = peek();
        switch ((char) peek) {
            case '"':
                readQuotedStringTo(handler);
                break;
            case '{':
                readLiteralTo(handler);
                break;
            default:
                throw new ImapParseException("expect string but got start char is : " + peek);
        }
    }

    protected void skipString() throws ImapParseException {
        final int peek = peek();
        switch ((char) peek) {
            case '"':
                skipQuotedString();
                break;
            case '{':
                skipLiteral();
                break;
            default:
                throw new ImapParseException("expect string but got start char is : " + peek);
        }
    }

    /**
     * NIL in any case returns an empty string, so NIL and "" give the same result.
     */
    protected String readNString() throws ImapParseException {
        String res;
        final int begin = peek();
        // A leading N or n always takes the NIL path; strings must begin with '"' or '{'.
        if (charMatches(begin, 'N')) {
            readNil();
            res = "";
        } else {
            res = readStringValue();
        }
        return res;
    }

    /**
     * NIL gives the handler an empty stream with size 0.
     */
    protected void readNStringTo(LiteralHandler handlre) throws ImapParseException {
        final int begin = peek();
        if (charMatches(begin, 'N')) {
            readNil();
            //set a empty stream to hander
            handlre.handleLiteral(new EmptyInputStream(), 0);
        } else {
            readStringTo(handlre);
        }
    }

    protected void skipNString() throws ImapParseException {
        final int begin = peek();
        if (charMatches(begin, 'N')) {
            readNil();
        } else {
            skipString();
        }
    }

    /**
     * Reads up to the first non-atom byte, which stays unread; an empty atom raises
     * ImapParseException.
     */
    protected String readAtom() {
        try {
            resetToken();
            int ch = peek();
            while (isAtomChar(ch)) {
                consumeByte();
                ch = peek();
            }

            if (0 == token.size())
                throw new ImapParseException("expect atom, but got null!");

            return token.toString();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Like readAtom, but a '[' pulls in everything through the next ']', spaces and parentheses
     * included, so BODY[HEADER.FIELDS (FROM)] is one token. Brackets do not nest: the inner loop
     * stops at the first ']'.
     */
    protected String readBracketAtom() throws ImapParseException {
        resetToken();

        int ch;
        while (true) {
            ch = peek();
            if (ch == '[') {
                while (consumeByte() != ']')
                    ;
                continue;
            }
            if (isAtomChar(ch)) {
                consumeByte();
                continue;
            }

            break;
        }

        if (0 == token.size())
            throw new ImapParseException("expect atom, but got null!");

        return token.toString();
    }

    /**
     * Quoted strings and literals go to readStringValue; otherwise atom bytes plus ']' are read,
     * and an empty result is returned as an empty string instead of raising.
     */
    protected String readStringOrAtom() throws ImapParseException {
        String res;
        final int peek = peek();
        switch (peek) {
            case '{':
            case '"':
                res = readStringValue();
                break;
            default:
                resetToken();
                int pk = peek();
                while (isAstringChar(pk)) {
                    consumeByte();
                    pk = peek();
                }
                res = token.toString();
                break;
        }
        return res;
    }

    /**
     * Returns the rest of the line without its CR or LF, which stay unread; the result may be
     * empty.
     */
    protected String readTextLine() {
        resetToken();
        int ch = peek();
        while (isNotEol(ch)) {
            consumeByte();
            ch = peek();
        }
        return token.toString();
    }

    /**
     * Parses n or n:m with nonzero bounds and returns them low first: 9:4 gives (4, 9), and 7
     * gives (7, 7).
     */
    protected Pair2<Long, Long> readRange() throws ImapParseException {
        long start = readNonZeroNumber();
        long end;
        if (peek() == ':') {
            consumeByte();
            end = readNonZeroNumber();
        } else {
            end = start;
        }

        return start < end ? new Pair2<>(start, end) : new Pair2<>(end, start);

    }

    protected void expectComma() {
        expect(',');
    }

    /**
     * Skips elements until CR or LF; parseElement signals that with LineEndException, which ends
     * the loop here and leaves the line end unread.
     */
    protected void parseToEnd() {
        try {
            while (true) {
                parseElement();
            }
        } catch (LineEndException ignored) {

        }
    }

    /**
     * Skips one element: a bracketed or parenthesized list recursively, a quoted string, a
     * literal, an atom, or any other single byte. A CR or LF, even inside a nested list, throws
     * LineEndException.
     */
    private void parseElement() throws LineEndException {
        skipSpaces();
        int next = peek();
        switch (next) {
            case '[':
                parseBracketedList();
                break;
            case '(':
                parseParenList();
                break;
            case '"':
                skipQuotedString();
                break;
            case '{':
                skipLiteral();
                break;
            case '\r':
            case '\n':
                throw new LineEndException("reach end of line!");
            default:
                if (isAtomChar(next)) {
                    skipAtomChars();
                } else {
                    skipByte();
                }
        }
    }

    /**
     * The ')' is checked after leading spaces, so an empty list () or ( ) is accepted.
     */
    private void parseParenList() throws LineEndException {
        expectOpenParen();
        while (true) {
            skipSpaces();
            if (charMatches(peek(), ')')) {
                expectCloseParen();
                break;
            }
            parseElement();
        }
    }

    private void parseBracketedList() throws LineEndException {
        expectLeftBracket();
        while (true) {
            skipSpaces();
            if (charMatches(peek(), ']')) {
                expectRightBracket();
                break;
            }
            parseElement();
        }
    }

    private void skipAtomChars() {
        int next = peek();
        while (isAtomChar(next)) {
            skipByte();
            next = peek();
        }
    }

    /**
     * Uses skipByte, so spaces never enter the token but still go to rawBuffer and any capture.
     */
    protected void skipSpaces() {
        int next = peek();
        while (' ' == next) {
            skipByte();
            next = peek();
        }
    }

    protected void skipNewlines() {
        int next = peek();
        while ('\r' == next || '\n' == next) {
            skipByte();
            next = peek();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Signals the line end to parseToEnd; as an IOException subtype it is checked, so parseElement
     * and the list parsers declare it.
     */
    private static class LineEndException extends IOException {
        LineEndException(String msg) {
            super(msg);
        }
    }

    /**
     * Stream that is empty from the start, handed to handlers for NIL.
     */
    private class EmptyInputStream extends InputStream {

        @Override
        public int read() {
            return -1;
        }
    }

    /**
     * Receives string contents as a stream with their byte count. As a non-static inner class it
     * needs an enclosing parser instance. A non-null getCharBuffer makes readLiteralTo use a
     * LiteralInputStream with those characters as delimiters.
     */
    public abstract class LiteralHandler {
        public abstract void handleLiteral(InputStream input, long size);

        public char[] getCharBuffer() {
            return null;
        }
    }
}

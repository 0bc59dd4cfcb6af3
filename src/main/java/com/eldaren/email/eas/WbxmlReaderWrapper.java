/*
 * Gives EAS response parsers a protected view of a WbxmlDecoder built from an HTTP connection,
 * with each method passing its call straight to that decoder. Reading values, stepping through
 * events, skipping, switching code pages and closing the response all act on the one decoder a
 * wrapper holds.
 */
package com.eldaren.email.eas;

import com.eldaren.email.platform.net.HttpConnection;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class WbxmlReaderWrapper implements EasException2 {
    private final WbxmlDecoder reader;

    public WbxmlReaderWrapper(HttpConnection connection) {
        reader = new WbxmlDecoder(connection);
    }

    /**
     * Shares the other wrapper's decoder instead of creating one, so a nested parser reads on from
     * wherever the outer one stopped and both work on the same position.
     */
    public WbxmlReaderWrapper(WbxmlReaderWrapper readerWrapper) {
        reader = readerWrapper.reader;
    }

    protected EasTag readTag() {
        return reader.readTag();
    }

    protected int readInt() throws EasParseException, UnsupportedEncodingException {
        return reader.readInt();
    }

    protected double readDouble() throws EasParseException, UnsupportedEncodingException {
        return reader.readDouble();
    }

    protected long readLong() throws EasParseException, UnsupportedEncodingException {
        return reader.readLong();
    }

    protected long readUnsignedLong() throws EasParseException, UnsupportedEncodingException {
        return reader.readUnsignedLong();
    }

    protected String readString() throws UnsupportedEncodingException {
        return reader.readString();
    }

    protected byte[] readBytes() throws UnsupportedEncodingException {
        return reader.readBytes();
    }

    protected InputStream readStream() {
        return reader.readStream();
    }

    protected int nextEvent() throws UnsupportedEncodingException {
        return reader.nextEvent();
    }

    protected void skip() throws UnsupportedEncodingException {
        reader.skip();
    }

    protected void switchPage(int pageId) {
        reader.switchPage(pageId);
    }

    protected void expectTag(EasTag tag) throws EasException2.EasParseException, UnsupportedEncodingException {
        reader.expectTag(tag);
    }

    /**
     * Acts on the shared decoder, so closing through one wrapper affects every wrapper built from
     * it with the copy constructor.
     */
    protected void closeResponse() {
        reader.closeResponse();
    }

    protected void logParseFailure() {
        reader.logParseFailure();
    }
}

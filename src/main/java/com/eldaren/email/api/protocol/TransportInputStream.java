/*
 * Adapts a Transport to InputStream by forwarding read and close calls to it, so end-of-stream
 * values and exceptions come straight from the transport. close shuts only the input side.
 */
package com.eldaren.email.api.protocol;

import java.io.IOException;
import java.io.InputStream;

public class TransportInputStream extends InputStream {
    private Transport transport;

    public TransportInputStream(Transport transport) {
        this.transport = transport;
    }

    @Override
    public int read() throws IOException {
        return transport.readByte();
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        return transport.readBytes(buf, offset, length);
    }

    @Override
    public void close() throws IOException {
        transport.closeInput();
    }
}

/*
 * Adapts a Transport to OutputStream by forwarding write, flush and close to it, with no buffering
 * of its own. close calls closeOutput only, leaving the input side and the connection itself to
 * the transport.
 */
package com.eldaren.email.api.protocol;

import java.io.IOException;
import java.io.OutputStream;

public class TransportOutputStream extends OutputStream {
    private Transport transport;

    public TransportOutputStream(Transport transport) {
        this.transport = transport;
    }

    @Override
    public void write(int b) throws IOException {
        transport.writeByte(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        transport.writeBytes(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        transport.flushOutput();
    }

    @Override
    public void close() throws IOException {
        transport.closeOutput();
    }

}

/*
 * Stream wrapping that applies no transformation: both methods hand back the same stream object
 * they receive, so reads and writes go straight to it.
 */
package com.eldaren.email.platform.security.noop;

import com.eldaren.email.platform.security.CryptoStreams;

import java.io.InputStream;
import java.io.OutputStream;

public class PassThroughStreamWrapper implements CryptoStreams {
    @Override
    public OutputStream wrapOutput(OutputStream os) {
        return os;
    }

    @Override
    public InputStream wrapInput(InputStream is) {
        return is;
    }
}

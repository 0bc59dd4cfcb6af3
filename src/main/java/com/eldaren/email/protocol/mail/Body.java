/*
 * Marks content that can be opened and read as an input stream.
 */
package com.eldaren.email.protocol.mail;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface Body {
    public InputStream openStream() throws FileNotFoundException;
}

/*
 * Message body holding plain text and serving it as a fresh UTF-8 byte stream on each openStream
 * call.
 */
package com.eldaren.email.protocol.mime;

import com.eldaren.email.protocol.mail.Body;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class TextBody implements Body {
    String text;

    @Override
    public InputStream openStream() {
        ByteArrayInputStream inputStream = null;
        try {
            // text must be non-null; every Java platform must support UTF-8.
            final byte[] textBytes = text.getBytes("UTF-8");
            inputStream = new ByteArrayInputStream(textBytes);
        } catch (UnsupportedEncodingException e) {
        }
        return inputStream;
    }
}

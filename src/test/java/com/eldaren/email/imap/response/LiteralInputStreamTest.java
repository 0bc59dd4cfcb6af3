/*
 * Checks that LiteralInputStream returns the announced number of bytes and, when delimiters are
 * given, keeps reading past that count up to the first delimiter.
 */
package com.eldaren.email.imap.response;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.helper.PeekableInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class LiteralInputStreamTest {
    private static String read(String data, int size, char[] delimiters) throws Exception {
        PeekableInputStream in = new PeekableInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII)));
        return IOUtils.toString(new LiteralInputStream(in, size, delimiters), StandardCharsets.US_ASCII);
    }

    @Test
    public void readsAnnouncedLengthThenUpToDelimiter() throws Exception {
        assertEquals("hello", read("hello world)", 5, new char[0]));
        // Size 3 alone would stop after "hel", but with ')' as a delimiter the read runs on to
        // "hello world" and leaves the ')' out.
        assertEquals("hello world", read("hello world)", 3, new char[]{')'}));
    }
}

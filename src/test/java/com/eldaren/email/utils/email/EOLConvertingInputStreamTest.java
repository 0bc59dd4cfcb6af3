/*
 * Checks that EOLConvertingInputStream turns a bare LF into CRLF and passes bytes above 0x7F
 * through whole, reading once in bulk through IOUtils and once a byte at a time.
 */
package com.eldaren.email.utils.email;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class EOLConvertingInputStreamTest {
    @Test
    public void eightBitBytesPassWholeAndLineEndsBecomeCrlf() throws Exception {
        // 0xFF and 0xE9 are negative as Java bytes; read() must still give 255 and 233, never -1,
        // or the byte loop would end early.
        byte[] latin1 = {'a', (byte) 0xFF, (byte) 0xE9, '\n', 'b'};
        byte[] expected = {'a', (byte) 0xFF, (byte) 0xE9, '\r', '\n', 'b'};
        assertArrayEquals(expected, IOUtils.toByteArray(new EOLConvertingInputStream(new ByteArrayInputStream(latin1))));
        // A fresh stream, because the bulk read drained the first one.
        InputStream in = new EOLConvertingInputStream(new ByteArrayInputStream(latin1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        assertArrayEquals(expected, out.toByteArray());
    }
}

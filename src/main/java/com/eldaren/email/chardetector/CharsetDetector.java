/*
 * Guesses the charset of a byte stream or byte array with the Mozilla nsDetector. The detector
 * reports its choice through an observer that writes into a one-element array. detectFromStream
 * reads the input in chunks of up to 2048 bytes into a pooled buffer. It skips the detector while
 * every chunk so far is ASCII, and it stops once the detector is done or the input ends. The
 * stream is closed and the buffer recycled in the finally block. toCharset then maps the reported
 * name to a Charset, falling back to the platform default.
 */
package com.eldaren.email.chardetector;

import android.text.TextUtils;
import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.util.CharsetUtil;
import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class CharsetDetector {
  public static Charset detectFromStream(InputStream inputStream) throws IOException {
    nsDetector detector = new nsDetector(3);
    final String[] detected = new String[1];
    detector.Init(newObserver(detected));
    final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

    int lenToRead = 2048;
    int offset = 0;
    int read;
    boolean done = false;
    boolean isAscii = true;
    byte[] byteData = ByteBufferPool.obtain(lenToRead);

    try {
      while (true) {
        // Fill the buffer before handing it to the detector
        do {
          // A single read may return fewer bytes than requested, so the loop keeps filling the
          // rest of the buffer. It stops when 2048 bytes are held or read returns 0 or -1.
          read = bufferedInputStream.read(byteData, offset, lenToRead);
          if(read > 0) {
            offset += read;
            lenToRead -= read;
          }
        } while(lenToRead > 0 && read > 0 );

        if(offset > 0 ) {
          if(isAscii) {
            // Once a chunk holds a non-ASCII byte, isAscii stays false and every later chunk goes
            // straight to DoIt.
            isAscii = detector.isAscii(byteData, offset);
          }
          if( !isAscii ) {
            done = detector.DoIt(byteData, offset, false);
          }
        }

        // read <= 0 means the last fill reached the end of the stream. A partial final chunk has
        // already been fed above before Done finishes the guess.
        if (done || read <= 0) {
          detector.Done();
          break;
        }
        lenToRead = 2048;
        offset = 0;
      }
    } finally {
      IOUtils.closeQuietly(bufferedInputStream);
      ByteBufferPool.recycle(byteData);
    }

    // detected[0] is still null if the observer was never notified, and toCharset turns that into
    // the default charset.
    return toCharset(detected[0]);
  }

  /**
   * The detector reports the charset it settles on to the observer, which keeps it in found[0].
   */
  private static nsICharsetDetectionObserver newObserver(final String[] found) {
    return new nsICharsetDetectionObserver() {
      @Override
      public void Notify(String charset) {
        found[0] = charset;
      }
    };
  }

  private static Charset toCharset(String charsetName) {
    Charset charset;
    if(TextUtils.isEmpty(charsetName)) {
      charset = Charset.defaultCharset();
    } else {
      // A name that CharsetUtil can't resolve also falls back to the default charset.
      charset = CharsetUtil.lookup(charsetName);
      if( charset == null ) {
        charset = Charset.defaultCharset();
      }
    }

    return charset;
  }

  public static Charset detectFromBytes(byte[] byteArray) {
    nsDetector detector = new nsDetector(3);
    final String[] detected = new String[1];
    detector.Init(newObserver(detected));
    // Unlike the stream path, the whole array goes to DoIt without the ASCII pre-check.
    detector.DoIt(byteArray, byteArray.length, false);
    detector.Done();

    return toCharset(detected[0]);
  }
}

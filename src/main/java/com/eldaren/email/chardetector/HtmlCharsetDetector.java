/*
 * Holds a static flag that the nested observer sets to true when the detector notifies it; the
 * observer also prints the charset.
 */
package com.eldaren.email.chardetector;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

class HtmlCharsetDetector {
  public static boolean found = false;

  static final class FoundCharsetObserver implements nsICharsetDetectionObserver {
    @Override
    public void Notify(String charset) {
      HtmlCharsetDetector.found = true;
      System.out.println("CHARSET = " + charset);
    }
  }
}

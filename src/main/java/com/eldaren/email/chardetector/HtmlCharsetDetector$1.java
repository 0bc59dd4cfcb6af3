package com.eldaren.email.chardetector;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

final class HtmlCharsetDetector$1 implements nsICharsetDetectionObserver {
  @Override
  public void Notify(String charset) {
    HtmlCharsetDetector.found = true;
    System.out.println("CHARSET = " + charset);
  }
}

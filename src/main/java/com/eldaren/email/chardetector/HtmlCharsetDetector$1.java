package com.eldaren.email.chardetector;

final class HtmlCharsetDetector$1 implements nsICharsetDetectionObserver {
  @Override
  public void onCharsetDetected(String charset) {
    HtmlCharsetDetector.found = true;
    System.out.println("CHARSET = " + charset);
  }
}

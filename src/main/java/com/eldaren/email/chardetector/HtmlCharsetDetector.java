package com.eldaren.email.chardetector;

class HtmlCharsetDetector {
  public static boolean found = false;
}

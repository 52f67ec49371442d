package com.dranenor.zwanooutils;

public class Base64 {
  private Base64() { }

  /**
   * Standard Base64 on one line, as an HTTP header needs it; hands on to the platform's Base64.
   */
  public static String encodeBytes(byte[] source) {
    return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
  }
}

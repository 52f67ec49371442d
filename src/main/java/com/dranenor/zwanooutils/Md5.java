/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters, or an
 * empty string if MD5 is unavailable.
 */
package com.dranenor.zwanooutils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
  private Md5() { }

  public static String encode(String data) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.reset();
      // getBytes uses the platform default charset, so non-ASCII input may hash differently across
      // charsets.
      digest.update(data.getBytes());
      byte[] bytes = digest.digest();
      int len = bytes.length;
      StringBuffer sb = new StringBuffer(len << 1);
      for (int i = 0; i < len; i++) {
        sb.append(Integer.toHexString(bytes[i] & 0xFF));
        // Pad single-digit hex values with a leading zero
        if (sb.length() < (i + 1) << 1) {
          // For byte 0x0A, toHexString gives "a", so the length stays odd and "0" is inserted at
          // 2i, giving "0a".
          sb.insert(i << 1, "0");
        }
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException ex) {
      ex.printStackTrace();
      return "";
    }
  }
}

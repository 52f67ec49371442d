package com.dranenor.zwanooutils;

import java.util.regex.Pattern;

public class RegexPatterns {
  private RegexPatterns() { }

  /** Four dotted decimal parts of 0 to 255 each. */
  private static final Pattern IPV4_ADDRESS = Pattern.compile(
      "((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])");

  /**
   * True for a dotted IPv4 address such as 192.168.0.1; false for IPv6, host names and null.
   */
  public static boolean isValidIpAddress(String address) {
    return address != null && IPV4_ADDRESS.matcher(address).matches();
  }
}

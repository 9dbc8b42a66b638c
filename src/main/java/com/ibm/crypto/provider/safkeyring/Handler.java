/*
 * A URL stream handler that splits a URL spec into host and path itself and hands connections to
 * KeyRingURLConnection. A static initializer builds the protocol name once by XOR-ing each
 * character with a key picked by its index modulo five, and parseURL stamps that name on each URL
 * it parses.
 */
package com.ibm.crypto.provider.safkeyring;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
  private static final String protocol;

  static {
    // Decode the protocol name with a repeating five-value XOR key.
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int index = 0; index < length; index++) {
      int key;
      // The key repeats every five characters; index 7 gives 7 % 5 = 2, so key 61.
      switch (index % 5) {
        case 0:
          key = 17;
          break;
        case 1:
          key = 69;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 52;
          break;
        default:
          key = 121;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    protocol = new String(chars).intern();
  }

  @Override
  public void parseURL(URL url, String spec, int start, int limit) {
    // The host sits between the second and third slash; the rest is the path.
    int hostStart = spec.indexOf('/', spec.indexOf('/') + 1);
    int hostEnd = spec.indexOf('/', hostStart + 1);
    if (hostEnd < 0) {
      hostEnd = spec.length();
    }
    String host = spec.substring(hostStart + 1, hostEnd);
    String file = spec.substring(hostEnd);
    String authority = null;
    // Authority stays null for an empty host.
    if (host != null && host.length() != 0) {
      authority = host + "" + 0;
    }
    // Port is fixed at 0, and query and reference are left null.
    super.setURL(
        url,
        protocol,
        host,
        0,
        authority,
        null,
        file,
        null,
        null);
  }

  @Override
  public URLConnection openConnection(URL url) {
    return new KeyRingURLConnection(url);
  }
}

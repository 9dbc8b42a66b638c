package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class SealKeySpec implements KeySpec {

  // the actual key
  private byte[] key;

  public SealKeySpec (byte[] myKey) throws InvalidKeyException {
    this(myKey, 0);
  }

  public SealKeySpec (byte[] myKey, int offset) throws InvalidKeyException {
    // case 1: null key
    if (myKey == null)
      throw new InvalidKeyException(messages[1]);
  
    // case 2: empty key
    if (myKey.length == 0)
      throw new InvalidKeyException(messages[0]);

    // case 3: offset past the end of the key
    if (myKey.length - offset < 1)
      throw new InvalidKeyException(messages[3]);

    // case 4: fewer than 20 bytes after the offset
    if (myKey.length - offset < 20)
      throw new InvalidKeyException(messages[2]);

    // copy the 20 key bytes
    key = new byte[20];
    System.arraycopy(myKey, offset, key, 0, 20);
  }
      
  public byte[] getKey () {
    return key.clone();
  }

  private final static String[] messages;

  // static initializer
  static {
    // decode all messages
    final String[] data = {
      "",	// 0
      "",	// 1
      "",	// 2
      ""	// 3
    };
    final int[] xorKey = { 51, 124, 84, 69, 104 };
    for (int i=0; i<data.length; i++) {
      char ac[] = data[i].toCharArray();
      int t = ac.length;
      for (int x=0; x < t; x++)
        ac[x] ^= xorKey[x % 5];

      data[i] = new String(ac).intern();
    }

    messages = data;
  }
}

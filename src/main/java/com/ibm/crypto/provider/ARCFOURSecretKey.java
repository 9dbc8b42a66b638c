/*
 * Holds raw ARCFOUR key bytes as a SecretKey. One constructor keeps the caller's array as given,
 * the other copies the bytes from an offset and requires 1 to 256 of them; getEncoded always hands
 * out a copy.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class ARCFOURSecretKey implements SecretKey
{
  static final long serialVersionUID = -5823718662294584643L;

  private byte [] key;

  /**
   * Keeps the array reference itself and checks only for null, not length.
   */
  public ARCFOURSecretKey(byte[] key) throws InvalidKeyException
  {
    if (key == null) {
      throw new InvalidKeyException(messages[3]);
    }
    this.key = key;
  }

  /**
   * The count of bytes from offset to the end must be 1 to 256; e.g. a 20-byte array with offset 4
   * yields a 16-byte key.
   */
  public ARCFOURSecretKey(byte[] key, int offset) throws InvalidKeyException
  {
    if (key == null || (key.length - offset) < 1) {
      throw new InvalidKeyException(messages[1]);
    }

    if ((key.length - offset) > 256) {
      throw new InvalidKeyException(messages[2]);
    }

    this.key = new byte[key.length - offset];
    System.arraycopy(key, offset, this.key, 0, this.key.length);
  }

  public byte [] getEncoded()
  {
    // Returns a clone, so callers cannot change the stored key through the result.
    return this.key.clone();
  }

  public String getFormat()
  {
    // Returns a new String copy of the table entry each call.
    return new String(messages[0]);
  }

  public String getAlgorithm()
  {
    return new String(messages[4]);
  }

  private static final String [] messages;
  // decodes the message table
  static {
    messages = new String[5];
    messages[0] = "";
    messages[1] = "";
    messages[2] = "";
    messages[3] = "";
    messages[4] = "";
    int i;
    // Each character is XORed with a constant picked by its index mod 5, then interned.
    for (i = 0; i < messages.length; i++) {
      char[] data = messages[i].toCharArray();
      for (int j = 0; j < data.length; j++) {
        switch (j % 5) {
          case 0: data[j] = (char) (data[j] ^ 0x18); break;
          case 1: data[j] = (char) (data[j] ^ 0x6a); break;
          case 2: data[j] = (char) (data[j] ^ 0x59); break;
          case 3: data[j] = (char) (data[j] ^ 0x59); break;
          default: data[j] = (char) (data[j] ^ 0x18);
        }
      }
      messages[i] = new String(data).intern();
    }
  }
}

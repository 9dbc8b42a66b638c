/*
 * Holds the four values that PBMParameters consumes: a salt, a one-way function id, an iteration
 * count and a MAC id. The constructor rejects null arguments and negative counts. The salt array
 * is cloned when it is stored and again when it is returned, so callers cannot change the stored
 * bytes, while the AlgorithmId references are kept as given.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

public class PBMParameterSpec
  implements AlgorithmParameterSpec
{
  private byte[] salt;
  private AlgorithmId owf;
  private int iterationCount;
  private AlgorithmId mac;
  private static final String[] strings;
  
  /**
   * An iteration count of zero passes here, but PBMParameters.validate later requires at least
   * one, so such a spec is rejected when it initializes parameters.
   */
  public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac)
  {
    if (salt == null) {
      throw new IllegalArgumentException(strings[1]);
    }
    if (owf == null) {
      throw new IllegalArgumentException(strings[0]);
    }
    if (iterationCount < 0) {
      throw new IllegalArgumentException(strings[3]);
    }
    if (mac == null) {
      throw new IllegalArgumentException(strings[2]);
    }
    this.salt = salt.clone();
    this.owf = owf;
    this.iterationCount = iterationCount;
    this.mac = mac;
  }
  
  public byte[] getSalt()
  {
    return salt.clone();
  }
  
  public AlgorithmId getOwf()
  {
    return owf;
  }
  
  public int getIterationCount()
  {
    return iterationCount;
  }
  
  public AlgorithmId getMac()
  {
    return mac;
  }
  
  // Decodes the XOR-obfuscated string table.
  static
  {
    // Each pass XORs every char with the five-character key, char m using key char m % 5. It then
    // stores the result in values[i]. j starts at -1, so the first pass takes the default branch
    // for index 0, and case 2 fills index 3 and publishes the array to strings.
    String[] values = new String[4];int i = 0;String str = "".intern();int j = -1;
    decode: for (;;) {
      char[] chars = str.toCharArray();
      int k = chars.length;
      for (int m = 0; k > m; m++) {
        chars[m] ^= ">|k,o".charAt(m % 5);
      }
      str = new String(chars).intern();
      switch (j)
      {
      case 0: 
        values[i] = str;
        i = 2;
        j = 1;
        str = "";
        continue;
      case 1: 
        values[i] = str;
        i = 3;
        j = 2;
        str = "";
        continue;
      case 2: 
        values[i] = str;
        strings = values;
        break decode;
      }
      values[i] = str;
      i = 1;
      j = 0;
      str = "";
    }
  }
}

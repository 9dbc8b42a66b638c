/*
 * Makes random secret keys for the Seal cipher as SealSecretKey objects. The init overloads store
 * the random source and accept only a 160-bit size, and engineGenerateKey fills keySize/8 bytes
 * from that source. If no source was supplied, one is created on first use. Parameter specs are
 * always refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final public class SealKeyGenerator extends KeyGeneratorSpi {

  // the key size, in bits
  private int keySize = 160;

  // the RNG
  private java.security.SecureRandom random = null;

  // constructor
  public SealKeyGenerator () {
    if ( !IBMJCE.isVerified(getClass()) )
      throw new SecurityException(messages[1]);
  }

  // Initializes this key generator. 
  protected void engineInit (SecureRandom random) {
    // save the random
    this.random = random;
  }  

  // Parameter specs are not supported.
  protected void engineInit (AlgorithmParameterSpec params, SecureRandom random)
  throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(messages[3]);
  }                     

  // Initializes the key generator for a certain keysize, using the default parameter set.
  protected void engineInit (int keysize, SecureRandom random)
  throws InvalidParameterException {
    // Any size other than 160 throws before the random source is stored, so a failed call leaves
    // the earlier state unchanged.
    if (keysize != 160)
      throw new InvalidParameterException(messages[2]);

    this.keySize = keysize;
    engineInit(random);
  }

  // Generates a secret key object.
  protected SecretKey engineGenerateKey () {
    if (random == null) {
      // Picks the generator named by messages[0], or the platform default if that algorithm is
      // missing. The choice is kept for later calls.
      try {
	random = SecureRandom.getInstance(messages[0]);
      } catch (NoSuchAlgorithmException e) {
	random = new java.security.SecureRandom();
      }
    }

    // 160 / 8 gives 20 bytes, the minimum encoding length Seal.engineInit accepts.
    byte[] b = new byte[keySize / 8];
    random.nextBytes(b);
    SealSecretKey result = null;
    try {
      // If SealSecretKey rejects the bytes, the exception is swallowed and null is returned.
      result = new SealSecretKey(b);
    }
    catch (InvalidKeyException e){}
    return result;
  }

  private final static String[] messages;

  // static initializer
  static {
    // decode all messages
    final String[] data = {
      "",		// 0
      "",		// 1
      "",		// 2
      ""		// 3
    };
    // Each character is XORed with the key entry at its index mod 5, then interned.
    final int[] xorKey = { 9, 109, 2, 75, 98 };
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

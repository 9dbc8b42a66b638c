/*
 * Exposes ARCFOUR key generation through the KeyGeneratorSpi interface and passes every call to
 * one ARCFOURKeyGen built in the constructor. Only size-based and random-based setup is supported;
 * setup with parameter specs is always refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates the ARCFOUR key.
 */
public final class ARCFOURKeyGenerator extends KeyGeneratorSpi {

  /**
   * Created once per instance; every engine call goes to it.
   */
  private ARCFOURKeyGen keyGen;

  public ARCFOURKeyGenerator() {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(messages[1]);
    }
    // The generator's argument comes from the message table.
    keyGen = new ARCFOURKeyGen(messages[2]);
  }

  protected void engineInit(SecureRandom random) {
    keyGen.init(random);
  }

  /**
   * No parameter spec is accepted, null included; callers must use the size or random forms.
   */
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
  throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException(messages[0]);
  }

  /**
   * The size is passed through unchanged; this class does no range check of its own.
   */
  protected void engineInit(int keysize, SecureRandom random) {
    keyGen.init(keysize, random);
  }

  protected SecretKey engineGenerateKey() {
    return keyGen.generateKey();
  }

  private static final String [] messages;
  // decodes the message table
  static {
    messages = new String[3];
    messages[0] = "";
    messages[1] = "";
    messages[2] = "";
    int i;
    // Each character is XORed with one of five constants picked by its index mod 5, then interned.
    for (i = 0; i < messages.length; i++) {
      char[] data = messages[i].toCharArray();
      for (int j = 0; j < data.length; j++) {
        switch (j % 5) {
          case 0: data[j] = (char) (data[j] ^ 0x08); break;
          case 1: data[j] = (char) (data[j] ^ 0x36); break;
          case 2: data[j] = (char) (data[j] ^ 0x31); break;
          case 3: data[j] = (char) (data[j] ^ 0x51); break;
          default: data[j] = (char) (data[j] ^ 0x7b);
        }
      }
      messages[i] = new String(data).intern();
    }
  }
}

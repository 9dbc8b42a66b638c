/*
 * Builds EC public and private keys from key specs for the provider. Private keys come from PKCS#8
 * encodings or from a scalar plus ECParameterSpec, and public keys from X.509 encodings or from a
 * point plus parameters. In both cases the work is handed to the ECPrivateKey or ECPublicKey
 * constructors. Key and parameter errors are rethrown as InvalidKeySpecException. Extracting specs
 * and translating keys are not supported, and messages come from a table that a static initializer
 * fills.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi {

  /**
   * Message table indexed by position, filled by the static initializer.
   */
  private static final String[] strings;

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    // Always throws UnsupportedOperationException, whatever the key or requested spec class.
    throw new UnsupportedOperationException(strings[2]);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    // Always throws UnsupportedOperationException, so foreign keys cannot be converted here.
    throw new UnsupportedOperationException(strings[1]);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec privateKeySpec) throws InvalidKeySpecException {
    PrivateKey key = null;
    try {
      // Handle Private Keys
      if (privateKeySpec instanceof PKCS8EncodedKeySpec) {
        // PKCS8 Encoding
        byte encoding[] = ((PKCS8EncodedKeySpec) privateKeySpec).getEncoded();
        // Parsing and validation of the PKCS#8 bytes happen in the ECPrivateKey constructor.
        key = new ECPrivateKey(encoding);
      } else if (privateKeySpec instanceof ECPrivateKeySpec) {
        // Private key using parameters
        ECParameterSpec params = ((ECPrivateKeySpec) privateKeySpec).getParams();
        BigInteger s = ((ECPrivateKeySpec) privateKeySpec).getS();
        key = new ECPrivateKey(s, params);
      } else {
        // Any other spec type, including null, is rejected with the same message used for public
        // specs.
        throw new InvalidKeySpecException(strings[0]);
      }
    } catch (InvalidKeyException ex) {
      // Only the message is carried over, not the original exception as the cause.
      throw new InvalidKeySpecException(ex.getMessage());
    } catch (InvalidParameterSpecException ex) {
      throw new InvalidKeySpecException(ex.getMessage());
    }
    return key;
  }

  protected PublicKey engineGeneratePublic(KeySpec publicKeySpec) throws InvalidKeySpecException {
    PublicKey key = null;
    try {
      // Handle Public Keys
      if (publicKeySpec instanceof X509EncodedKeySpec) {
        // X509 Encoding
        byte encoding[] = ((X509EncodedKeySpec) publicKeySpec).getEncoded();
        // The X.509 bytes are decoded by the ECPublicKey constructor.
        key = new ECPublicKey(encoding);
      } else if (publicKeySpec instanceof ECPublicKeySpec) {
        // Key using parameters
        ECParameterSpec params = ((ECPublicKeySpec) publicKeySpec).getParams();
        ECPoint w = ((ECPublicKeySpec) publicKeySpec).getW();
        // Point and parameters are passed unchanged to ECPublicKey.
        key = new ECPublicKey(w, params);
      } else {
        throw new InvalidKeySpecException(strings[0]);
      }
    } catch (InvalidKeyException ex) {
      throw new InvalidKeySpecException(ex.getMessage());
    } catch (InvalidParameterSpecException ex) {
      throw new InvalidKeySpecException(ex.getMessage());
    }
    return key;
  }
  
  // Decodes the message strings
  static {
    // Starts at -1 so the default branch fills slot 0, then cases 0 and 1 fill slots 1 and 2 and
    // leave the loop.
    int keyOffset=-1;
    String[] str = new String[3];
    String tmp="";
    while(true) {
       char[] chars = tmp.toCharArray();
       // XORs each character with one of five constants chosen by its position modulo 5.
       for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
          case 0:
             chars[i] = (char) (chars[i] ^ 15);
             break;
          case 1:
             chars[i] = (char) (chars[i] ^ 6);
             break;
          case 2:
             chars[i] = (char) (chars[i] ^ 82);
             break;
          case 3:
             chars[i] = (char) (chars[i] ^ 110);
             break;
          default:
             chars[i] = (char) (chars[i] ^ 106);
             break;
          }
       }
       tmp = new String(chars).intern();
       switch (keyOffset) {
       default:
          str[0] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 0:
          str[1] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 1:
          str[2] = tmp;
          break;
       }
       break;
    }
    strings = str;
  }
}

/*
 * Implements elliptic-curve Diffie-Hellman as a KeyAgreementSpi. engineInit stores the local
 * private scalar and the curve, generator, order and cofactor taken from the private key.
 * engineDoPhase checks that the peer's public key uses matching parameters and that its point lies
 * on the curve, then records the point. The engineGenerateSecret variants multiply that point by
 * the private scalar and turn the x coordinate into fixed-length bytes or a SecretKey. Each
 * doPhase allows one secret to be generated. Error messages come from a strings table that a
 * static initializer fills when the class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps per-agreement state between init, doPhase and generateSecret, so one instance must not be
 * shared across concurrent agreements.
 */
public class ECDHKeyAgreement extends KeyAgreementSpi implements
  CipherMarker {

  /**
   * Curve, generator and order stay null until engineInit succeeds, and engineDoPhase uses that
   * null state to detect a missing init.
   */
  private EllipticCurve curve = null;

  private ECPoint generator = null;

  private BigInteger order = null;

  /**
   * Reset to 1 by each engineInit, then replaced with the private key's cofactor.
   */
  private int cofactor = 1;

  private ECParameterSpec params;

  /**
   * Peer point recorded by engineDoPhase once it has passed the curve check.
   */
  private ECPoint publicPoint;

  /**
   * Private value s read from the key in engineInit.
   */
  private BigInteger privateScalar;

  /**
   * Set by engineDoPhase and cleared by each secret generation, so a secret can be produced only
   * once per phase.
   */
  private boolean phaseComplete = false;

  /**
   * Message table indexed by position, filled by the static initializer.
   */
  private static final String[] strings;

  public ECDHKeyAgreement() {
    // Construction fails with SecurityException whenever IBMJCE.isVerified returns false for this
    // class.
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[19]);
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, 
    IllegalStateException 
  {
    //Make sure this is a public key
    if (!(key instanceof java.security.interfaces.ECPublicKey))
      throw new InvalidKeyException(strings[6]);
    java.security.interfaces.ECPublicKey ecPublicKey = (java.security.interfaces.ECPublicKey) key;

    //An init() must be performed for this
    if (curve == null || generator == null || order == null)
      throw new IllegalStateException(strings[8]);

    //Compare parameters of responder' public key and the local private key
    EllipticCurve respondersCurve = ecPublicKey.getParams().getCurve();
    // A peer parameter that is null skips its own comparison, but the cofactor is always compared.
    ECPoint respondersGenerator = ecPublicKey.getParams().getGenerator();
    BigInteger respondersOrder = ecPublicKey.getParams().getOrder();
    int respondersCofactor = ecPublicKey.getParams().getCofactor();
    if ((respondersCurve != null && !curve.equals(respondersCurve))
      || (respondersGenerator != null && !generator
        .equals(respondersGenerator))
      || (respondersOrder != null && !order.equals(respondersOrder))
      || (cofactor != respondersCofactor))
      throw new InvalidKeyException(strings[1]);

    //Record the public point and phase completion
    ECPoint w = ecPublicKey.getW();
    // Rejecting points off the curve or at infinity keeps an unchecked peer point out of the
    // scalar multiplication.
    if (!isPointOnCurve(w))
      throw new InvalidKeyException("Public point is not on the curve");
    publicPoint = w;
    phaseComplete = true;

    //For the last phase, return a null ECPublicKey, otherwise return an actual key
    if (!lastPhase) {
      // For a non-final phase, the shared secret is used as a scalar on the generator to produce
      // an intermediate public key with the stored parameters. This also clears phaseComplete.
      byte s[] = engineGenerateSecret();
      BigInteger secretValue = new BigInteger(1, s);
      ECPoint g = ECUtils.scalarMultiply(secretValue, generator, curve);
      try {
        return new ECPublicKey(g, new ECParameterSpec(curve, generator, order, 
          cofactor));
      } catch (InvalidParameterSpecException e) {
        throw new InvalidKeyException(strings[7]);
      }
    } else
      return null;
  }

  /**
   * Returns false for null, the point at infinity, negative or oversized coordinates, or
   * coordinates that fail the curve equation. Fields of any other type are accepted without
   * checking.
   */
  private boolean isPointOnCurve(ECPoint w) {
    if (w == null || ECPoint.POINT_INFINITY.equals(w))
      return false;
    BigInteger x = w.getAffineX();
    BigInteger y = w.getAffineY();
    if (x == null || y == null || x.signum() < 0 || y.signum() < 0)
      return false;
    ECField field = curve.getField();
    if (field instanceof ECFieldFp) {
      BigInteger p = ((ECFieldFp) field).getP();
      if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0)
        return false;
      // Checks y^2 = x^3 + ax + b mod p, with the right side computed as (x^2 + a)x + b.
      BigInteger lhs = y.multiply(y).mod(p);
      BigInteger rhs = x.multiply(x).add(curve.getA()).multiply(x)
        .add(curve.getB()).mod(p);
      return lhs.equals(rhs);
    }
    if (field instanceof ECFieldF2m) {
      int m = ((ECFieldF2m) field).getM();
      BigInteger rp = ((ECFieldF2m) field).getReductionPolynomial();
      // A coordinate is a polynomial of degree below m, so its bitLength cannot exceed m.
      if (x.bitLength() > m || y.bitLength() > m)
        return false;
      // With no reduction polynomial there is nothing to reduce by, so only the range check
      // applies.
      if (rp == null)
        return true;
      // Checks the binary-field equation y^2 + xy = x^3 + ax^2 + b, using XOR as addition.
      BigInteger x2 = f2mMultiply(x, x, m, rp);
      BigInteger lhs = f2mMultiply(y, y, m, rp).xor(f2mMultiply(x, y, m, rp));
      BigInteger rhs = f2mMultiply(x2, x, m, rp)
        .xor(f2mMultiply(curve.getA(), x2, m, rp)).xor(curve.getB());
      return lhs.equals(rhs);
    }
    return true;
  }

  /**
   * Multiplies two GF(2^m) polynomials by shift-and-add, reading b from its top bit down. Each
   * time the shift sets bit m, XOR with rp clears it, which assumes rp includes the x^m term and a
   * stays below 2^m. Example with m=3, rp=1011, a=10, b=110: the steps give r=10, then 110, then
   * 1100 XOR 1011 = 111.
   */
  static BigInteger f2mMultiply(BigInteger a, BigInteger b, int m, BigInteger rp) {
    BigInteger r = BigInteger.ZERO;
    for (int i = b.bitLength() - 1; i >= 0; i--) {
      r = r.shiftLeft(1);
      if (r.testBit(m))
        r = r.xor(rp);
      if (b.testBit(i))
        r = r.xor(a);
    }
    return r;
  }

  /**
   * Requires a completed phase, and clearing the flag first means a second call without a new
   * doPhase throws.
   */
  protected byte[] engineGenerateSecret() throws IllegalStateException {
    if (!phaseComplete)
      throw new IllegalStateException(strings[0]);
    phaseComplete = false;

    // Calculate the x coordinate of dA*PB
    BigInteger x1 = ECUtils.scalarMultiply(privateScalar, publicPoint, curve).getAffineX();
    // BigInteger.toByteArray adds a zero sign byte when the top bit is set, which happens when
    // bitLength is a multiple of 8. For example, 0x80 encodes as 00 80 and is cut back to 80.
    byte[] z = x1.toByteArray();
    // If modulus.bitLength is a multiple of 8, the java BigInteger class does
    // not drop off the 0 bits (leading) so we should remove the left byte.
    if (x1.bitLength() % 8 == 0) {
      byte[] temp = new byte[z.length - 1];
      System.arraycopy(z, 1, temp, 0, temp.length);
      z = temp;
    }

    // We need to left pad this byte array with 0's so that it is the
    // same size as the modulus.
    int modulusSizeInBytes = (curve.getField().getFieldSize() + 7) / 8;
    // Left-pads to the field size in bytes. For a 256-bit field that is (256+7)/8 = 32, so a
    // 30-byte x gets two leading zeros; for a 521-bit field it is 66.
    if (z.length < modulusSizeInBytes) {
      byte[] temp = new byte[modulusSizeInBytes];
      // Copy the pad byte and array together
      for (int k = 0; k < modulusSizeInBytes - z.length; k++)
        temp[k] = (byte) 0;
      System.arraycopy(z, 0, temp, modulusSizeInBytes - z.length, z.length);
      // sanity check
      if ((new BigInteger(z)).compareTo(new BigInteger(temp)) != 0) {
      }
      z = temp;
    }

    return z;
  }

  protected SecretKey engineGenerateSecret(String algName) throws IllegalStateException, 
    NoSuchAlgorithmException, InvalidKeyException 
  {
    //Make sure the algorithm has been provided
    if (algName == null)
      throw new NoSuchAlgorithmException(strings[18]);

    //Get secret byte array and pick a key type
    byte secret[] = engineGenerateSecret();
    SecretKey result = null;
    // The table entry chosen decides the key type, and the whole secret is passed to the DES and
    // DESede key classes.
    if (algName.equalsIgnoreCase(strings[17])) {
      result = new DESKey(secret);
    } else if (algName.equalsIgnoreCase(strings[11])
      || algName.equalsIgnoreCase(strings[16])) 
    {
      result = new DESedeKey(secret);
    } else if (algName.equalsIgnoreCase(strings[15])) {
      // This key type takes at most the first 56 bytes of the secret.
      int keyLength = secret.length >= 56 ? 56 : secret.length;
      result = new SecretKeySpec(secret, 0, keyLength, strings[15]);
    } else if (algName.equalsIgnoreCase(strings[12])) {
      int keyLength = secret.length;
      // Walks AES_KEYSIZES from the last entry down and uses the first size that fits the secret.
      // With entries 16, 24 and 32 in that order and a 66-byte secret, 32 bytes are taken; if no
      // entry fits, an InvalidKeyException is thrown.
      for (int i = CipherMarker.AES_KEYSIZES.length - 1; result == null
        && i >= 0; i--)
      {
        if (keyLength >= CipherMarker.AES_KEYSIZES[i]) {
          keyLength = CipherMarker.AES_KEYSIZES[i];
          result = new SecretKeySpec(secret, 0, keyLength, strings[12]);
        }
      }
      if (result == null)
        throw new InvalidKeyException(strings[14]);
    } else if (algName.equals(strings[10])) {
      // Unlike the other branches this name is matched case-sensitively, and the full secret
      // becomes the key.
      result = new SecretKeySpec(secret,strings[10]);
    } else
      throw new NoSuchAlgorithmException(strings[13] + algName);

    return result;
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset) 
    throws IllegalStateException, ShortBufferException 
  {
    if (!phaseComplete)
      throw new IllegalStateException(strings[0]);
    // Checks the space left after offset against the padded field length before computing
    // anything, so a short buffer leaves the phase state unchanged.
    if (sharedSecret == null || sharedSecret.length - offset < (curve.getField().getFieldSize() + 7) / 8)
      throw new ShortBufferException(strings[9]);
    byte s[] = engineGenerateSecret();
    System.arraycopy(s, 0, sharedSecret, offset, s.length);
    return s.length;
  }

  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    try {
      // With null parameters, none of the checks that throw InvalidAlgorithmParameterException are
      // reached.
      engineInit(key, null, random);
    } catch (InvalidAlgorithmParameterException ex) {
    }
  }

  protected void engineInit(Key key, AlgorithmParameterSpec algParams, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException 
  {
    //Invalidate previous curve, generator and order components
    phaseComplete = false;
    // Clears the earlier curve state first, so a failed init leaves the object uninitialised
    // rather than half-configured.
    curve = null;
    generator = null;
    order = null;
    cofactor = 1;

    //Handle algorithm parameter spec - only accept ECParameterSpec or
    //ECGenParameterSpec
    if (algParams != null && !(algParams instanceof ECParameterSpec)
      && !(algParams instanceof ECGenParameterSpec))
      throw new InvalidAlgorithmParameterException(strings[2]);
    
    // A named-curve spec is resolved to a full ECParameterSpec through ECNamedCurve, and an
    // unknown name is rejected.
    if (algParams instanceof ECGenParameterSpec) {
      String stdName = ((ECGenParameterSpec) algParams).getName();
      ECParameterSpec tempParams = ECNamedCurve.getECParameterSpec(stdName);
      if (tempParams == null)
        throw new InvalidAlgorithmParameterException(strings[5]);
      algParams = tempParams;
    }

    //Make sure the private key is valid
    if (!(key instanceof java.security.interfaces.ECPrivateKey))
      throw new InvalidKeyException(strings[4]);
    java.security.interfaces.ECPrivateKey ecPrivateKey = (java.security.interfaces.ECPrivateKey) key;

    //Get curve, generator and order information
    if (algParams != null) {
      curve = ((ECParameterSpec) algParams).getCurve();
      generator = ((ECParameterSpec) algParams).getGenerator();
      order = ((ECParameterSpec) algParams).getOrder();
      cofactor = ((ECParameterSpec) algParams).getCofactor();
    }
    // Supplied parameters only serve as a cross-check against the key's own. The values finally
    // stored are always the key's, and the cofactor is compared only when parameters were
    // supplied.
    EllipticCurve keysCurve = ecPrivateKey.getParams().getCurve();
    ECPoint keysGenerator = ecPrivateKey.getParams().getGenerator();
    BigInteger keysOrder = ecPrivateKey.getParams().getOrder();
    int keysCofactor = ecPrivateKey.getParams().getCofactor();

    //Compare parameters of private key with parameters provided, if both exist
    if ((curve != null && keysCurve != null && !curve.equals(keysCurve))
      || (generator != null && keysGenerator != null && !generator
        .equals(keysGenerator))
      || (order != null && keysOrder != null && !order.equals(keysOrder))
      || (algParams != null && cofactor != keysCofactor))
      throw new InvalidKeyException(strings[1]);

    //We should have all the components that we need at this point
    if ((curve == null && keysCurve == null)
      || (generator == null && keysGenerator == null)
      || (order == null && keysOrder == null))
      throw new InvalidKeyException(strings[3]);
    
    //Save the components
    curve = keysCurve;
    // The key's parameters overwrite any supplied ones.
    generator = keysGenerator;
    order = keysOrder;
    cofactor = keysCofactor;

    //Save private key
    privateScalar = ecPrivateKey.getS();
  }
  
  // Decodes the message strings
  static {
    // keyOffset starts at -1 so the default branch fills slot 0, and each later case fills the
    // next slot, up to 19.
    int keyOffset=-1;
    String[] str = new String[20];
    String tmp="";
    while(true) {
       // Each character is XORed with one of five constants chosen by its position modulo 5.
       char[] chars = tmp.toCharArray();
       for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
          case 0:
             chars[i] = (char) (chars[i] ^ 84);
             break;
          case 1:
             chars[i] = (char) (chars[i] ^ 8);
             break;
          case 2:
             chars[i] = (char) (chars[i] ^ 116);
             break;
          case 3:
             chars[i] = (char) (chars[i] ^ 123);
             break;
          default:
             chars[i] = (char) (chars[i] ^ 81);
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
          keyOffset++;
          tmp="";
          continue;
       case 2:
          str[3] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 3:
          str[4] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 4:
          str[5] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 5:
          str[6] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 6:
          str[7] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 7:
          str[8] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 8:
          str[9] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 9:
          str[10] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 10:
          str[11] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 11:
          str[12] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 12:
          str[13] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 13:
          str[14] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 14:
          str[15] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 15:
          str[16] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 16:
          str[17] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 17:
          str[18] = tmp;
          keyOffset++;
          tmp="";
          continue;
       case 18:
          str[19] = tmp;
          break;
       }
       break;
    }
    // Published only after every slot has been assigned.
    strings = str;
  }
}

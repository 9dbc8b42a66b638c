/*
 * Produces and checks ECDSA signatures over a message digest, as a SignatureSpi engine driven by
 * the JCA Signature class. engineInitSign or engineInitVerify must run first: each copies the
 * curve, generator, order and field size from the key's parameters into fields shared by both
 * paths, stores the private scalar or public point, and resets the digest. engineUpdate feeds the
 * digest, and engineSign or engineVerify finishes it, truncates it to the field size and applies
 * the ECDSA equations using ECUtils.scalarMultiply, ECUtils.addPoints and the local modInverse.
 * Signatures travel as a DER SEQUENCE of two INTEGERs, r then s.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class SHA3withECDSA extends SignatureSpi {
  private static final int STATE_UNINITIALIZED = 0;

  private int state = STATE_UNINITIALIZED;

  private java.security.MessageDigest digest = null;

  private java.security.spec.ECParameterSpec params;

  private java.security.spec.EllipticCurve curve;

  private java.security.spec.ECPoint generator;

  private java.math.BigInteger order;

  private int cofactor; // not used
  /**
   * Bit length of the curve's field; it sets the size of each random nonce draw and how far the
   * digest is truncated.
   */
  private int fieldSize;

  private BigInteger privateKeyS;

  private java.security.spec.ECPoint publicPoint;

  /**
   * One-shot k for the next signature, set through engineSetParameter; generateSignature clears it
   * as soon as it takes it.
   */
  private BigInteger nonce;

  private static final int STATE_SIGN = 1;

  private static final int STATE_VERIFY = 2;

  public SHA3withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
    // The digest algorithm and provider names come from the strings table; getInstance throws if
    // either cannot be found, so construction fails.
    this.digest = MessageDigest.getInstance(SHA3withECDSA.strings[6], SHA3withECDSA.strings[5]);
  }

  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (!(key instanceof java.security.interfaces.ECPrivateKey))
      throw new InvalidKeyException(SHA3withECDSA.strings[1] + key);
    this.state = SHA3withECDSA.STATE_SIGN;
    java.security.interfaces.ECPrivateKey privateKey = (java.security.interfaces.ECPrivateKey) key;
    this.privateKeyS = privateKey.getS();
    this.params = privateKey.getParams();
    // Curve, generator, order and field size all come from these parameters, so a key without them
    // cannot be used.
    if (this.params == null)
      throw new InvalidKeyException(SHA3withECDSA.strings[0]);
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();

    // Drops any bytes fed before init, so the signature covers only data passed after this call.
    digest.reset();
  }

  @Override
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof java.security.interfaces.ECPublicKey))
      throw new InvalidKeyException(SHA3withECDSA.strings[2] + key);
    this.state = SHA3withECDSA.STATE_VERIFY;
    java.security.interfaces.ECPublicKey publicKey = (java.security.interfaces.ECPublicKey) key;
    this.publicPoint = publicKey.getW();
    this.params = publicKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(SHA3withECDSA.strings[0]);
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();

    digest.reset();
  }

  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    if ("".equals(param)) { //$NON-NLS-1$
      // extension: a nonce may be injected under the empty parameter name,
      // as a decimal String, for the next signature only; null clears it
      if (value == null) {
        nonce = null;
        return;
      } else if (value instanceof String) {
        try {
          // new BigInteger(String) parses base ten, and a NumberFormatException is wrapped below;
          // the value's range is checked only at signing time.
          nonce = new BigInteger((String) value);
          return;
        } catch (Exception e) {
          // parsing exceptions
          throw new UnsupportedOperationException(e);
        }
      }
    }
    // Any other name, or a non-String value under the empty name, is refused.
    throw new UnsupportedOperationException();
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    // A fresh SecureRandom is made per signature; generateSignature takes the source as an
    // argument and is protected.
    return generateSignature(new SecureRandom());
  }

  protected byte[] generateSignature(SecureRandom random) throws SignatureException {
    // MessageDigest.digest() also resets the digest, so the next signature starts from empty
    // input.
    byte[] dgest = digest.digest();
    BigInteger k;
    if (nonce == null) {
      do {
        // Draws a fieldSize-bit value and retries until 1 < k < order; e.g. with order 11 on a
        // 4-bit field, draws span 0..15 and 0, 1 and 11..15 are rejected.
        k = new BigInteger(fieldSize, random);
      } while (!(k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0)); // (k<this.order) &&
      // (k>1)
    } else {
      // The nonce is cleared before its range check, so a rejected nonce is not reused; the
      // accepted range is 1..order-1.
      k = nonce;
      nonce = null;
      if (k.signum() <= 0 || k.compareTo(order) >= 0)
        throw new SignatureException("nonce out of range");
    }

    BigInteger r = (ECUtils.scalarMultiply(k, generator, curve).getAffineX()).mod(order); // s =(k^-1*(e+r*sA))
    // mod n
    BigInteger e = new BigInteger(1, dgest);
    // Keeps only the leftmost fieldSize bits: a 64-byte digest on a 256-bit field gives 512 > 256,
    // so e is shifted right by 256 bits; a shorter digest is used whole.
    if (dgest.length << 3 > fieldSize)
      e = e.shiftRight((dgest.length << 3) - fieldSize);
    // BigInteger keeps the intermediate product exact, so a single reduction at the end suffices.
    BigInteger s = modInverse(k, order).multiply(e.add(r.multiply(this.privateKeyS))).mod(order);
    BigInteger rs[] = {r, s};
    try {
      DerOutputStream out = new DerOutputStream(100);
      out.putInteger(rs[0]);
      out.putInteger(rs[1]);
      // Wraps the two INTEGER encodings in a SEQUENCE tag, giving SEQUENCE { r, s }.
      return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    } catch (IOException ioe) {
      throw new SignatureException(SHA3withECDSA.strings[4]);
    }
  }

  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    digest.update(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    digest.update(b, off, len);
  }

  @Override
  protected boolean engineVerify(byte[] sig) throws SignatureException {

    // The digest is finished before parsing, so it is reset even when the signature is malformed.
    byte[] dgest = digest.digest();
    BigInteger r;
    BigInteger s;
    try {
      // A malformed encoding raises a SignatureException, not a false result.
      DerValue rsV[] = (new DerInputStream(sig)).getSequence(2);
      r = rsV[0].getInteger();
      s = rsV[1].getInteger();
    } catch (IOException ioex) {
      throw new SignatureException(SHA3withECDSA.strings[3] + ioex);
    }

    // allowed bounds on r and s: (0,this.order) = set{1,...,order-1}
    if (r.compareTo(BigInteger.ZERO) <= 0)
      return false;
    if (s.compareTo(BigInteger.ZERO) <= 0)
      return false;
    if (r.compareTo(order) >= 0)
      return false;
    if (s.compareTo(order) >= 0)
      return false;

    // Same truncation as signing, so both sides derive the same e from the same digest.
    BigInteger e = new BigInteger(1, dgest);
    if (dgest.length << 3 > fieldSize)
      e = e.shiftRight((dgest.length << 3) - fieldSize);
    BigInteger u1 = e.multiply(modInverse(s, order)).mod(order);
    BigInteger u2 = r.multiply(modInverse(s, order)).mod(order);

    // Accepts only when the x-coordinate of u1·G + u2·Q, reduced mod order, equals r.
    return ((ECUtils.addPoints(ECUtils.scalarMultiply(u1, generator, curve), ECUtils.scalarMultiply(u2, publicPoint, curve), curve)
        .getAffineX()).mod(order)).compareTo(r) == 0;
  }

  /**
   * Extended Euclid: ri holds the last two remainders and inv the matching coefficients of a. E.g.
   * a=3, mod=7: q=2 gives ri=(3,1), inv=(1,-2); q=3 gives ri=(1,0), inv=(-2,7); the result is -2
   * mod 7 = 5, and 3·5=15≡1. It is an inverse only when gcd(a, mod) is 1.
   */
  private BigInteger modInverse(BigInteger a, BigInteger mod) { // use the Extended Euclidean
    // Algorithm
    BigInteger qi;
    BigInteger inv[] = {BigInteger.ZERO, BigInteger.ONE};
    BigInteger ri[] = {mod, a};

    do {
      qi = ri[0].divide(ri[1]);

      ri[0] = ri[0].subtract(qi.multiply(ri[1]));
      BigInteger tempr = ri[0];
      ri[0] = ri[1];
      ri[1] = tempr;

      inv[0] = inv[0].subtract(qi.multiply(inv[1]));
      BigInteger tempinv = inv[0];
      inv[0] = inv[1];
      inv[1] = tempinv;

    } while (ri[1].compareTo(BigInteger.ZERO) > 0);

    // The coefficient can be negative, so mod maps it into 0..mod-1.
    return inv[0].mod(mod);
  }

  /**
   * Message texts and names, built once when the class loads.
   */
  private static final String[] strings;

  // message strings, XOR-masked with a five-value key
  static {
    final String[] encodedStrings = {"", "", "", "", "", "", ""};
    final int shifts[] = {112, 51, 11, 18, 46};
    final String[] decodedStrings = new String[7];
    for (int index = 0; index < encodedStrings.length; index++) {
      char[] cypher = encodedStrings[index].toCharArray();
      for (int i = 0, len = cypher.length; i < len; i++) {
        // Each char is XORed with the key value at position i mod 5, so the key repeats every five
        // chars.
        cypher[i] = (char) (cypher[i] ^ shifts[i % shifts.length]);
      }
      decodedStrings[index] = new String(cypher).intern();
    }
    strings = decodedStrings;
  }
}

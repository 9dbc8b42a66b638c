/*
 * Adapts a GCM engine to the JCE CipherSpi contract for one-shot AES-GCM encryption and
 * decryption. Init methods set the direction, build a GCMParameterSpec (tag length and IV) held in
 * params, and initialize the shared AESGCMCrypt. engineDoFinal sizes output from that spec's tag
 * length and delegates to gcmCrypt. Encryption appends the tag; decryption peels it off the
 * input's tail. Incremental update is refused, so the order is init, optional AAD calls, then a
 * single doFinal.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

public class AESGCMCipher extends CipherSpi
  implements CipherMarker, GCMConstants
{
  /**
   * Holds the key, IV, tag and AAD state behind every operation; created once per instance and
   * re-initialized by each engineInit.
   */
  private AESGCMCrypt gcmCrypt = null;

  /**
   * Set by every engineInit, and fixes whether output sizes add or remove the tag length.
   */
  private boolean decrypting = false;
  /**
   * Its tag length sizes all outputs; each encryption replaces it so it reports the IV and tag
   * gcmCrypt actually used.
   */
  private AlgorithmParameters params;

  public AESGCMCipher() {
    // Construction throws SecurityException when IBMJCE.isVerified rejects this class, so no
    // instance exists unless that check passes.
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(encodedStrings[4]);
    }

    this.gcmCrypt = new AESGCMCrypt();
  }

  protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen)
    throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException
  {
    try
    {
      GCMParameterSpec gcmSpec = this.params.getParameterSpec(GCMParameterSpec.class);

      // Encryption adds tag bytes and decryption removes them: with a 128-bit tag, 20 bytes
      // encrypt to 36 and 36 decrypt to 20, while decrypting fewer than 16 bytes yields null.
      byte[] ret = !this.decrypting ? new byte[inLen + gcmSpec.getTLen() / 8] : (inLen >= gcmSpec.getTLen() / 8) ? new byte[inLen - gcmSpec.getTLen() / 8] : null;

      // Input shorter than the tag cannot contain one, so this fails before any decryption runs.
      if (ret == null) {
        throw new AEADBadTagException(encodedStrings[0]);
      }

      engineDoFinal(in, inOfs, inLen, ret, 0);

      return ret;
    }
    catch (InvalidParameterSpecException e)
    {
      // The array-returning form does not declare these types, so they surface as
      // IllegalBlockSizeException with the same message.
      throw new IllegalBlockSizeException(e.getMessage());
    } catch (ShortBufferException e) {
      throw new IllegalBlockSizeException(e.getMessage());
    }
  }

  protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, AEADBadTagException
  {
    GCMParameterSpec gcmSpec;
    if (!this.decrypting)
    {
      // engineGetOutputSize reads the tag length from params as left by the last init or
      // encryption.
      if (out.length - outOfs < engineGetOutputSize(inLen)) {
        throw new ShortBufferException(encodedStrings[7]);
      }

      this.gcmCrypt.encrypt(in, inOfs, inLen, out, outOfs);

      // Tag length in bits comes from the tag actually produced: a 16-byte tag gives 128.
      gcmSpec = new GCMParameterSpec(this.gcmCrypt.getTag().length * 8, this.gcmCrypt.getIV());

      try
      {
        // Rebuilding params from gcmCrypt's IV keeps engineGetParameters consistent with what
        // encrypt used.
        this.params = AlgorithmParameters.getInstance(encodedStrings[5]);
        this.params.init(gcmSpec);
      }
      catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e.getMessage());
      } catch (InvalidParameterSpecException e) {
        throw new RuntimeException(e.getMessage());
      }

      return inLen + gcmSpec.getTLen() / 8;
    }
    try
    {
      gcmSpec = this.params.getParameterSpec(GCMParameterSpec.class);

      if (inLen < gcmSpec.getTLen() / 8) {
        throw new AEADBadTagException(encodedStrings[0]);
      }

      // Plaintext is the input minus its trailing tag, so only that much room is required.
      if (out.length - outOfs < inLen - gcmSpec.getTLen() / 8)
      {
        throw new ShortBufferException(encodedStrings[6]);
      }

      byte[] tag = new byte[gcmSpec.getTLen() / 8];

      // The tag is the last tag-length bytes: with inOfs 0, inLen 36 and a 16-byte tag, bytes 20
      // to 35 are copied, and the full input still goes to decrypt.
      System.arraycopy(in, inOfs + inLen - gcmSpec.getTLen() / 8, tag, 0, tag.length);

      this.gcmCrypt.setTag(tag);
      this.gcmCrypt.decrypt(in, inOfs, inLen, out, outOfs);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(e.getMessage());
    }

    return inLen - gcmSpec.getTLen() / 8;
  }

  protected int engineGetBlockSize()
  {
    // AES uses 16-byte blocks for every key size.
    return 16;
  }

  protected byte[] engineGetIV() {
    return this.gcmCrypt.getIV();
  }

  protected int engineGetOutputSize(int inputLen) {
    try {
      return !this.decrypting ? inputLen + this.params.getParameterSpec(GCMParameterSpec.class).getTLen() / 8 : inputLen - this.params.getParameterSpec(GCMParameterSpec.class).getTLen() / 8;
    }
    catch (InvalidParameterSpecException ipse)
    {
    }throw new ProviderException(encodedStrings[10]);
  }

  protected AlgorithmParameters engineGetParameters()
  {
    return this.params;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // 2 and 4 are Cipher.DECRYPT_MODE and UNWRAP_MODE; every other mode is treated as encryption.
    if ((opmode == 2) || (opmode == 4))
      this.decrypting = true;
    else {
      this.decrypting = false;
    }

    if (key == null) {
      throw new InvalidKeyException(encodedStrings[2]);
    }

    // With no parameters supplied, a fresh random 16-byte IV and a 128-bit tag are used; a null
    // random is replaced by a new SecureRandom.
    byte[] iv = new byte[16];

    if (random == null) {
      random = new SecureRandom();
    }

    random.nextBytes(iv);

    GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);

    try {
      this.params = AlgorithmParameters.getInstance(encodedStrings[5]);
      this.params.init(gcmSpec);
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    }
    catch (InvalidParameterSpecException e) {
      throw new RuntimeException(e.getMessage());
    }
    try
    {
      this.gcmCrypt.init(key, gcmSpec);
    }
    catch (InvalidAlgorithmParameterException iape)
    {
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ((opmode == 2) || (opmode == 4))
    {
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }

    if (key == null)
    {
      throw new InvalidKeyException(encodedStrings[2]);
    }

    if (params != null)
    {
      // Only GCMParameterSpec is accepted; any other type is rejected before gcmCrypt is touched.
      if ((params instanceof GCMParameterSpec)) {
        try
        {
          this.params = AlgorithmParameters.getInstance(encodedStrings[5]);
          this.params.init(params);
        }
        catch (NoSuchAlgorithmException e) {
          throw new RuntimeException(e.getMessage());
        }
        catch (InvalidParameterSpecException e)
        {
          throw new InvalidAlgorithmParameterException(e.getMessage());
        }
      }

      else
      {
        throw new InvalidAlgorithmParameterException(encodedStrings[1]);
      }

      // The cast holds because non-GCM specs have already thrown above.
      this.gcmCrypt.init(key, (GCMParameterSpec)params);
    } else {
      if (random == null) {
        // With neither a spec nor a random source, gcmCrypt.init(key) picks its own parameters.
        this.gcmCrypt.init(key);
      }
      else
      {
        // With a random source, this mirrors the three-argument init: random 16-byte IV and
        // 128-bit tag.
        byte[] iv = new byte[16];
        random.nextBytes(iv);

        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);

        try {
          this.params = AlgorithmParameters.getInstance(encodedStrings[5]);
          this.params.init(gcmSpec);
        }
        catch (NoSuchAlgorithmException e) {
          throw new RuntimeException(e.getMessage());
        }
        catch (InvalidParameterSpecException e) {
          throw new InvalidAlgorithmParameterException(e.getMessage());
        }

        this.gcmCrypt.init(key, gcmSpec);
      }
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ((opmode == 2) || (opmode == 4))
    {
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }

    if (key == null) {
      throw new InvalidKeyException(encodedStrings[2]);
    }

    GCMParameterSpec gcmSpec = null;
    if (params != null) {
      try {
        // Converts the parameters to a spec and reuses the spec form; null params pass a null
        // spec, so that method generates parameters.
        gcmSpec = params.getParameterSpec(GCMParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(encodedStrings[1]);
      }
    }

    engineInit(opmode, key, gcmSpec, random);
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException
  {
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException
  {
  }

  protected byte[] engineUpdate(byte[] in, int inOfs, int inLen)
  {
    // Data must arrive in one doFinal call; both update forms always throw ProviderException.
    throw new ProviderException(encodedStrings[3]);
  }

  protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
    throws ShortBufferException
  {
    throw new ProviderException(encodedStrings[3]);
  }

  protected void engineUpdateAAD(byte[] src, int offset, int len)
  {
    byte[] ad;
    // Copies the slice so gcmCrypt receives exactly len bytes starting at offset.
    System.arraycopy(src, offset, ad = new byte[len], 0, len);

    this.gcmCrypt.updateAAD(ad);
  }

  protected void engineUpdateAAD(ByteBuffer src)
  {
    // Reads every remaining byte, leaving the buffer's position at its limit.
    byte[] ad = new byte[src.remaining()];
    src.get(ad, 0, ad.length);

    this.gcmCrypt.updateAAD(ad);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    byte[] keyBytes = key.getEncoded();

    // AESKeyState judges the byte length; the result is in bits, so a 16-byte key gives 16 << 3 =
    // 128.
    if (!AESKeyState.isValidKeyLength(keyBytes.length)) {
      throw new InvalidKeyException(encodedStrings[9] + keyBytes.length + encodedStrings[8]);
    }

    return keyBytes.length << 3;
  }

  private static final String[] encodedStrings;

  static {
    // Message strings are stored XOR-masked with a repeating five-value key.
    String[] masked = { "", "", "", "", "", "", "", "", "", "", "" };
    // One decoded string per masked entry; the class indexes encodedStrings[n] for its exception
    // messages.
    encodedStrings = new String[masked.length];
    for (int n = 0; n < masked.length; n++) {
      char[] chars = masked[n].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int mask;
        // The mask depends on character position modulo 5, so positions 0, 5 and 10 share one
        // value, and XOR with the same mask restores each character.
        switch (j % 5) {
          case 0:
            mask = 74;
            break;
          case 1:
            mask = 66;
            break;
          case 2:
            mask = 3;
            break;
          case 3:
            mask = 113;
            break;
          default:
            mask = 40;
            break;
        }
        chars[j] = (char) (chars[j] ^ mask);
      }
      // intern returns the pooled canonical instance for each decoded message.
      encodedStrings[n] = new String(chars).intern();
    }
  }
}

package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based cipher that derives an RC2 key and IV by repeatedly
 * hashing the salted password, and delegates the actual work to an
 * RC2 cipher.<p>
 */
public final class PBEWithMD5AndRC2 extends CipherSpi {
  // current cipher
  protected RC2 cipher = null;

  // salt and iteration count
  protected byte[] salt = null;
  protected int iterationCount = 1024;

  /**
   * Constructs a new Cipher object.
   */
  public PBEWithMD5AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException {

    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(STRINGS[17]);
    }

    // construct the corresponding RC2 cipher
    cipher = new RC2(STRINGS[3], STRINGS[6]);
  }

  /**
   * Sets the mode of this cipher. Only one mode is supported.
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (mode != null && !(mode.equalsIgnoreCase(STRINGS[3]))) {
      throw new NoSuchAlgorithmException(STRINGS[4]+mode);
    }
  }

  /**
   * Sets the padding mechanism of this cipher. Only one padding is supported.
   */
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if (padding != null && !(padding.equalsIgnoreCase(STRINGS[6]))) {
      throw new NoSuchPaddingException(STRINGS[5]+padding);
    }
  }

  /**
   * Returns the block size.
   */
  protected int engineGetBlockSize() {
    return cipher.engineGetBlockSize();
  }

  /**
   * Returns the length in bytes that an output buffer would need to
   * be in order to hold the result of the next <code>update</code>
   * or <code>doFinal</code> operation, given the input length
   * <code>inputLen</code> (in bytes).
   */
  protected int engineGetOutputSize(int inputLen) {
    return cipher.engineGetOutputSize(inputLen);
  }

  /**
   * Returns the initialization vector.
   */
  protected byte[] engineGetIV() {
    return cipher.engineGetIV();
  }

  /**
   * Returns the parameters used with this cipher.<p>
   */
  protected AlgorithmParameters engineGetParameters() {
	
    if (salt == null) {
      return null;
    }

    PBEParameterSpec pSpec = new PBEParameterSpec(salt, iterationCount);
    AlgorithmParameters params = null;

    try {
      params = AlgorithmParameters.getInstance(STRINGS[7], STRINGS[8]);
      params.init(pSpec);
    }
    catch (NoSuchAlgorithmException e) {
      // shouldn't happen
      throw new RuntimeException(STRINGS[10]); 
    }
    catch (InvalidParameterSpecException e) {
      // shouldn't happen
      throw new RuntimeException(pSpec.getClass() + STRINGS[9]); 
    } 
    catch (NoSuchProviderException e) {
	// shouldn't happen
	throw new RuntimeException(STRINGS[11]); 
    }

    return params;
  }

  /**
   * Initializes this cipher with a key and a source of randomness.<p>
   *
   * Decryption and unwrapping need parameters, so they are rejected here.
   * Otherwise a random eight-byte salt is produced.<p>
   */
  protected void engineInit(int opmode, Key key,
			    SecureRandom random)
    throws InvalidKeyException {

    try {
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	throw new InvalidKeyException (STRINGS[2]);
      }	
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Initializes this cipher with a key, a set of parameters, and
   * source of randomness.<p>
   *
   * The key and IV for the underlying RC2 cipher are derived from the
   * password, the salt and the iteration count.
   *
   * This type of cipher PBEWithMD5AndRC2 only supports PBE parameters.
   */
  protected void engineInit(int opmode, Key key,
			    AlgorithmParameterSpec params,
			    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    // Decryption and unwrapping require params
    if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	&& params == null) {
      throw new InvalidAlgorithmParameterException (STRINGS[2]);
    }

    try {

      // check the key's algorithm name
      if (key == null || !key.getAlgorithm().toUpperCase().
	  startsWith(STRINGS[16])) {
	throw new InvalidKeyException(STRINGS[12]);
      }

      // generates the salt
      if (params == null) {
	// if no params supplied, produce the salt
	salt = new byte[8];
	random.nextBytes(salt);
      }
      else {
	// if params supplied, retrieve the salt:
	// (a PBEParameterSpec object is required)
	if (!(params instanceof PBEParameterSpec)) {
	  throw new InvalidAlgorithmParameterException (STRINGS[13]);
	}
	salt = ((PBEParameterSpec) params).getSalt();
	if (salt.length != 8) {
	  throw new InvalidAlgorithmParameterException (STRINGS[15]);
	}

	// retrieve the iteration count from the params
	iterationCount = ((PBEParameterSpec) params).getIterationCount();
      }

      // derive key and IV from the raw password
      // parameters are then used to init the impl cipher:
      byte[] pass = key.getEncoded();
      byte[] saltedPassword = new byte[pass.length+salt.length];

      // create saltedPassword
      for (int i=0; i<pass.length; i++) saltedPassword[i]=pass[i];
      Arrays.fill(pass, (byte) 0x00);
      for (int i=0; i<salt.length; i++) {
        saltedPassword[i+pass.length] = salt[i];
      }

      // hash the salted password, iterationCount times
      MessageDigest md =
	MessageDigest.getInstance(STRINGS[14], STRINGS[8]);
      byte[] derived = saltedPassword;
      for (int i=0; i<iterationCount; i++) {
        md.update(derived);
	derived = md.digest();
      }
      Arrays.fill(saltedPassword, (byte)0x00);

      RC2SecretKey rc2key = new RC2SecretKey (derived);
      IvParameterSpec ivSpec = new IvParameterSpec(derived, 8, 8);
      cipher.engineInit(opmode, rc2key, ivSpec, random);
    }
    catch (NoSuchAlgorithmException e1) {
      // shouldn't happen
      throw new RuntimeException(e1.getMessage());
    }
    catch (NoSuchProviderException e2) {
        // shouldn't happen
        throw new RuntimeException(e2.getMessage());
    }
  }

  /**
   * Initializes this cipher with a key, a set of parameters, and
   * source of randomness.<p>
   *
   * The parameters are converted to a PBEParameterSpec and passed on.
   *
   * This type of cipher PBEWithMD5AndRC2 only supports PBE parameters.
   */
  protected void engineInit(int opmode, Key key,
			    AlgorithmParameters params,
			    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    PBEParameterSpec paramSpec = null;
    if (params != null) {
      try {
        paramSpec =
          params.getParameterSpec (PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
	throw new InvalidAlgorithmParameterException (STRINGS[0]);
      }
    }

    engineInit(opmode, key, paramSpec, random);
  }

  /**
   * Continues a multiple-part encryption/decryption operation.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset,
				int inputLen) {
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  /**
   * Continues a multiple-part encryption/decryption operation.
   */
  protected int engineUpdate(byte[] input, int inputOffset,
			     int inputLen, byte[] output,
			     int outputOffset)
    throws ShortBufferException {
    return cipher.engineUpdate(input, inputOffset, inputLen,
				output, outputOffset);
  }

  /**
   * Ends the multiple-part encryption/decryption operation.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {

    return cipher.engineDoFinal (input, inputOffset, inputLen);
  }

  /**
   * Ends the multiple-part encryption/decryption operation.
   */
  protected int engineDoFinal(byte[] input, int inputOffset,
			      int inputLen, byte[] outbuf,
			      int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

    return cipher.engineDoFinal (input, inputOffset, inputLen, 
				outbuf, outputOffset);
  }

  /**
   * Returns the key size of the given key object.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return 128; 
  }

  /**
   * Wraps a key.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
  
    byte[] encodedKey = null;
    byte[] result = null;

    try {
      encodedKey = key.getEncoded();
      if ((encodedKey == null) || (encodedKey.length == 0)) {
        throw new InvalidKeyException(STRINGS[1]);
      }
      result = engineDoFinal(encodedKey, 0, encodedKey.length);
    } 
    catch (BadPaddingException e) {
      // Should never happen
    }

    return result;
  }
    
  /**
   * Unwraps a key.
   */
  protected Key engineUnwrap(byte[] wrappedKey, 
			     String algName,
			     int type)
    throws InvalidKeyException, NoSuchAlgorithmException {

    byte[] encodedKey = null;
    Key result = null;
    
    try {
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e) {
      // Most likely cause is wrong wrappedKey
      // (due to corruption or wrong key)
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }    

    switch(type) {
    case Cipher.PUBLIC_KEY: 
      result = ConstructKeys.makePublicKey(encodedKey, algName);
      break;
    case Cipher.PRIVATE_KEY:
      result = ConstructKeys.makePrivateKey(encodedKey, algName);
      break;
    case Cipher.SECRET_KEY:
      result = ConstructKeys.makeSecretKey(encodedKey, algName);
      break;
    }
    
    return result;
  }
   
  /**
   * Class constants
   */

  private static final String [] STRINGS;

  /*
   * Class initialization: decodes the string table.
   */

  static {
    String [] buffer = new String[18];
    int index = 0;
    String str = "";
    int state = -1;
    for (;;) {
      char[] ac = str.toCharArray();
      for (int n = 0; n < ac.length; n++) {
        char c = ac[n];
        switch (n % 5) {
        case 0: c ^= 37;
	  break;
        case 1: c ^= 15;
	  break;
        case 2: c ^= 93;
	  break;
        case 3: c ^= 46;
	  break;
        default: c ^= 77;
	  break;
        }
        ac[n] = c;
      }
      str = (new String(ac)).intern();
      switch (state) {
      case 0:
        buffer[index] = str;
        index = 2;
        str = "";
        state = 1;
        continue;
      case 1:
        buffer[index] = str;
        index = 3;
        str = "";
        state = 2;
        continue;
      case 2:
        buffer[index] = str;
        index = 4;
        str = "";
        state = 3;
        continue;
      case 3:
        buffer[index] = str;
        index = 5;
        str = "";
        state = 4;
        continue;
      case 4:
        buffer[index] = str;
        index = 6;
        str = "";
        state = 5;
        continue;
      case 5:
        buffer[index] = str;
        index = 7;
        str = "";
        state = 6;
        continue;
      case 6:
        buffer[index] = str;
        index = 8;
        str = "";
        state = 7;
        continue;
      case 7:
        buffer[index] = str;
        index = 9;
        str = "";
        state = 8;
        continue;
      case 8:
        buffer[index] = str;
        index = 10;
        str = "";
        state = 9;
        continue;
      case 9:
        buffer[index] = str;
        index = 11;
        str = "";
        state = 10;
        continue;
      case 10:
        buffer[index] = str;
        index = 12;
        str = "";
        state = 11;
        continue;
      case 11:
        buffer[index] = str;
        index = 13;
        str = "";
        state = 12;
        continue;
      case 12:
        buffer[index] = str;
        index = 14;
        str = "";
        state = 13;
        continue;
      case 13:
        buffer[index] = str;
        index = 15;
        str = "";
        state = 14;
        continue;
      case 14:
        buffer[index] = str;
        index = 16;
        str = "";
        state = 15;
        continue;
      case 15:
        buffer[index] = str;
        index = 17;
        str = "";
        state = 16;
        continue;
      case 16:
        buffer[index] = str;
        STRINGS = buffer;
        break;
      default:
        buffer[index] = str;
        index = 1;
        str = "";
        state = 0;
        continue;
      }
      break;
    }
  }
}

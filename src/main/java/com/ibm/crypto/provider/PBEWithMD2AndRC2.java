/*
 * Implements a password-based cipher that turns a password key and an 8-byte salt into an RC2 key
 * and IV, then hands every cipher operation to one RC2 instance. One of the init overloads must
 * run before update or doFinal. The init overloads funnel into the spec-based engineInit. That
 * method fills the shared salt and iterationCount fields, which engineGetParameters later reports.
 * Key wrapping and unwrapping reuse engineDoFinal on the same initialized state.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithMD2AndRC2 extends CipherSpi
{
    /**
     * Default iteration count used when init gets no parameters; a PBEParameterSpec passed to init
     * overwrites it, and later parameterless inits keep that value.
     */
    protected int iterationCount=1024;
    /**
     * Stays null until an init succeeds past the salt step, so engineGetParameters treats null as
     * "not initialized".
     */
    protected byte[] salt;
    /**
     * Created once in the constructor and reinitialized by every engineInit with a freshly derived
     * key and IV.
     */
    protected RC2 rc2Cipher;

    /**
     * Filled once by the static block below and indexed by position for exception messages and the
     * algorithm, provider, mode and padding names.
     */
    private static final String[] lookupStrings = new String[18];

    static {
        /* stored strings are masked with a repeating five-char XOR key */
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        int[] mask = {83, 105, 52, 7, 85};
        // Each character is XORed with the key character at its position modulo 5, so position 6
        // uses mask[1]; the result is interned for the equalsIgnoreCase comparisons later on.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ mask[i % 5]);
            lookupStrings[n] = new String(chars).intern();
        }
    }

    public PBEWithMD2AndRC2() throws NoSuchAlgorithmException,
    NoSuchPaddingException {

        // A failed provider verification stops construction before any RC2 state exists.
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(lookupStrings[15]);

        // The mode and padding given to RC2 are the same entries that engineSetMode and
        // engineSetPadding accept, so those setters never need to change the delegate.
        rc2Cipher = new RC2(lookupStrings[7], lookupStrings[13]);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	// A null mode or the single supported mode is a no-op; any other value is rejected, with the
	// requested mode appended to the message.
	if (mode == null || mode.equalsIgnoreCase(lookupStrings[7])) return;
	throw new NoSuchAlgorithmException(lookupStrings[8] + mode);
    }

    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {

	// Works like engineSetMode: null or the one supported padding is accepted, and anything else
	// throws.
	if (padding == null || padding.equalsIgnoreCase(lookupStrings[13])) return;
	throw new NoSuchPaddingException
	    (lookupStrings[14] + padding);
    }

    protected int engineGetBlockSize() {
        return rc2Cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return rc2Cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return rc2Cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {

	AlgorithmParameters ap = null;

	// No salt yet means no init has run, so there are no parameters to report.
	if (salt == null)
	    return null; /* it isn't initialized so doesn't know what
	                    parameters it'll use */

	PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
	try {
	    // The parameters report the stored salt and iteration count; a lookup or init failure
	    // becomes an unchecked exception, because this method declares none.
	    ap = AlgorithmParameters.getInstance(lookupStrings[10], lookupStrings[2]);
	    ap.init(ps);
	}
	catch (NoSuchAlgorithmException nsae) {
	    throw new RuntimeException(lookupStrings[12]);
	}
	catch (InvalidParameterSpecException ipse) {
	    throw new RuntimeException(ps.getClass() + lookupStrings[9]);
	}
	catch (NoSuchProviderException nspe) {
	    throw new RuntimeException(lookupStrings[11]);
	}
	return ap;
    }

    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
           throws InvalidKeyException {

        // Decryption needs the salt and count used to encrypt, and this overload carries no
        // parameters, so those modes are refused before delegating.
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
            throw new InvalidKeyException (lookupStrings[1]);

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException (e.getMessage());
        }

    }


    protected void engineInit(int opmode, Key key,
        AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

	// The same rule applies to the spec overload, and it also catches a null spec passed on from
	// the AlgorithmParameters overload.
	if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
	    && params == null)
	    throw new InvalidAlgorithmParameterException (lookupStrings[1]);

	try {
	    if (key == null)
		throw new InvalidKeyException (lookupStrings[6]);

	    // Only keys whose upper-cased algorithm name starts with the expected prefix are accepted.
	    if (!key.getAlgorithm().toUpperCase().startsWith(lookupStrings[4]))
		throw new InvalidKeyException (lookupStrings[6]);

	    // Without parameters, a fresh random 8-byte salt is generated and the current
	    // iterationCount is kept.
	    if (params == null) {
	    	salt = new byte[8];
	        random.nextBytes (salt);
	    } else {
	        if (!(params instanceof PBEParameterSpec))
		    throw new InvalidAlgorithmParameterException (lookupStrings[3]);
		salt = ((PBEParameterSpec)params).getSalt();
		// The salt must be exactly 8 bytes; a 16-byte salt, for example, is rejected before any
		// derivation.
		if (salt.length != 8)
		    throw new InvalidAlgorithmParameterException
		        (lookupStrings[0]);
		iterationCount = ((PBEParameterSpec)params).getIterationCount();
	    }

	    byte[] keyBytes = key.getEncoded();
	    // The buffer is the password bytes followed by the salt, so a 10-byte password gives an
	    // 18-byte buffer.
	    byte[] passwordAndSalt = new byte[keyBytes.length+salt.length];

	    System.arraycopy(keyBytes,0,passwordAndSalt,0,keyBytes.length);
	    /* Clear the password bytes, as they are sensitive. */
            java.util.Arrays.fill(keyBytes, (byte) 0x00);
	    System.arraycopy(salt,0,passwordAndSalt,keyBytes.length,salt.length);
	    java.security.MessageDigest md2Gen = null;

            md2Gen = java.security.MessageDigest.getInstance
        	    (lookupStrings[5], lookupStrings[2]);

	    byte[] derived = passwordAndSalt;
	    // The first pass hashes password plus salt, and each later pass hashes the previous
	    // digest; with the default 1024, the digest runs 1024 times in a chain.
	    for (int i=0;i<iterationCount;i++) {
	        md2Gen.update(derived);
	        derived = md2Gen.digest();
	    }
	    /* Clear the password-and-salt bytes, as they are sensitive. */
            java.util.Arrays.fill(passwordAndSalt, (byte) 0x00);
	    // The whole final digest becomes the RC2 key, and bytes 8 to 15 of that same digest become
	    // the IV, so the digest must be at least 16 bytes long.
	    RC2SecretKey keyValue = new RC2SecretKey(derived);
	    IvParameterSpec ivSpec =
	        new IvParameterSpec(derived,8,8);
	    rc2Cipher.engineInit(opmode, keyValue, ivSpec, random);
	} catch (NoSuchAlgorithmException nsae) {
	    throw new RuntimeException (nsae.getMessage());
	} catch (NoSuchProviderException nspe) {
	    throw new RuntimeException (nspe.getMessage());
	}
    }

    protected void engineInit(int opmode, Key key,
        AlgorithmParameters params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

	PBEParameterSpec ps = null;

	// A null AlgorithmParameters leaves ps null, so the spec overload decides what to do,
	// generating a salt when encrypting and refusing when decrypting.
	if (params != null) {
	    try {
		ps = params.getParameterSpec
		    (PBEParameterSpec.class);
	    }
	    catch (InvalidParameterSpecException ipse) {
		throw new InvalidAlgorithmParameterException(lookupStrings[17]);
	    }
	}
    	engineInit(opmode, key, ps, random);
    }

    protected byte[] engineUpdate (byte[] input, int inputOffset, int inputLen) {
    return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate (byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
                          throws ShortBufferException {
        return rc2Cipher.engineUpdate(input,inputOffset,inputLen,
                                 output,outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
        return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal (byte[] input, int inputOffset, int inputLen,
                                 byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
       return rc2Cipher.engineDoFinal(input,inputOffset,inputLen,
                                 output,outputOffset);
    }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    // The size reported is fixed and does not depend on the key passed in.
    return 128;
  }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException

    {
        byte result[] = null;
        try {
            byte[] encodedKey = key.getEncoded();
            // A key with no encoded form cannot be wrapped, so it is refused before the cipher
            // runs.
            if ((encodedKey == null) || (encodedKey.length == 0))
                throw new InvalidKeyException(lookupStrings[16]);
            // Wrapping is a single doFinal over the key's encoding, so the cipher must already be
            // initialized for wrapping.
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException bpe) {
        }
        return result;
    }

    protected Key engineUnwrap (byte[] wrappedKey, String algName,
                                int type)
        throws InvalidKeyException, NoSuchAlgorithmException

      {
        Key result = null;
        byte[] clearKey = null;
        try {
            // Any padding or block-size failure while decrypting is reported as an invalid wrapped
            // key.
            clearKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException bpe) {
            throw new InvalidKeyException ();
        } catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException ();
        }
        switch (type) {
        case Cipher.PRIVATE_KEY:
            result = ConstructKeys.makePrivateKey (clearKey, algName);
            break;
        case Cipher.PUBLIC_KEY:
            result = ConstructKeys.makePublicKey (clearKey, algName);
            break;
        case Cipher.SECRET_KEY:
            result = ConstructKeys.makeSecretKey (clearKey, algName);
            break;
        // A type other than private, public or secret key falls through and returns null.
        default:
            break;
        }
        return result;
    }
}

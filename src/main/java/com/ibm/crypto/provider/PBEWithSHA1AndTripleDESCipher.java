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
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This is the implementation of password-based encryption with SHA-1 and
 * Triple DES.  It internally calls DESedeCipher.
 * 
 * @see     javax.crypto.CipherSpi
 * @see     javax.crypto.spec.PBEKeySpec
 * @see     javax.crypto.SecretKey
 * @see     javax.crypto.spec.PBEParameterSpec
 */
public final class PBEWithSHA1AndTripleDESCipher 
    extends javax.crypto.CipherSpi {

	/* The internal DESede cipher */
    protected DESedeCipher cipher;
    /* The salt value */
    protected byte[] salt;
    /* The iteration count. */ 
    protected int iterationCount = 1024;
    // length of the salt for this algorithm
    private static final int SALT_LENGTH = 20;

//
// PBEWithSHA1AndTripleDESCipher
// =============================
//
	/**
	 *
	 * Constructor for PBEWithSHA1AndTripleDESCipher class.
	 * Initializes DESedeCipher with its chaining mode and
     * padding mechanism.
	 * 
     **/
	public PBEWithSHA1AndTripleDESCipher() 
        throws NoSuchAlgorithmException, NoSuchPaddingException {
	    if (!IBMJCE.isVerified(getClass())) {
	      throw new SecurityException(strings[7]);
	    }

		cipher = new DESedeCipher();

		cipher.engineSetMode(strings[5]);

		cipher.engineSetPadding(strings[8]);
	}

//
// engineSetMode
// =============
//
/**
 * Set the block chaining mode of this cipher.
 *
 * @param     mode        supplies the mode required.
 *
 * @exception NoSuchAlgorithmException if the 
 *        specified mode is not supported by this class.
 **/
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

		if (mode != null && !mode.equalsIgnoreCase(strings[5])) {

			throw new NoSuchAlgorithmException(strings[6] + mode);
		}
	}

//
// engineSetPadding
// ================
//
    /** 
     * Set the padding mechanism of this cipher.
     * 
     * @param       padding     supplies the padding required.
     *
     * @exception NoSuchPaddingException if the 
     *                specified padding is not supported by this class.
     */
	protected void engineSetPadding(String padding) 
        throws NoSuchPaddingException {

		if (padding != null && !padding.equalsIgnoreCase(strings[8])) {

			throw new NoSuchPaddingException(strings[9] + padding);
		}
	}

//
// engineGetBlockSize
// ==================
//
	/**
	 * Returns the block size (in bytes) for this cipher.<p>
     *
	 * @return block size (in bytes) for this cipher. <br>
	 */
	protected int engineGetBlockSize() {

		return cipher.engineGetBlockSize();
	}

//
// engineGetOutputSize
// ===================
//
    /**
     * Determine how many byte-size output would result, given an input
     * byte-size len.
     * It is an estimated number.  Before calling engineDoFinal, 
     * one should always call this method to determine the maximum 
     * possible number for this datum.
     * After engineDoFinal executes, the number of bytes it used
     * may be smaller.
     * Note that this estimation is equal to or bigger than the real value.
     * 
     * @param       inputLen        the length of the datum (byte-size)
     * @return byte-size corresponding to len
     */
	protected int engineGetOutputSize(int inputLen) {

		return cipher.engineGetOutputSize(inputLen);
	}

//
// engineGetIV
// ===========
//
	/**
	 * Returns the Initialization Vector.<p>
     *
	 * @return byte[] containing the Initialization Vector.<br>
	 */
	protected byte[] engineGetIV() {

		return cipher.engineGetIV();
	}

//
// engineGetParameters
// ===================
//
	/**
     * Get the parameters used with this cipher.<p>
     *
	 * @return AlgorithmParameters used with this Cipher, may be null.<br>
	 */
	protected AlgorithmParameters engineGetParameters() {

		AlgorithmParameters algParams = null;

        PBEParameterSpec spec = null;
        // return null if the salt has not been instantiated
        if (salt == null) return null;
        else spec = new PBEParameterSpec(salt, iterationCount);
		try {
			algParams = 
                AlgorithmParameters.getInstance(strings[2], strings[3]);
            // initialize the AlgorithmParameters object with the spec
            // generated.
            algParams.init(spec);
		}
		catch (NoSuchAlgorithmException nse) {
            throw new RuntimeException(strings[0]);
		}
		catch(InvalidParameterSpecException pse) {
            throw new RuntimeException(spec.getClass() + strings[4]);
        }
		catch(NoSuchProviderException nsp) {
            throw new RuntimeException(strings[1]);
        }

		return algParams;
	}

//
// engineInit (4-arg) AlgorithmParameterSpec
// ===========
//
	/**
	 * Initialise this Cipher with Key, parameters and source of randomness.<p>
     *
     * All initialisation methods causes internal state to be reset.<p>
     *
     * <dl>
     * <dt> <b>opmode</b>
     * <br> <i>Encrypt</i> Used <b>with</b> <i>Key</i>, <i>random</i>.
     * <br> <i>Decrypt</i> Exception if no parameters are given.<p>
     *
     * <dt> <b>key</b>
     * <br> <i>Null</i> Exception.<p>
     * <br> <i>Non-PBE key</i> Exception.<p>
     *
     * <dt> <b>params</b>
     * <dd> <i>Null</i> A random salt is generated.<p>
     * </dl><p>
     * 
	 * @param opmode the Cipher mode.
	 * @param key is the key for this algorithm.
	 *
	 * @param spec params.
	 *
	 * @param random source of randomness
     *
	 * @exception InvalidKeyException on unsuitable Key.<br>
	 * @exception InvalidAlgorithmParameterException on unsuitable Params.<br>
	 */
	protected void engineInit(int opmode,
                           Key key, 
                           AlgorithmParameterSpec spec,
                           SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        if ((opmode == Cipher.DECRYPT_MODE) && (spec == null)) {

            throw new InvalidAlgorithmParameterException(strings[10]);
        }

        try {
            byte[] password = null;

			// PBE is always Password based, so we use
			// getEncoded to get the password bytes
			if((key != null) && 
                           (key.getAlgorithm().toUpperCase()
                                    .startsWith(strings[17]))) {
				password = key.getEncoded();
			}
			else {
				throw new InvalidKeyException(strings[16]);
			}

            if (spec == null) {
                salt = new byte[SALT_LENGTH];
                random.nextBytes(salt);
            } else {
                if (spec instanceof PBEParameterSpec) {
                    // take the salt from the spec
                    salt = ((PBEParameterSpec)spec).getSalt();

                    // check for the minimum length of the salt
                    if (salt.length >= 8) {
                        iterationCount = 
                            ((PBEParameterSpec)spec).getIterationCount();
                    } else throw new
                        InvalidAlgorithmParameterException(strings[14]);
                } else throw new InvalidAlgorithmParameterException(strings[15]);
            } // end of if-else
            MessageDigest md = 
                MessageDigest.getInstance(strings[13], strings[3]); 

            /******************************************
             * need to check if the first 4 bytes of 
             * the salt are identical to the next 4
             * bytes of the salt;
             *****************************************/
            int i = 0;
            for (i = 0; i < 4; i++) {
                // short-circuit the expression if a
                // mismatch is encountered.
                if (salt[i] != salt[i + 4]) break;
            }
            if (i == 4) {
                // the first 4 bytes of the salt are identical
                // to the next 4 bytes;
                for (int index = 0; index < 2; index ++) {
                    // do a permutation of the salt value
                    byte temp = salt[index];
                    salt[index] = salt[3 - index];
                    salt[3 - index] = temp;
                }
            } // end of if

            byte[] keyBytes = null;
            IvParameterSpec ivSpec = null;
            DESedeKey dKey = null;
            /* generate the 24-byte DESede key
             * and the 8-byte IV.
             */
            for (int index = 0; index < 2; index++) {
                byte[] digest = new byte[salt.length/2];
                System.arraycopy(salt, index*(salt.length/2), 
                                 digest, 0, digest.length);
                // digest the input password with the salt for 
                // iterationCount times.
                for (int outer = 0; outer < iterationCount; outer++) {
                    md.update(digest);
                    md.update(password);
                    digest = md.digest();
                } // end of for wrt iterationCount

                if (index == 0) {
                    // the first 16 bytes of the DESede key
                    keyBytes = new byte[24];
                    System.arraycopy(digest, 0, keyBytes, 0, 16);
                } else {
                    // the last 8 bytes of keyBytes and the IV
                    System.arraycopy(digest, 0, keyBytes, 16, 8);
                    ivSpec = new IvParameterSpec(digest, 8, 8);
                }
            } // end of for loop to generate keyBytes & IV

            // clear out the password array
            Arrays.fill(password, (byte)0);

            // create the DESede key
            dKey = new DESedeKey(keyBytes);

            // initialize with the DESede cipher
            cipher.engineInit(opmode, dKey, ivSpec, random);
        } // end of try
        catch(NoSuchAlgorithmException nse) {
            throw new RuntimeException(nse.getMessage());
        } 
        catch(NoSuchProviderException nsp) {
            throw new RuntimeException(nsp.getMessage());
        }
	}

//
// engineInit (3-arg)
// ===========
//
	/** 
	 *
	 * Initialise this Cipher with Key, source of randomness.<p>
     *
     * All initialisation methods set internal state to be reset.<p>
     *
     * <dl>
     * <dt> <b>opmode</b>
     * <br> <i>Encrypt</i> Used <b>with</b> <i>Key</i>, <i>random</i>.
     * <br> <i>Decrypt</i> Exception!!! Need parameters.<p>
	 * <br> <i>Key_Unwrap</i> Exception!!!  Need parameters.<p>
     *
     * <dt> <b>key</b>
     * <br> <i>Null</i> Exception.<p>
     * <br> <i>Non-PBE key</i> Exception.<p>
     *
     * </dl>
     * 
	 * @param opmode the Cipher mode.
	 * @param key is the key for this algorithm.
	 *
	 * @param random source of randomness
     *
	 * @exception InvalidKeyException on unsuitable Key or mode.<br>
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException {

		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {

			throw new InvalidKeyException(strings[10]);
		}
		try {
			engineInit(opmode, key,
                       (AlgorithmParameterSpec)null, random);
		}
		catch(InvalidAlgorithmParameterException iape) {
			throw new RuntimeException(iape.getMessage());
		}
	}

//
// engineInit (4-arg) AlgorithmParameters
// ===========
//
	/**
	 * Initialises this cipher with a key, a set of algorithm parameters,
     * and a source of randomness.
     * <p>Note that, when a Cipher object is initialised, it
     * loses all previously-acquired states. I.e. it is reset to the state
     * as if it had just been created.<p>
     * 
	 * @param opmode the Cipher mode.
	 * @param key
	 * @param params is the set of algorithm parameters.
	 * @param random is the source of randomness.
     *
	 * @exception InvalidKeyException on unsuitable or unsupported key.
	 * @exception InvalidAlgorithmParameterException if the parameters
     * do not hold a PBEParameterSpec.
	 */
	protected void engineInit(int opmode, Key key,
							  AlgorithmParameters params, SecureRandom random) 
		throws InvalidKeyException, InvalidAlgorithmParameterException {

		PBEParameterSpec spec = null;
		if(params != null) {
			try {
				spec =
				params.getParameterSpec(PBEParameterSpec.class);
			} catch(InvalidParameterSpecException ipse) {
				throw new InvalidAlgorithmParameterException(strings[12]);
			}
		}
		engineInit(opmode, key, spec, random);
	}

//
// engineUpdate(3-arg)
// ===============
//
	/**
	 * Returns the result.<p>
	 *
	 * @exception IllegalStateException if ill-prepared.<br>
	 * @exception SecurityException if unpermitted key.<p>
     *
	 * @exception UnsupportedOperationException
     *     if the update is not permitted.<br>
	 */
	protected byte[] engineUpdate(byte in[], int offset, int length) {
		return cipher.engineUpdate(in, offset, length);
	}

//
// engineUpdate(5-arg)
// ===============
//
	/**
     * Update the data.<p>
	 * Same as engineUpdate except that input, output byte arrays
     * have offsets.
	 *
	 * @return the number of bytes stored in output array.<br>
	 * @exception IllegalStateException if ill-prepared.<br>
	 * @exception SecurityException if unpermitted key.<p>
     *
	 * @exception UnsupportedOperationException
     *     if the update is not permitted.<br>
	 */
	protected int engineUpdate(byte in[], int inOffset, int inLength,
							   byte out[], int outOffset)
		throws ShortBufferException {

		return cipher.engineUpdate(in, inOffset, inLength, 
                                   out, outOffset);
	}

//
// engineDoFinal(3-arg)
// ==============
//
	/** 
	 * Finish PBE encryption or decryption operation (doPhase).<p>
     *
     * The data is encrypted or decrypted, depending on how this 
     * cipher was initialized.<p>
     *
     * An invocation has the effect of
     * resetting the cipher to the state it was in
     * when previously initialized
     * via a call to <code>init</code>.
     * That is, the cipher is reset and available
     * to encrypt or decrypt (depending on the operation mode
     * that was specified in the call to <code>init</code>)
     * more data.<p>
     *
     * All data buffered so far is encrypted and returned in the output buffer.
     * 
	 * @param in the input buffer.
	 * @param inOffset offset for input buffer.
	 * @param inLength is the length of the input data.
     *
	 * @return the new buffer with the result.
     *
	 * @exception IllegalBlockSizeException
     *     if this Cipher is a block cipher,
     *     no padding has been requested (only in encryption mode),
     *     and the total input length of the data processed by this cipher
     *     is not a multiple of block size;
     *     or if this encryption algorithm is unable to
     *     process the input data provided.
     *
	 * @exception BadPaddingException
     *     if this Cipher is in decryption mode,
     *     and (un)padding has been requested,
     *     but the decrypted data is not bounded by the appropriate padding bytes
 	 * @exception SecurityException if unpermitted key.<br>
 	 * @exception IllegalStateException if ill-prepared.<br>
     *
	 */
	protected byte[] engineDoFinal(byte in[], int inOffset, int inLength)
		throws IllegalBlockSizeException, BadPaddingException {

		return 
            cipher.engineDoFinal(in, inOffset, inLength);
	}

//
// engineDoFinal(5-arg)
// ================
//
	/**
	 * Finish the operation.<p>
     * Same as engineDoFinal except that input, output byte arrays
     * have offsets.
	 *
	 * @return the number of bytes stored in output array.<br>
	 * @exception IllegalStateException if ill-prepared.<br>
	 * @exception SecurityException if unpermitted key.<p>
     *
     * @exception ShortBufferException
     *     if the given output buffer is too small to hold the result.
     * @exception UnsupportedOperationException
     *     if the update is not permitted.<br>
	 */
	protected int engineDoFinal(byte in[], int inOffset, int inLength,
							   byte out[], int outOffset)
		throws ShortBufferException, IllegalBlockSizeException,
        BadPaddingException {

		return cipher.engineDoFinal(in, inOffset, inLength,
                                   out, outOffset);
	}

//
// engineGetKeySize
// ================
//
    /**
     * Return the key size of the given key object.
     *
     * @param     key the key object.
     *
     * @return the key size of the given key object measured in bits.
     *
     * @exception InvalidKeyException if the given key is inappropriate.<p>
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {

        return 168;
    }

//
// engineWrap
// ==========
//
    /**
     * Wrap a key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key.
     *
     * @exception IllegalBlockSizeException if this cipher is
     *     a block cipher, no padding has been requested, and
     *     the length of the encoding of the key
     *     to be wrapped is not a multiple of the block size.
     *
     * @exception InvalidKeyException if the key has no encoding.
     */

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException {

        byte [] result = null;
		try {
			byte encodedKey[] = key.getEncoded();
            if ((encodedKey == null) || (encodedKey.length == 0)) {
                throw new InvalidKeyException(strings[11]);
            }

            result = engineDoFinal(encodedKey, 0, 
                                           encodedKey.length);

        } catch (BadPaddingException e) {}

        return result;
    }

//
// engineUnwrap
// ============
//
    /**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey the key to be unwrapped.
     *
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped
     *                            key.
     *
     * @param wrappedKeyType the type of the wrapped key.
     *                       This is one of SECRET_KEY, PRIVATE_KEY,
     *                       or PUBLIC_KEY.
     *
     * @return the unwrapped key, or null for an unknown key type.
     *
     * @exception InvalidKeyException if <code>wrappedKey</code> cannot
     *     be decrypted.
     *
     * @exception NoSuchAlgorithmException if there is no installed provider
     *     that can create keys of the type
     *     <code>wrappedKeyAlgorithm</code>.
     */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
							   int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException {

        Key result = null;
        byte[] encodedKey = null;
        try {
            encodedKey = engineDoFinal(wrappedKey, 0,
                                       wrappedKey.length);
        } catch (BadPaddingException e)  {
            throw new InvalidKeyException();

        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

		switch (wrappedKeyType) {

			case Cipher.PUBLIC_KEY:
                result = ConstructKeys.makePublicKey(encodedKey, 
                                                wrappedKeyAlgorithm);
                break;

			case Cipher.PRIVATE_KEY:
                result = ConstructKeys.makePrivateKey(encodedKey, 
                                                wrappedKeyAlgorithm);
                break;

			case Cipher.SECRET_KEY:
                result = ConstructKeys.makeSecretKey(encodedKey,
                                                wrappedKeyAlgorithm);
                break;

        }

        return result;
    }

    private static final String strings[];

    // the strings are stored XOR-masked and unmasked at class load
    static {
        final String[] masked = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };

        strings = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            final char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 69;
                        break;
                    case 3:
                        mask = 66;
                        break;
                    default:
                        mask = 21;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            strings[i] = new String(chars).intern();
        }

    }

} // end of class

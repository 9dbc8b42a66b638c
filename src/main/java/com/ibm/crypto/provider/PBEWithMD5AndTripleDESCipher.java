package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi {
    
    // The underlying DESede cipher
    protected DESedeCipher cipher;

    // Salt for PBE
    protected byte[] salt;

    // Iteration count for PBE
    protected int iterationCount = 1024;

    public PBEWithMD5AndTripleDESCipher() 
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (IBMJCE.isVerified(this.getClass()) == false) {
            throw new SecurityException(strings[9]);
        }
        cipher = new DESedeCipher();
        cipher.engineSetMode(strings[8]);
        cipher.engineSetPadding(strings[1]);
    }

    /**
     * Sets the mode of this cipher.
     *
     * @param mode the cipher mode
     *
     * @exception NoSuchAlgorithmException if the requested cipher mode
     * does not exist
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
    	if (mode != null && !mode.equalsIgnoreCase(strings[8]))
    		throw new NoSuchAlgorithmException(strings[10] + mode);
    }


    /**
     * Sets the padding mechanism of this cipher.
     *
     * @param padding the padding mechanism
     *
     * @exception NoSuchPaddingException if the requested padding mechanism
     * does not exist
     */
    protected void engineSetPadding(String padding)
	throws NoSuchPaddingException
    {
    	if (padding != null && !padding.equalsIgnoreCase(strings[1]))
    		throw new NoSuchPaddingException(strings[0] + padding);
    }

    /**
     * Returns the block size (in bytes).
     *
     * @return the block size (in bytes), or 0 if the underlying algorithm is
     * not a block cipher
     */
    protected int engineGetBlockSize()
    {
	return cipher.engineGetBlockSize();
    }

    /**
     * Returns the length in bytes that an output buffer would need to be in
     * order to hold the result of the next <code>update</code> or
     * <code>doFinal</code> operation, given the input length
     * <code>inputLen</code> (in bytes).
     * The actual output length of the next <code>update</code> or
     * <code>doFinal</code> call may be smaller than the length returned by
     * this method.
     * 
     * @param inputLen the input length (in bytes)
     *
     * @return the required output buffer size (in bytes)
     */
    protected int engineGetOutputSize(int inputLen)
    {
	return cipher.engineGetOutputSize(inputLen);
    }

    /**
     * Returns the initialization vector (IV) in a new buffer.
     *
     * <p>The IV is derived from the password and the salt.
     *
     * @return the initialization vector in a new buffer, or null if the
     * underlying algorithm does not use a block cipher mode that
     * makes use of an initialization vector
     */
    protected byte[] engineGetIV()
    {
	return cipher.engineGetIV();
    }

    /**
     * Returns the parameters used with this cipher.
     *
     * <p>The returned parameters contain the salt and the iteration count
     * used to initialize this cipher, and can be used to initialize
     * another cipher.
     *
     * @return the parameters used with this cipher, or null if no salt
     * has been set.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        // return null if no salt
        if (salt == null)
            return null;

        PBEParameterSpec spec = 
                new PBEParameterSpec(salt, iterationCount);

        AlgorithmParameters params = null;
        try {
            params = AlgorithmParameters.getInstance(
                    strings[15], 
                    strings[11]);

            params.init(spec);
        
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[12]);
        
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(spec.getClass() + 
                    strings[13]);
            
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[14]);
        }
        return params;
    }

    /**
     * Initializes this cipher with a key and a random salt.
     * Decryption and key unwrapping are refused, since they need
     * the salt and iteration count as parameters.
     */
    protected void engineInit(int mode, Key key, SecureRandom random)
	throws InvalidKeyException
    {
        switch(mode) {
          case Cipher.DECRYPT_MODE:
          case Cipher.UNWRAP_MODE:
            throw new InvalidKeyException(strings[4]);
          default:
            break;
        }
        try {
            engineInit(mode, key, (AlgorithmParameterSpec) null, random);
        } catch(InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**Initializes this cipher with a key, a set of algorithm parameters,
     * and a source of randomness.
     *
     * <p>The cipher is initialized for one of the following four operations:
     * encryption, decryption, key wrapping or key unwrapping, depending
     * on the value of opmode.
     *
     * <p>
     * If no parameters are given, a random salt is generated from
     * <code>random</code> and the current iteration count is used.
     * Decryption and unwrapping require parameters.
     * <p>If this cipher (including its underlying feedback or padding scheme)
     * requires any random bytes, it will get them from <code>random</code>.
     *
     * @param opmode the operation mode of this cipher (this is one of 
     * the following:
     * ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
     * @param key the encryption key
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     * @exception InvalidKeyException
     *	if the given key is inappropriate for initializing this
     *  cipher
     *
     * @exception InvalidAlgorithmParameterException if the given
     * algorithm parameters are inappropriate for this cipher, or if this
     * cipher is being initialized for decryption or unwrapping
     * and <code>params</code> is null.
     */
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec par, 
			      SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {

        byte[] pass;        // Password to use in PBE

        // Decryption and unwrapping need the salt and iteration count
        if ((mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) && par == null)
            throw new InvalidAlgorithmParameterException
                (strings[4]);

        // The key algorithm must have the expected prefix
        if (key == null ||
            key.getAlgorithm().toUpperCase().startsWith(strings[7]
                ) == false) {
            throw new InvalidKeyException(strings[3]);
        }

        // Get the password now
        pass = key.getEncoded();

        // Check if we are using a random salt and iteration count
        if (par == null) {
            salt = new byte[8];
            random.nextBytes(salt);
            
        } else {
            if (par instanceof PBEParameterSpec == false) {
                throw new InvalidAlgorithmParameterException
                    (strings[5]);
            } 
            salt = ((PBEParameterSpec) par).getSalt();
            
            if (salt.length != 8) {
                throw new InvalidAlgorithmParameterException
                    (strings[6]);
            }
           
            iterationCount = ((PBEParameterSpec) par).getIterationCount();
        }

        // Generate the required key
        MD5 digest = new MD5();

        // Each salt half is hashed with the password:
        // - the first digest and half of the second form the 24-byte key
        // - the other half of the second digest serves as the IV
        // If both 4-byte halves of the salt are equal, rearrange the first one
	int i=0; while (i<4 && salt[i]==salt[i+4]) i++;
        if (i==4) {
            for (int z=0; z<2; z++) {
                byte v = salt[z];
                salt[z] = salt[3-z];
                salt[3-z] = v;
            }
        }

        byte[] keyBytes = null;
        IvParameterSpec ivSpec = null;
        byte[] derived = null;
        for (i = 0; i < 2; i++) {
            byte[] saltLR = new byte[salt.length / 2];
            System.arraycopy(salt, i * (salt.length / 2),
                             saltLR, 0, saltLR.length);

            derived = saltLR;
            for (int j=0; j<iterationCount; j++) {
                digest.engineUpdate(derived, 0, derived.length);
                digest.engineUpdate(pass, 0, pass.length);
                derived = digest.engineDigest();
            }

            // Store result

            if (i==0) {
                keyBytes = new byte[24];
                System.arraycopy(derived, 0, keyBytes, 0, derived.length);

            } else {
                System.arraycopy(derived, 0, keyBytes, derived.length, derived.length / 2);
                ivSpec = new IvParameterSpec(derived, derived.length / 2,
                                             derived.length / 2);
            }

        }

        // Zero out the password
        Arrays.fill(pass, (byte) 0);

        // Make the key
        DESedeKey ckey = new DESedeKey(keyBytes);

        // call the underlying DESede cipher init()
        cipher.engineInit(mode, ckey, ivSpec, random);
    } // init()

    /**
     * Initializes this cipher with a key, a set of algorithm parameters,
     * and a source of randomness.
     *
     * <p>The cipher is initialized for one of the following four operations:
     * encryption, decryption, key wrapping or key unwrapping, depending
     * on the value of opmode.
     *
     * <p>The parameters must hold a <code>PBEParameterSpec</code>; if they
     * are null, a random salt is generated as for a null parameter spec.
     * <p>If this cipher (including its underlying feedback or padding scheme)
     * requires any random bytes, it will get them from <code>random</code>.
     *
     * @param opmode the operation mode of this cipher (this is one of 
     * the following:
     * ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
     * @param key the encryption key
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     * @exception InvalidKeyException
     *	if the given key is inappropriate for initializing this
     *  cipher
     *
     * @exception InvalidAlgorithmParameterException if the given algorithm
     * parameters are inappropriate for this cipher, or if this cipher
     * is being initialized for decryption or unwrapping
     * and <code>params</code> is null.
     */
    protected void engineInit(int mode, Key key, AlgorithmParameters pars, 
			      SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeSpec = null;
        try {
            if (pars != null) {
                pbeSpec =
                    pars.getParameterSpec(PBEParameterSpec.class);
            }
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException
                (strings[16]);
        }
            
        engineInit(mode, key, pbeSpec, random);
    }

    /**
     * Continues a multiple-part encryption or decryption operation
     * (depending on how this cipher was initialized), processing another data
     * part.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code>, are processed, and the
     * result is stored in a new buffer.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     *
     * @return the new buffer with the result
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
	return cipher.engineUpdate(input, inputOffset, inputLen);
    }

				
    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a 
     * multiple-part operation. The data is encrypted or decrypted,
     * depending on how this cipher was initialized.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code>, and any input bytes that
     * may have been buffered during a previous <code>update</code> operation,
     * are processed, with padding (if requested) being applied.
     * The result is stored in a new buffer.
     *
     * <p>The cipher is initialized to its initial state 
     * and can be reused.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     *
     * @return the new buffer with the result
     *
     * @exception IllegalBlockSizeException if this cipher is a block cipher
     * (depending on the underlying cipher, but also possible when stream
     * ciphers are used with padding) 
     * 
     * @exception BadPaddingException if this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, 
	       BadPaddingException
    {
	return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    /**
     * Continues a multiple-part encryption or decryption operation
     * (depending on how this cipher was initialized), processing another data
     * part.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code>, are processed, and the
     * result is stored in the <code>output</code> buffer, starting at
     * <code>outputOffset</code> inclusive.
     *
     * <p>If the <code>output</code> buffer is too small to hold the result,
     * a ShortBufferException it thrown.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored
     *
     * @return the length of the output, in bytes
     *
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, 
				byte[] output, int outputOffset) 
	throws ShortBufferException
    {
	return cipher.engineUpdate(input, inputOffset, inputLen, output, 
				      outputOffset);
    }

				
    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a 
     * multiple-part operation.
     * The data is encrypted or decrypted, depending on how this cipher was initialized.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code>, and any input bytes that
     * may have been buffered during a previous <code>update</code> operation,
     * are processed, with padding (if requested) being applied.
     * The result is stored in the <code>output</code> buffer, starting at
     * <code>outputOffset</code> inclusive.
     *
     * <p>If the <code>output</code> buffer is too small to hold the result,
     * a ShortBufferException it thrown.
     *
     * <p>The cipher is initialized to its initial state 
     * and can be reused.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>output</code>
     *
     * @exception IllegalBlockSizeException if this cipher is a block cipher
     * (depending on the underlying cipher, but also possible when stream
     * ciphers are used with padding) 
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     * @exception BadPaddingException if this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				byte[] output, int outputOffset) 
	throws ShortBufferException, IllegalBlockSizeException, 
	       BadPaddingException
    {
	return cipher.engineDoFinal(input, inputOffset, inputLen, output, 
			 	       outputOffset);
    }

    /**
     * Returns the key size of the given key object.
     *
     * @param key the key object
     *
     * @return the key size of the given key object
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException 
    {
	return (168);
    }

    /**
     * Wrap a key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key, or null if padding fails.
     *
     * @exception IllegalBlockSizeException
     * if this cipher is a block cipher, no padding has been requested (only in 
     * encryption mode), and the total input length of the data processed by 
     * this cipher is not a multiple of block size; or if this encryption
     * algorithm is unable to process the input data such that the input data
     * is encrypted properly.
     * @exception InvalidKeyException if the given key cannot be wrapped. */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, 
                                                InvalidKeyException 
    {
        byte[] enc = null;
        try {
            byte[] raw = key.getEncoded();
            if (raw == null || raw.length == 0)
                throw new InvalidKeyException(
                    strings[2]);

            enc = engineDoFinal(raw, 0, raw.length);

        } catch (BadPaddingException ie) { }
        return enc;
    }

    /**
     * Unwrap a key.
     *
     * @param wrappedKey the key to be unwrapped.
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped
     * key.
     * @param wrappedKeyType the type of the wrapped key.  This is one of
     * Cipher.PRIVATE_KEY, Cipher.PUBLIC_KEY, or Cipher.SECRET_KEY.
     *
     * @return the unwrapped key, or null for an unknown key type.
     *
     * @exception InvalidKeyException if the encoded key is 
     * not a wrapped key.
     * NoSuchAlgorithmException if no installed providers can create keys of 
     * type <code>wrappedKeyType</code>&nbsp;for the 
     * <code>wrappedKeyAlgorithm</code>. 
     */
    protected Key engineUnwrap(byte[] wrappedKey,
        String wrappedKeyAlgorithm,
        int wrappedKeyType) 
        throws InvalidKeyException, NoSuchAlgorithmException {

        byte[] encoding = null;
        Key result = null;

        try {
            encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e0) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e1) {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {

          case Cipher.PRIVATE_KEY:
            result =  ConstructKeys.makePrivateKey(
                                    encoding,
                                    wrappedKeyAlgorithm);
	    break;

          case Cipher.PUBLIC_KEY:
            result =  ConstructKeys.makePublicKey(
                                    encoding,
                                    wrappedKeyAlgorithm);
	    break;

          case Cipher.SECRET_KEY:
            result =  ConstructKeys.makeSecretKey(
                                    encoding,
                                    wrappedKeyAlgorithm);
	    break;

          default:
            break;
        }
				        
				return result;
	}
    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////   Private data & methods   /////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private static final String[] strings;
// 
// Decodes the interned strings
//  
static {
    String[] pStrings = new String[17];
    String[] pS=pStrings; // pointer to pStrings
    int pX=0; // index into pStrings
    String decString = "";
    String encString = decString;
    int idx=-1;
    boolean done = false;
    // decrypt
    do {
        char [] decAry = encString.toCharArray();
        int key = 0, keyInc = 5, decCount = decAry.length;
        for (int xyz = 0;xyz < decCount && decCount == decAry.length;xyz++) {
            // select xor key
            switch (xyz % keyInc) {
                case 0: key = 13; break;
                case 1: key = 38; break;
                case 2: key = 69; break;
                case 3: key = 54; break;
                default: key = 4; break;
            }
            decAry[xyz] ^= key;
        }
        decString = new String(decAry);
        decString = decString.intern();
        switch(idx) {
            case 0: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=2; idx=1; break;
            case 1: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=3; idx=2; break;
            case 2: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=4; idx=3; break;
            case 3: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=5; idx=4; break;
            case 4: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=6; idx=5; break;
            case 5: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=7; idx=6; break;
            case 6: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=8; idx=7; break;
            case 7: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=9; idx=8; break;
            case 8: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=10; idx=9; break;
            case 9: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=11; idx=10; break;
            case 10: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=12; idx=11; break;
            case 11: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=13; idx=12; break;
            case 12: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=14; idx=13; break;
            case 13: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=15; idx=14; break;
            case 14: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=16; idx=15; break;
            case 15: pS[pX]=decString; done=true; break;
            default: pS[pX]=decString; pS=pStrings; decString=""; encString=decString; pX=1; idx=0; break;
        }
    } while (!done);
    strings = pStrings;
    }
}

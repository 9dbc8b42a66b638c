/*
 * Implements a password-based cipher service that derives a DES key and IV from a password key
 * plus an 8-byte salt by repeated hashing, then hands all data processing to an inner DESCipher.
 * Every init overload ends in the AlgorithmParameterSpec variant, which sets salt and
 * iterationCount and initializes the inner cipher. Update, doFinal, wrap and unwrap then act on
 * the state left by the last init. engineGetParameters reports that same salt and count, so a
 * decrypting instance can be set up the same way. Algorithm names and exception messages come from
 * a static string table built when the class loads.
 */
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

public final class PBEWithMD2AndDESCipher extends CipherSpi
{
    /**
     * Inner cipher that does all block work; it is created once in the constructor and
     * re-initialized on every engineInit with a key.
     */
    protected DESCipher     cipher;
    /**
     * Null until an init with an accepted key; engineGetParameters returns null while it is null.
     */
    protected byte[]        salt;
    /**
     * Replaced only when a PBEParameterSpec is supplied, so an init that generates a random salt
     * keeps 1024 or whatever count an earlier init set.
     */
    protected int           iterationCount = 1024;
    /**
     * Filled during static initialization, so it is ready before the constructor or any engine
     * method reads it.
     */
    private static final String[] strings = decodeStrings();

    public PBEWithMD2AndDESCipher()
		throws NoSuchAlgorithmException, NoSuchPaddingException
    {
	// Construction fails with a SecurityException whenever IBMJCE.isVerified reports false for
	// this class.
	if (IBMJCE.isVerified(this.getClass()) == false)
	    throw new SecurityException(strings[15]);
	// The inner cipher gets table entries 10 and 1, the same entries engineSetMode and
	// engineSetPadding accept, so mode and padding are fixed here.
	cipher = new DESCipher( strings[10], strings[1] );
    }

    protected void engineSetMode(String mode)
		throws NoSuchAlgorithmException
    {
	// A null mode is silently accepted and leaves the inner cipher unchanged.
	if(mode == null)
	    return;
	// Comparison ignores case; any other mode is rejected with entry 9 followed by the requested
	// name.
	if( !mode.equalsIgnoreCase( strings[10] ) )
	    throw new NoSuchAlgorithmException( strings[9]+ mode );
    }

    protected void engineSetPadding(String padding)
		throws NoSuchPaddingException
    {

	// Null padding is accepted as a no-op, like a null mode.
	if(padding == null)
	    return;

	if( !padding.equalsIgnoreCase( strings[1] ) )

	    throw new NoSuchPaddingException( strings[0]+ padding );
    }

    protected int engineGetBlockSize()
    {
	return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
	return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
	return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
	AlgorithmParameters params = null;
	// Before any successful keyed init there is no salt, so no parameters exist to report.
	if(salt == null)
	    return null;

	PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

	try	{
	    // The parameter object comes from the algorithm and provider named by table entries 14 and
	    // 6; each checked lookup or init failure becomes an unchecked RuntimeException.
	    params = AlgorithmParameters.getInstance( strings[14],
		    				      strings[6] );
	    params.init(paramSpec);
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new RuntimeException(strings[11]);
	}
	catch (InvalidParameterSpecException e)
	{
	    throw new RuntimeException(paramSpec.getClass() + strings[13] );
	}
	catch (NoSuchProviderException e)
	{
	    throw new RuntimeException(strings[12]);
	}
	return(params);
    }

    protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random)
	throws InvalidKeyException
    {
	// Decryption needs the salt, so it cannot be done without parameters
	if( (opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE) )
	    throw new InvalidKeyException(strings[8]);

	// A null spec makes the full overload generate a random salt; any
	// InvalidAlgorithmParameterException it throws is rethrown unchecked with the same message.
	try
	{
    	    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	}
	catch (InvalidAlgorithmParameterException e)
	{
    	    throw new RuntimeException( e.getMessage() );
	}
    }

    protected void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec params,
			      java.security.SecureRandom random)
        
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// Decrypt and unwrap must reuse the encryptor's salt and count, so they cannot go ahead
	// without a spec.
	if( (params == null) && ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) )
	    throw new InvalidAlgorithmParameterException(strings[8]);
	try
	{

	    // Only a non-null key whose upper-cased algorithm name starts with table entry 3 is
	    // accepted; anything else ends in the InvalidKeyException below.
	    if( (key != null) && key.getAlgorithm().toUpperCase().startsWith( strings[3] ) )
	    {
	    	if(params == null)
	    	{
		    //generate random salt
		    salt = new byte[8];
		    // The random argument is used directly here, so it must be non-null whenever no spec
		    // is given.
		    random.nextBytes(salt);
	    	}
	    	else
	    	{
	            if( (params instanceof PBEParameterSpec) == false)
		    	throw new InvalidAlgorithmParameterException( strings[5] );

	    	    salt = (((PBEParameterSpec)params).getSalt());
	    	    // Only an 8-byte salt is accepted; e.g. a 16-byte salt is rejected before any
	    	    // hashing.
	    	    if (salt.length != 8)
		    	throw new InvalidAlgorithmParameterException( strings[2] );

	    	    // The count is taken without range checks and becomes the number of hash rounds
	    	    // below.
	    	    iterationCount = ((PBEParameterSpec)params).getIterationCount();
	    	}

	    	byte[] keyEncoding = key.getEncoded();

            	// Layout is key encoding then salt; e.g. a 5-byte encoding gives 13 bytes, with
            	// the salt at offsets 5 through 12.
            	byte[] keyPlusSalt = new byte[keyEncoding.length + salt.length];
		System.arraycopy(keyEncoding, 0, keyPlusSalt, 0, keyEncoding.length);
		//clear key data from memory

		Arrays.fill(keyEncoding, (byte)0);

		System.arraycopy(salt, 0, keyPlusSalt, keyEncoding.length, salt.length);

		// The digest algorithm and provider are named by table entries 4 and 6.
		MessageDigest md = MessageDigest.getInstance( strings[4],
				      		              strings[6] );
		byte[] currentDigest = keyPlusSalt;
		// The first round hashes key plus salt, and each later round hashes the previous digest;
		// digest() resets md, so rounds do not mix. A count of 1024 means 1024 digest calls.
		for(int i = 0; i < iterationCount; ++i)
		{
    		    md.update(currentDigest);
		    currentDigest = md.digest();
		}

		//clear key+salt data
		Arrays.fill(keyPlusSalt, (byte)0);

		// Use first bytes of the digest as key
		DESKey desKey = new DESKey(currentDigest); 	// Should be 16 bytes long.
        	// Use last 8 bytes of the digest as IV
		IvParameterSpec paramSpec = new IvParameterSpec(currentDigest, 8, 8);

	    	// The mode and random source pass straight through, so the inner cipher encrypts,
	    	// decrypts, wraps or unwraps with the derived key and IV.
	    	cipher.engineInit(opmode, desKey, paramSpec, random);
	    }
	    else
		throw new InvalidKeyException( strings[7] );
	}
	catch (NoSuchAlgorithmException e)
	{
    	    // Lookup failures for the digest are turned into unchecked exceptions that keep the
    	    // message.
    	    throw new RuntimeException( e.getMessage() );
	}
	catch (NoSuchProviderException e)
	{
    	    throw new RuntimeException( e.getMessage() );
	}
    }

    protected void engineInit(int opmode, java.security.Key key,
			      AlgorithmParameters params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// A null AlgorithmParameters leaves spec null, which lets encryption generate a salt but makes
	// decrypt or unwrap fail in the delegated init.
	PBEParameterSpec spec = null;
	try
	{
	    if(params !=null)
       	        spec = params.getParameterSpec(PBEParameterSpec.class);
	}
	catch (InvalidParameterSpecException e)
	{
	    // Parameters that cannot yield a PBEParameterSpec are reported as invalid with table entry
	    // 17.
	    throw new InvalidAlgorithmParameterException( strings[17] );
        }

        engineInit( opmode, key, spec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inOffset, int inLen)
    {
	// Data methods forward unchanged, so buffering and padding follow the inner cipher's rules.
	return cipher.engineUpdate(input, inOffset, inLen);
    }

    protected int engineUpdate(byte[] input, int inOffset, int inLen,
			       byte[] output, int outOffset)
	throws ShortBufferException
    {
	return cipher.engineUpdate(input, inOffset, inLen, output, outOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen)
	throws IllegalBlockSizeException, BadPaddingException
    {
	return cipher.engineDoFinal(input, inOffset, inLen);
    }

    protected int engineDoFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
	return cipher.engineDoFinal(input, inOffset, inLen, output, outOffset);
    }

    protected int engineGetKeySize(Key key)
	throws InvalidKeyException
    {
	// The key argument is not examined; every key reports the same size.
	return 56; //56 bits = 7 bytes
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
					    InvalidKeyException
    {
	byte[] keyEncoding = null;
	byte[] output = null;

	try
	{
            // The key's encoding is encrypted in one final call; an empty or missing encoding is
            // refused before any encryption.
            keyEncoding = key.getEncoded();
            if ((keyEncoding == null) || (keyEncoding.length == 0))
            {
		throw new InvalidKeyException(strings[16]);
            }
    	    output = engineDoFinal(keyEncoding, 0, keyEncoding.length);
	}
	catch (BadPaddingException e)
	{
            // ignored; null is returned
	}

	return output;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			       int wrappedKeyType)
        
        throws InvalidKeyException, NoSuchAlgorithmException
    {
	Key key = null;
	byte[] tempKey = null;
	try
	{
    	    // Padding and block-size failures both become an InvalidKeyException with no message.
    	    tempKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	}
	catch (BadPaddingException e)
	{
            throw new InvalidKeyException();
	}
	catch (IllegalBlockSizeException e)
	{
            throw new InvalidKeyException();
	}

	// The decrypted bytes are rebuilt by ConstructKeys according to the requested key type; an
	// unrecognized type leaves key null, which is returned.
	switch(wrappedKeyType)
	{
    	    case Cipher.PUBLIC_KEY:
      		key = ConstructKeys.makePublicKey (tempKey, wrappedKeyAlgorithm);
            	break;

    	    case Cipher.PRIVATE_KEY:
      		key = ConstructKeys.makePrivateKey(tempKey, wrappedKeyAlgorithm);
            	break;

    	    case Cipher.SECRET_KEY:
      		key = ConstructKeys.makeSecretKey (tempKey, wrappedKeyAlgorithm);
            	break;

	    default:
                break;
	}
	return key;
    }
    
    // Decodes the XOR-masked string table
    private static String[] decodeStrings() {
        
        // Holds the 18 entries indexed by the rest of the class, from 0 through 17.
        String[] result = new String[18];
        
            String[] target = result;
            int index = 0;
            String encoded = "";
            int step = -1;
        // Each pass decodes one encoded string, stores it at index, then moves index and step on
        // and loops; step starts at -1, so the first pass takes the default branch and fills slot
        // 0.
        decode: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; pos < length; pos++) {
                char ch = chars[pos];
                int mask;
                // The mask repeats every five characters, cycling 63, 56, 80, 38, 124; e.g.
                // position 7 gives 7 % 5 = 2, so mask 80.
                switch (pos % 5) {
                    case 0: {
                        mask = 63;
                        break;
                    }
                    case 1: {
                        mask = 56;
                        break;
                    }
                    case 2: {
                        mask = 80;
                        break;
                    }
                    case 3: {
                        mask = 38;
                        break;
                    }
                    default: {
                        mask = 124;
                        break;
                    }
                }
                // XOR with the same mask undoes itself, so each decoded character is the encoded
                // one with those mask bits flipped back.
                chars[pos] = (char)(ch ^ mask);
            }
            // Interning lets equal decoded strings share one instance.
            String decoded = new String(chars).intern();
            switch (step) {
                default: {
                    target[index] = decoded;
                    target = result;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue decode;
                }
                case 0: {
                    target[index] = decoded;
                    target = result;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue decode;
                }
                case 1: {
                    target[index] = decoded;
                    target = result;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue decode;
                }
                case 2: {
                    target[index] = decoded;
                    target = result;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue decode;
                }
                case 3: {
                    target[index] = decoded;
                    target = result;
                    index = 5;
                    encoded = "";
                    step = 4;
                    continue decode;
                }
                case 4: {
                    target[index] = decoded;
                    target = result;
                    index = 6;
                    encoded = "";
                    step = 5;
                    continue decode;
                }
                case 5: {
                    target[index] = decoded;
                    target = result;
                    index = 7;
                    encoded = "";
                    step = 6;
                    continue decode;
                }
                case 6: {
                    target[index] = decoded;
                    target = result;
                    index = 8;
                    encoded = "";
                    step = 7;
                    continue decode;
                }
                case 7: {
                    target[index] = decoded;
                    target = result;
                    index = 9;
                    encoded = "";
                    step = 8;
                    continue decode;
                }
                case 8: {
                    target[index] = decoded;
                    target = result;
                    index = 10;
                    encoded = "";
                    step = 9;
                    continue decode;
                }
                case 9: {
                    target[index] = decoded;
                    target = result;
                    index = 11;
                    encoded = "";
                    step = 10;
                    continue decode;
                }
                case 10: {
                    target[index] = decoded;
                    target = result;
                    index = 12;
                    encoded = "";
                    step = 11;
                    continue decode;
                }
                case 11: {
                    target[index] = decoded;
                    target = result;
                    index = 13;
                    encoded = "";
                    step = 12;
                    continue decode;
                }
                case 12: {
                    target[index] = decoded;
                    target = result;
                    index = 14;
                    encoded = "";
                    step = 13;
                    continue decode;
                }
                case 13: {
                    target[index] = decoded;
                    target = result;
                    index = 15;
                    encoded = "";
                    step = 14;
                    continue decode;
                }
                case 14: {
                    target[index] = decoded;
                    target = result;
                    index = 16;
                    encoded = "";
                    step = 15;
                    continue decode;
                }
                case 15: {
                    target[index] = decoded;
                    target = result;
                    index = 17;
                    encoded = "";
                    step = 16;
                    continue decode;
                }
                case 16: {
                    // Step 16 writes the last slot, 17, and breaks out of the switch; the break
                    // after it ends the loop, so each slot is written once.
                    target[index] = decoded;
                    break;
                }
            }
            break;
        }
        return result;
    }
}

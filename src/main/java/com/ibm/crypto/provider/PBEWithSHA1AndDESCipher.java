/*
 * Implements a password-based cipher by deriving a DES key and IV from a password key plus salt,
 * then handing every block operation to an inner DESCipher. Initialisation is the only real work:
 * each engineInit overload funnels into the AlgorithmParameterSpec version, which fixes the salt
 * and iteration count, hashes password and salt repeatedly, and initialises desCipher with the
 * derived key and IV. The salt and iteration count stay in fields so engineGetParameters can later
 * hand them back for decryption. Wrap and unwrap reuse engineDoFinal, and all message strings come
 * from stringTable, built once by the static initialiser.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

final public class PBEWithSHA1AndDESCipher extends CipherSpi{

  
    /**
     * Does all block and padding work; it is created in the constructor and re-initialised on each
     * engineInit.
     */
    protected DESCipher desCipher;
    /**
     * Null until the first successful init, which is what makes engineGetParameters return null
     * before then.
     */
    protected byte []   salt;
    /**
     * Used when parameters carry no count; it keeps whatever value an earlier init set, so a later
     * init without parameters reuses that count with a fresh salt.
     */
    protected int       iterationCount = 1024;

    public PBEWithSHA1AndDESCipher() throws NoSuchAlgorithmException, 
						    NoSuchPaddingException {
	// Construction fails with a SecurityException unless IBMJCE accepts this class.
	if (!IBMJCE.isVerified(this.getClass())) {
	    throw new SecurityException(
          	       stringTable[6]);
	} 
	// The mode and padding passed here are the same table entries engineSetMode and
	// engineSetPadding accept, so those setters can only confirm this fixed setup.
	desCipher = new DESCipher(stringTable[2], 
				  stringTable[0]);
    }


    // Sets mode of operation.
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	// Null or the fixed mode name (compared ignoring case) is accepted and changes nothing; any
	// other mode is rejected.
	if (mode != null && !mode.equalsIgnoreCase(stringTable[2])) 
         		throw new NoSuchAlgorithmException(
			      stringTable[3] + mode);
    }


    // Sets type of padding.
    protected void engineSetPadding(String padding) 
					throws NoSuchPaddingException {
	// As with the mode, only null or the fixed padding name passes.
	if (padding != null && !padding.equalsIgnoreCase(stringTable[0])) {
	    throw new NoSuchPaddingException(
		      stringTable[1] + padding);
	}
    }


    // Returns block size (in bytes).
    protected int engineGetBlockSize() {
	return desCipher.engineGetBlockSize();
    }


    // Returns length in bytes that an output buffer would need to be.
    protected int engineGetOutputSize(int inputLen) {
	return desCipher.engineGetOutputSize(inputLen);
    }


    // Returns initialization vector.
    protected byte[] engineGetIV() {
	return desCipher.engineGetIV();
    }


    // Returns parameters used to initialize this cipher
    protected AlgorithmParameters engineGetParameters() {
	// Before any init there is no salt to report, so callers get null.
	if (salt == null) {
	    return null;
	}
	PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
	AlgorithmParameters aps = null;
	try {
	    // Checked lookup and init failures are rethrown unchecked because this engine method
	    // cannot declare them.
	    aps = AlgorithmParameters.getInstance(
				stringTable[16],
				stringTable[8]);
	    aps.init(spec);
	} catch (NoSuchAlgorithmException nsae) {
	    throw new RuntimeException(
				stringTable[17]);
	}
	catch (InvalidParameterSpecException ipse) {
	    throw new RuntimeException(spec.getClass() +
				stringTable[15]);
	} catch (NoSuchProviderException nspe) {
	    throw new RuntimeException(
				stringTable[14]);
         }
	return aps;
    }

   
    // Initializes this cipher instance
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
					throws InvalidKeyException {
	// With no parameters there is no salt to reuse, so this overload rejects decryption and
	// unwrapping outright; encryption and wrapping go on to generate a fresh salt.
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	    throw new InvalidKeyException(stringTable[5]);
	}
	try {
	     this.engineInit(opmode, key,(AlgorithmParameterSpec)null, random); 
	    
          } catch (InvalidAlgorithmParameterException ipse) {
		// This overload cannot declare InvalidAlgorithmParameterException, so it is rethrown as
		// unchecked.
		throw new RuntimeException(ipse.getMessage());
	
	}
	    
    }


	// Initializes this cipher instance
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,java.security.SecureRandom random)
	  throws InvalidKeyException,
	    InvalidAlgorithmParameterException {
    	// Decryption and unwrapping need the salt and iteration count from the parameters
    	if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) &&
	     (params == null))
	throw new InvalidAlgorithmParameterException(
	      stringTable[5]);

         try {
         	// The key's algorithm name, upper-cased, must start with the expected prefix; a null
         	// key is rejected here before getEncoded is reached.
         	if (key == null || !key.getAlgorithm().toUpperCase().startsWith(
				       stringTable[7])) 
		  throw new InvalidKeyException(
		       stringTable[11]);
    		
			if (params == null) {
	      // Generate salt
		      salt = new byte[8];
		      // A caller-supplied random source is required on this path, since it fills the
		      // 8-byte salt.
		      random.nextBytes(salt);
		
	    	} else {
	      if (params instanceof PBEParameterSpec) {
	   		 	salt = ((PBEParameterSpec)params).getSalt();
	    		// Only an 8-byte salt is accepted, the same size this method generates itself.
	    		if (salt.length != 8) 
		  			throw new InvalidAlgorithmParameterException(
		     			stringTable[10]);
          
          	iterationCount = ((PBEParameterSpec)params).getIterationCount();
	      } else 
				throw new InvalidAlgorithmParameterException(
					stringTable[12]);

    	}

    	// The derived key depends only on these encoded password bytes, the salt and the iteration
    	// count, so decryption must get the same salt and count the encryptor used.
    	byte [] keyEncoded = key.getEncoded();
    

		// (EncodedPassword || Salt)
		byte [] concatenated = new byte[keyEncoded.length + salt.length];
		// The password bytes are copied before being zeroed, and the salt is appended after them.
		System.arraycopy(keyEncoded, 0, concatenated, 0, keyEncoded.length);
		// Clear buffer right after
		Arrays.fill(keyEncoded, (byte)0);
		System.arraycopy(salt, 0, concatenated, keyEncoded.length, salt.length);

		byte [] result;
		MessageDigest dig = MessageDigest.getInstance(
                    stringTable[9],
                             stringTable[8]);
		result = concatenated;
		// The first round hashes password plus salt and each later round hashes the previous
		// digest; with a 5-byte password, the 8-byte salt and a count of 1024, the first digest
		// covers 13 bytes and 1023 more rounds follow.
		for (int i = 0; i < iterationCount; i++) {
	  		dig.update(result);
	  		result = dig.digest();
		}
		
		// Clear concatenated buffer
		Arrays.fill(concatenated, (byte)0);

    // Result will be the key
    	DESKey desKey = new DESKey(result);
    	// The IV is taken from bytes 8 to 15 of the final digest, so the digest must be at least
    	// 16 bytes long or IvParameterSpec throws.
    	IvParameterSpec ivSpec = new IvParameterSpec(result,8,8);
    	// The caller's mode passes straight through, so the same derivation serves encryption and
    	// decryption.
    	desCipher.engineInit(opmode, desKey, ivSpec,random);
		  
	    	
    } catch (NoSuchAlgorithmException nsae) {
		// Missing digest algorithm or provider is reported unchecked, since callers cannot fix it.
		throw new RuntimeException(nsae.getMessage());
    } catch (NoSuchProviderException nspe) {
		throw new RuntimeException(nspe.getMessage());
    }
    
    }

    // Initializes this cipher instance
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
					throws InvalidKeyException,
					InvalidAlgorithmParameterException {

		// A null AlgorithmParameters stays a null spec, so the spec overload generates a salt or
		// rejects decryption.
		PBEParameterSpec spec = null;
		if (params != null) {
	      try {
			spec = params.
	    			getParameterSpec(PBEParameterSpec.class);
	    		} catch (InvalidParameterSpecException ipse) {
				throw new InvalidAlgorithmParameterException(
					stringTable[13]);
		}
    	}
    	// Parameters that cannot yield a PBEParameterSpec were rejected above; everything else
    	// goes through the single derivation path.
    	engineInit(opmode, key, spec, random);
    	

    }


   // Encrypts/decrypts buffer.
    protected byte[] engineUpdate(byte[] input, int inputOffset, 
							       int inputLen) {
	// Update and doFinal are pure delegation; this class adds nothing after init.
	return desCipher.engineUpdate(input, inputOffset, inputLen);      
    }

    // Encrypts/decrypts buffer.
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, 
		     byte[] output, int outputOffset) throws ShortBufferException {
	return desCipher.engineUpdate(input, inputOffset, inputLen, 
							    output, outputOffset);
    }


    /* Encrypts/decrypts in a single operation.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
	return desCipher.engineDoFinal(input, inputOffset, inputLen);
    }

    /* Encrypts/decrypts in a single operation.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, 
	     byte[] output, int outputOffset) throws ShortBufferException,
				IllegalBlockSizeException, BadPaddingException {
	return desCipher.engineDoFinal(input, inputOffset, inputLen, 
							      output, outputOffset);
    }


   protected int engineGetKeySize(Key key)
	throws InvalidKeyException {
	// Reports 56 whatever key is passed; the key is not inspected.
	return 56;
    }

    protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encodedKey = null;
	try {
	    encodedKey = key.getEncoded();
	    // Null or empty encodings are rejected before encryption.
	    if (encodedKey == null || encodedKey.length == 0) {
		throw new InvalidKeyException(
		    stringTable[4]);
	    }

	    return engineDoFinal(encodedKey, 0, encodedKey.length);
	} catch (BadPaddingException ese) {
        // A padding failure while wrapping yields null instead of an exception.
        return null;
	}
    }

    protected Key engineUnwrap(byte[] wrappedKey,
                               String wrappedKeyAlgorithm,
                               int wrappedKeyType)

 	throws InvalidKeyException, NoSuchAlgorithmException
     {
        Key     key = null; 
        byte [] encodedKey ;

        try {
       		// Both decryption failures surface as InvalidKeyException, as unwrap callers expect.
       		encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
      	} catch (BadPaddingException ese) {
		throw new InvalidKeyException();
	} catch (IllegalBlockSizeException ibse) {
		throw new InvalidKeyException();
	}
		// A key type other than the three handled leaves key null, and null is returned.
		switch (wrappedKeyType) {
        	   	case Cipher.PUBLIC_KEY:
              		key = ConstructKeys.makePublicKey(encodedKey,
                                          wrappedKeyAlgorithm);
              		break;
       		   case Cipher.PRIVATE_KEY:
              		key = ConstructKeys.makePrivateKey(encodedKey,
                                           wrappedKeyAlgorithm);
              		break;
           	case Cipher.SECRET_KEY:
              		key = ConstructKeys.makeSecretKey(encodedKey,
                                          wrappedKeyAlgorithm);
            		 break;
		}
		return key;
    }
/**
 * Filled once by the static initialiser below and indexed throughout the class for algorithm names
 * and messages.
 */
private static final String[] stringTable;
static {
	String tempStringTable[] = new String[18];
	String tempBuffer = "";
	// State -1 makes the first pass fall to the default branch, which fills slot 0.
	int tempState = -1;
	while(true) {	
		// Decode the current buffer with a repeating XOR key
		char[] tempArray = tempBuffer.toCharArray();
		for (int i=0, limit = tempArray.length; i < limit; i++) {
		char tempChar = tempArray[i]; 
		// Each character is XORed with one of five key characters picked by its position modulo 5,
		// so index 7 uses the third.
		switch (i % 5) {
		case 0: 	tempChar ^= 'W'; 
				break; 
		case 1: 	tempChar ^= '3';
	 			break; 
		case 2: 	tempChar ^= '1';
	 			break; 
		case 3: 	tempChar ^= '%'; 
				break; 
		default: 	tempChar ^= '\35'; 
				break;
		}
			tempArray[i] = tempChar;
    
		}
		String decoded = new String(tempArray).intern();

		// Each pass stores one decoded string and advances the state: state -1 fills slot 0, state
		// 0 fills slot 1, and so on until state 16 fills slot 17, after 18 passes in all.
		switch (tempState) {
		case 0:
  			tempStringTable[1] = decoded; 
				tempBuffer = "";
				tempState = 1;
			break;

		case 1:
			tempStringTable[2] = decoded; 
				tempBuffer = "";
				tempState = 2;
			break;

		case 2:
			tempStringTable[3] = decoded; 
				tempBuffer = "";
				tempState = 3;
			break;

		case 3:
			tempStringTable[4] = decoded; 
				tempBuffer = "";
				tempState = 4;
			break;

		case 4:
			tempStringTable[5] = decoded; 
				tempBuffer = "";
				tempState = 5;
			break;

		case 5:
			tempStringTable[6] = decoded; 
				tempBuffer = "";
				tempState = 6;
			break;

		case 6:
			tempStringTable[7] = decoded; 
				tempBuffer = "";
				tempState = 7;
			break;

		case 7:
			tempStringTable[8] = decoded; 
				tempBuffer = "";
				tempState = 8;
			break;

		case 8:
			tempStringTable[9] = decoded; 
				tempBuffer = "";
				tempState = 9;
			break;

		case 9:
			tempStringTable[10] = decoded; 
				tempBuffer = "";
				tempState = 10;
			break;

		case 10:
			tempStringTable[11] = decoded; 
				tempBuffer = "";
				tempState = 11;
			break;

		case 11:
			tempStringTable[12] = decoded; 
				tempBuffer = "";
				tempState = 12;
			break;

		case 12:
			tempStringTable[13] = decoded; 
				tempBuffer = "";
				tempState = 13;
			break;

		case 13:
			tempStringTable[14] = decoded; 
				tempBuffer = "";
				tempState = 14;
			break;

		case 14:
			tempStringTable[15] = decoded; 
				tempBuffer = "";
				tempState = 15;
			break;

		case 15:
			tempStringTable[16] = decoded; 
				tempBuffer = "";
				tempState = 16;
			break;

		case 16:
			tempStringTable[17] = decoded; 
				tempState = 17;
			break;

		default:
			tempStringTable[0] = decoded; 
				tempBuffer = "";
				tempState = 0;
			break;
		}
		// Only state 16 sets state 17, so the loop ends once all 18 slots are filled.
		if (tempState == 17) break;
	}
	// Published only after every slot is set, so class code never sees a partly built table.
	stringTable = tempStringTable;

	}
}

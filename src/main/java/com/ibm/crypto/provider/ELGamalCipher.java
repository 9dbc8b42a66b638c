/*
 * Implements ElGamal encryption as a JCE CipherSpi over Diffie-Hellman keys, streaming data
 * through a byte buffer. engineInit picks the direction from the mode, derives blockSize from the
 * byte length of the prime P and builds either an ELGamalEncryptor or an ELGamalDecryptor. The
 * update methods feed processInput; the doFinal methods add finalizeBlock and then clear all
 * per-operation state. Ciphertext is one ephemeral block of blockSize bytes followed by one
 * blockSize block per padded chunk of plaintext, and decryption reads that same layout back.
 * Message and trace text come from a string table built once in the static initializer by toChars
 * and decode.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * ElGamal cipher working on Diffie-Hellman keys. Every block is padded with
 * a 0x00 0x02 header, non-zero random bytes and a 0x00 separator.
 */

final public
class ELGamalCipher extends CipherSpi
{

    /**
     * Shared trace sink; may be null, and each trace call below checks it together with
     * debugEnabled.
     */
    private static Debug debugger;

    /**
     * Source label passed as the second argument of each trace call.
     */
    private static String sourceClass;

    //
    // Mode.
    //
    private int mode; // 1 encrypts, any other value decrypts

    // The cipher.
    private ELGamalEncryptor encryptor;
    /**
     * Between a successful engineInit and the next doFinal exactly one of encryptor and decryptor
     * is non-null; both null means uninitialized, which update, doFinal and engineGetOutputSize
     * reject with IllegalStateException.
     */
    private ELGamalDecryptor decryptor;
    /**
     * In encryption this is the calculateA value written once at the start of the output; in
     * decryption it is the first blockSize bytes of ciphertext handed to setA. Null means it has
     * not yet been produced or read for the current message.
     */
    private byte [] ephemeralPart = null;

    //The input buffer.
    private byte[] buffer = new byte[0];
    /**
     * Byte length of P as given by ByteUtils.toBytes, checked in engineInit to lie in 128..512 and
     * be a multiple of 8; zero before init and again after doFinal. Every ciphertext block, the
     * ephemeral one included, has this length.
     */
    private int blockSize = 0;

    //
    // Context.
    //
    private int paddingMode = 0;
    /**
     * Source of the padding bytes, also given to the encryptor; if it is null when data arrives,
     * processInput or finalizeBlock fetches an instance by the algorithm and provider names held
     * in the string table.
     */
    private SecureRandom random = null;

    /**
     * Starts false; trace calls run only when this is true and debugger is non-null.
     */
    private boolean debugEnabled = false;

    /**
     * Message and trace texts looked up by index throughout the class, filled once by the static
     * initializer.
     */
    private static final String[] strings;

    // Decodes the message strings and sets up tracing.
    static {
        // The table has 34 entries, indices 0 to 33, each built by passing a literal through
        // toChars and then decode.
        String[] ss = new String[34];

        ss[0] = decode(toChars(""));
        ss[1] = decode(toChars(""));
        ss[2] = decode(toChars(""));
        ss[3] = decode(toChars(""));
        ss[4] = decode(toChars(""));
        ss[5] = decode(toChars(""));
        ss[6] = decode(toChars(""));
        ss[7] = decode(toChars(""));
        ss[8] = decode(toChars(""));
        ss[9] = decode(toChars(""));
        ss[10] = decode(toChars(""));
        ss[11] = decode(toChars(""));
        ss[12] = decode(toChars(""));
        ss[13] = decode(toChars(""));
        ss[14] = decode(toChars(""));
        ss[15] = decode(toChars(""));
        ss[16] = decode(toChars(""));
        ss[17] = decode(toChars(""));
        ss[18] = decode(toChars(""));
        ss[19] = decode(toChars(""));
        ss[20] = decode(toChars(""));
        ss[21] = decode(toChars(""));
        ss[22] = decode(toChars(""));
        ss[23] = decode(toChars(""));
        ss[24] = decode(toChars(""));
        ss[25] = decode(toChars(""));
        ss[26] = decode(toChars(""));
        ss[27] = decode(toChars(""));
        ss[28] = decode(toChars(""));
        ss[29] = decode(toChars(""));
        ss[30] = decode(toChars(""));
        ss[31] = decode(toChars(""));
        ss[32] = decode(toChars(""));
        ss[33] = decode(toChars(""));
        
        strings = ss;
        // The trace guards allow for getInstance giving null.
        debugger = Debug.getInstance(decode(toChars("")));
        sourceClass = decode(toChars(""));
    }


  /**
   * Not supported; always throws a RuntimeException.
   */
    
    protected void
    engineInit(int opmode, Key key, AlgorithmParameters params,
           SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// The same table entry serves as both the trace text and the exception message.
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[4];
	    args[0] = Integer.valueOf(opmode);
	    args[1] = key;
	    args[2] = params;
	    args[3] = random;
	    debugger.entry(16384L, sourceClass, strings[10],args);
	    debugger.text(16384L, sourceClass, strings[10],strings[29]);
	    debugger.exit(16384L, sourceClass, strings[10]);
	}
	throw new RuntimeException(strings[29]);
    }

  /**
   * Not supported; always throws a RuntimeException.
   */
    protected void
    engineInit(int opmode, Key key, AlgorithmParameterSpec params,
	       SecureRandom random) 
    {
	// Refuses in the same way as the AlgorithmParameters overload, but with its own message entry.
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[4];
	    args[0] = Integer.valueOf(opmode);
	    args[1] = key;
	    args[2] = params;
	    args[3] = random;
	    debugger.entry(16384L, sourceClass, strings[10], args);
	    debugger.text(16384L, sourceClass, strings[10],strings[11]);
	    debugger.exit(16384L, sourceClass, strings[10]);
	}
	throw new RuntimeException(strings[11]);
    }

  /**
   * Engine method to initialize the cipher object. Mode 1 encrypts with a
   * DH public key, any other mode decrypts with a DH private key.
   * @param mode the operation mode of this cipher.
   * @param key the cipher key to perform the operation
   * @param random the SecureRandom object.
   * @exception InvalidKeyException if the given key is inappropriate for
   * initializing this cipher.
   */
    protected void
    engineInit(int mode, Key key, 
	       SecureRandom random) throws InvalidKeyException
    {
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[3];
	    args[0] = Integer.valueOf(mode);
	    args[1] = key;
	    args[2] = random;
	    debugger.entry(16384L, sourceClass, strings[10], args);
	}
	// Checked before any state is touched, so a null key leaves the previous initialization in
	// place.
	if (key == null) {
	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[10],strings[8]);
		debugger.exit(16384L, sourceClass, strings[10]);
	    }
	    throw new InvalidKeyException(strings[8]);
	}

	// State is cleared before the key type and size are checked, so a rejected key leaves the
	// cipher uninitialized rather than still holding the old key.
	ephemeralPart = null;
	encryptor = null;
	decryptor = null;
	buffer = new byte[0];
	blockSize = 0;

	this.mode = mode;
	this.random = random;

	// Cipher.ENCRYPT_MODE is 1; decrypt, wrap, unwrap or any other value takes the private-key
	// branch.
	if (this.mode == Cipher.ENCRYPT_MODE) {
	    if (!(key instanceof DHPublicKey)) {
		if (debugger != null && debugEnabled) {
		    debugger.text(16384L, sourceClass, strings[10],strings[7]);
		    debugger.exit(16384L, sourceClass, strings[10]);
		}
		throw new InvalidKeyException(strings[7]);
	    }
	    DHPublicKey dhPublicKey = (DHPublicKey) key;
	    BigInteger P = dhPublicKey.getParams().getP();

	    blockSize = ByteUtils.toBytes(P).length;

	    // For example blockSize 136 passes, while 130 (not a multiple of 8) and 520 (above 512)
	    // are rejected.
	    if ((blockSize < 128) || (blockSize > 512) || ((blockSize % 8) != 0)) {
		throw new InvalidKeyException(strings[5] + blockSize + strings[9]);
	    }

	    // The encryptor gets Y, P, G, blockSize and the possibly null random.
	    encryptor = new ELGamalEncryptor (dhPublicKey.getY(), P, dhPublicKey.getParams().getG(), blockSize, this.random);
	}
	else {
	    if (!(key instanceof DHPrivateKey)) {
		if (debugger != null && debugEnabled) {
		    debugger.text(16384L, sourceClass, strings[10],strings[6]);
		    debugger.exit(16384L, sourceClass, strings[10]);
		}
		throw new InvalidKeyException(strings[6]);
	    }

	    DHPrivateKey dhPrivateKey = (DHPrivateKey) key;
	    BigInteger P = dhPrivateKey.getParams().getP();

	    blockSize = ByteUtils.toBytes(P).length;

	    if ((blockSize < 128) || (blockSize > 512) || ((blockSize % 8) != 0)) {
		throw new InvalidKeyException(strings[5] + blockSize + strings[9]);
	    }

	    // The decryptor needs only X and P; the ephemeral value arrives later through setA, once
	    // the first ciphertext block has been read.
	    decryptor = new ELGamalDecryptor (dhPrivateKey.getX(), P);
	}
	if (debugger != null && debugEnabled) {
	    debugger.exit(16384L, sourceClass, strings[10]);
	}
    }

    protected AlgorithmParameters
    engineGetParameters() 
    {
	if (debugger != null && debugEnabled) {
	    debugger.entry(16384L, sourceClass, strings[33]);
	    debugger.exit(16384L, sourceClass, strings[33], null);
	}
	// No parameters are kept, so callers get null.
	return null;
    }

  /**
   * Not supported; this cipher has no IV and always throws.
   */
    protected byte[]
    engineGetIV()
    {
	if (debugger != null && debugEnabled) {
	    debugger.entry(16384L, sourceClass, strings[16]);
	    debugger.text(16384L, sourceClass, strings[16],strings[17]);
	    debugger.exit(16384L, sourceClass, strings[16]);
	}
	throw new RuntimeException(strings[17]);
    }

    protected int
    engineGetOutputSize(int inputLen)
    {
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[1];
	    args[0] = Integer.valueOf(inputLen);
	    debugger.entry(16384L, sourceClass, strings[18], args);
	}
	// Refuses before init and after doFinal, when both helpers are null.
	if ((encryptor == null) && (decryptor == null)) {
	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[18],strings[19]);
		debugger.exit(16384L, sourceClass, strings[18]);
	    }
	    throw new IllegalStateException(strings[19]);
	}

	// Each data block carries blockSize - 10 bytes after the 0x00 0x02 header, seven random bytes
	// and the 0x00 separator; the size counts the ephemeral block plus blocks for buffered and new
	// bytes. With blockSize 128 and 300 bytes in total: 300 / 118 = 2, so 256 + 2 * 128 = 512,
	// which matches an ephemeral block, two full blocks and one final block.
	if (inputLen + buffer.length > blockSize -10) {
	    int size = (blockSize*2) + (((inputLen + buffer.length) / (blockSize-10)) * blockSize);
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[18],
			      size);
	    }
	    return size;
	}
	// Up to blockSize - 10 bytes fit in the final block, so the answer is the ephemeral block plus
	// one more, for example 256 when blockSize is 128.
	int size = blockSize*2;
	if (debugger != null && debugEnabled) {
	    debugger.exit(16384L, sourceClass, strings[18], size);
	}
	return size;
    }

    protected int
    engineGetBlockSize() 
    {
	if (debugger != null && debugEnabled) {
	    debugger.entry(16384L, sourceClass, strings[28]);
	    debugger.exit(16384L, sourceClass, strings[28], blockSize);
	}
	// Zero before init and after doFinal.
	return blockSize;
    }

    protected void
    engineSetPadding(String padding)	
	throws NoSuchPaddingException
    {
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[1];
	    args[0] = padding;
	    debugger.entry(16384L, sourceClass, strings[27], args);
	    debugger.exit(16384L, sourceClass, strings[27], padding);
	}
	// Only the one name in the table is accepted, compared ignoring case; any other name is traced
	// and rejected.
	if (padding.equalsIgnoreCase(strings[26])) {
	    paddingMode = 0;
	    return;
	}
	NoSuchPaddingException exception =
	    new NoSuchPaddingException(strings[25] +
				       padding + strings[14]);
	if (debugger != null && debugEnabled) {
	    debugger.text(16384L, sourceClass, strings[27],strings[25] +
			  padding + strings[14]);
	    debugger.exception(16384L, sourceClass, strings[27], exception);
	    debugger.exit(16384L, sourceClass, strings[27]);
	}
	throw exception;
    }

    protected void
    engineSetMode(java.lang.String mode)
	throws NoSuchAlgorithmException
    {
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[1];
	    args[0] = mode;
	    debugger.entry(16384L, sourceClass, strings[13], args);
	}
	// A null mode is ignored without error, as are a single space, an empty string and the one
	// name from the table; any other value throws NoSuchAlgorithmException.
	if (mode != null && (mode.equals(" ") || mode.equals("") ||
	    mode.equals(strings[12]))) { //Do nothing.
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[13]);
	    }
	    return;
	}
	else if (mode != null){
	    NoSuchAlgorithmException exception =
		new NoSuchAlgorithmException(strings[15] + mode + strings[14]);
	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[13],strings[15] + mode + strings[14]);
		debugger.exception(16384L, sourceClass, strings[13], exception);
		debugger.exit(16384L, sourceClass, strings[13]);
	    }
	    throw exception;
	}
    }

    
  /**
   * Processes the input and copies the produced bytes into the output buffer.
   * @param input the input buffer.
   * @param output the output buffer.
   * @exception ShortBufferException if the output buffer is too small
   *
   */
    protected int 
    engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
		 int outputOffset)
	throws ShortBufferException
    {
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[5];
	    args[0] = input;
	    args[1] = Integer.valueOf(inputOffset);
	    args[2] = Integer.valueOf(inputLen);
	    args[3] = output;
	    args[4] = Integer.valueOf(outputOffset);
	    debugger.entry(16384L, sourceClass, strings[21], args);
	}
	// The array form does the work; this overload returns 0 without touching output when nothing
	// was produced, and otherwise copies the result out.
	byte[] result = engineUpdate(input, inputOffset, inputLen);

	if (result == null || result.length == 0) {
	    return 0;
	}

	// Space is measured from outputOffset to the end of the array, against the length just
	// produced.
	if (result.length > output.length - outputOffset) {
	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[21],strings[20] +
			      (output.length - outputOffset) +
			      strings[22] + result.length);
		debugger.exit(16384L, sourceClass, strings[21]);
	    }
	    throw new
		ShortBufferException(strings[20] + (output.length - outputOffset) +
				     strings[22] + result.length + strings[23]);
	}
	System.arraycopy(result, 0, output, outputOffset, result.length);
	if (debugger != null && debugEnabled) {
	    debugger.exit(16384L, sourceClass, strings[21], result.length);
	}
	return result.length;
    }

    protected byte[]
    engineUpdate(byte[] input, int inputOffset, int inputLen)
    {

	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[3];
	    args[0] = input;
	    args[1] = Integer.valueOf(inputOffset);
	    args[2] = Integer.valueOf(inputLen);
	    debugger.entry(16384L, sourceClass,
			   strings[21], args);
	}
	if ((encryptor == null) && (decryptor == null)) {
	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[21],strings[19]);
		debugger.exit(16384L, sourceClass, strings[21]);
	    }
	    throw new IllegalStateException(strings[19]);
	}

	byte[] result;
	// Only the inputLen bytes starting at inputOffset are passed on.
	result = processInput(ByteUtils.slice(input, inputOffset, inputLen));

	if (debugger != null && debugEnabled) {
	    debugger.exit(16384L, sourceClass, strings[21]);
	}
	return result;
    }

    protected int
    engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
		  int outputOffset)
	throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[5];
	    args[0] = input;
	    args[1] = Integer.valueOf(inputOffset);
	    args[2] = Integer.valueOf(inputLen);
	    args[3] = output;
	    args[4] = Integer.valueOf(outputOffset);
	    debugger.entry(16384L, sourceClass, strings[24], args);
	}
	// Delegates to the array form and copies its result starting at outputOffset.
	byte[] result = engineDoFinal(input, inputOffset, inputLen);

	if (result.length > output.length - outputOffset) {
	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[24],strings[20] +
			      (output.length - outputOffset) +
			      strings[22] + result.length);
		debugger.exit(16384L, sourceClass, strings[24]);
	    }
	    throw new
		ShortBufferException(strings[20] + (output.length - outputOffset) +
				     strings[22] + result.length + strings[23]);
	}
	System.arraycopy(result, 0, output, outputOffset, result.length);
	if (debugger != null && debugEnabled) {
	    debugger.exit(16384L, sourceClass, strings[24], result.length);
	}
	return result.length;
    }

    protected byte[]
    engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException
    {
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[3];
	    args[0] = input;
	    args[1] = Integer.valueOf(inputOffset);
	    args[2] = Integer.valueOf(inputLen);
	    debugger.entry(16384L, sourceClass, strings[24], args);
	}
	if ((encryptor == null) && (decryptor == null)) {
	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[24],strings[19]);
		debugger.exit(16384L, sourceClass, strings[24]);
	    }
	    throw new IllegalStateException(strings[19]);
	}

	// The new bytes go through processInput first, so any complete blocks come before the final
	// block; the two pieces are joined in that order.
	if (input != null) {
	    byte[] result = engineUpdate( input, inputOffset, inputLen);
	    byte[] last = finalizeBlock();
	    // With the helpers dropped, the cipher must be initialized again: update, doFinal and
	    // engineGetOutputSize now throw IllegalStateException.
	    ephemeralPart = null;
	    encryptor = null;
	    decryptor = null;
	    buffer = new byte[0];
	    blockSize = 0;
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[24]);
	    }
	    return ByteUtils.concat(result, last);
	}
	else {
	    // Without input, only the buffered bytes remain to be finished.
	    byte[] result = finalizeBlock();
	    ephemeralPart = null;
	    encryptor = null;
	    decryptor = null;
	    buffer = new byte[0];
	    blockSize = 0;
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[24]);
	    }
	    return result;
	}
    }

    
  /**
   * This private method handles the update() calls from the API.
   */
    private byte[]
    processInput(byte[] input) 
    {
	if (debugger != null && debugEnabled) {
	    Object[] args = new Object[1];
	    args[0] = input;
	    debugger.entry(16384L, sourceClass, strings[2], args);
	}

	byte[] result = new byte[0];
	byte[] plain = new byte[0];
	// One-byte scratch reused to draw each random padding byte.
	byte[] tmp = new byte[1];
	tmp[0] = 0x00;

	try {
	    // A failure to fetch the instance is only traced, and random stays null.
	    if (random == null)
		random = SecureRandom.getInstance(strings[3], strings[0]);
	} catch (Exception e) {
	    if (debugger != null && debugEnabled) {
	      debugger.exit(16384L, sourceClass, strings[2]);
	      debugger.exception(16384L, sourceClass, strings[2], e);
	    }
	}
        
	// New bytes are appended to what earlier calls left; between calls buffer holds at most
	// blockSize - 10 bytes when encrypting and at most blockSize bytes when decrypting.
	buffer = ByteUtils.concat(buffer, input);

	if (mode == Cipher.ENCRYPT_MODE) {
	    // The ephemeral block is emitted once per message, ahead of the first data block, even
	    // when this call brings too little input for a data block.
	    if (ephemeralPart == null) {
		ephemeralPart = encryptor.calculateA();
		int reps = 0;
		// A value whose length is not blockSize is drawn again, so the ephemeral part is exactly
		// the blockSize bytes that the decrypting side slices off; reps only counts the tries for
		// the trace.
		while (ephemeralPart.length != blockSize) {
		    if (debugger != null && debugEnabled) {
			debugger.text(16384L, sourceClass, strings[2],strings[4] + (reps++));
		    }
		    ephemeralPart = encryptor.calculateA();
		}
		result = ByteUtils.concat(result, ephemeralPart);
	    }

	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[2],strings[1]);
	    }

	    // Strictly greater keeps between 1 and blockSize - 10 bytes for finalizeBlock whenever any
	    // data is buffered, so a final padded block always follows.
	    while (buffer.length > blockSize - 10) {
		byte[] tmpArray = new byte[blockSize];
		int i = 0;
		// Layout for blockSize 128: bytes 0 and 1 are 0x00 0x02, bytes 2 to 8 are seven non-zero
		// random bytes, byte 9 is the 0x00 separator and bytes 10 to 127 take the next 118
		// buffered bytes.
		tmpArray[i++] = 0x00;
		tmpArray[i++] = 0x02;
		while (i < 9) {
		    // Zero draws are rejected because a zero would be read as the separator when
		    // decrypting.
		    do {random.nextBytes(tmp);} while (tmp[0] == 0x00);
		    tmpArray[i] = tmp[0];
		    i++;
		}
		tmpArray[i++] = 0x00;
		int j = 0;
		while (i < blockSize) {
		    tmpArray[i] = buffer[j];
		    i++;
		    j++;
		}
		result = ByteUtils.concat(result, encryptor.encrypt(tmpArray));
		// Here j equals blockSize - 10, so exactly the bytes just packed are dropped from the
		// front of buffer.
		buffer = ByteUtils.slice(buffer, j, buffer.length-j);
	    }
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[2]);
	    }
	    return result;
	}
	else {
	    // Strictly greater leaves the last block, at most blockSize bytes, for finalizeBlock,
	    // which checks its padding. The first full block taken becomes the ephemeral part. With
	    // blockSize 128 and 384 bytes: the ephemeral block leaves 256, one data block leaves 128,
	    // and the loop stops.
	    while (buffer.length > blockSize) {
		if (ephemeralPart == null) {
		    ephemeralPart = ByteUtils.slice(buffer, 0, blockSize);
		    decryptor.setA(ephemeralPart);
		    buffer = ByteUtils.slice(buffer, blockSize, buffer.length-blockSize);
		}
		else {
		    byte[] encryptedBlock = ByteUtils.slice(buffer, 0, blockSize);
		    byte[] decryptedBlock = decryptor.decrypt(encryptedBlock);
		    // Plaintext starts after the first zero byte found at index 2 or later, skipping the
		    // header and the random bytes.
		    int i = 2;
		    while (i < blockSize && decryptedBlock[i] != 0x00) {i++;}
		    i++;
		    int offset = i;
		    plain = ByteUtils.slice(decryptedBlock, offset, blockSize-offset);
		    result = ByteUtils.concat(result, plain);
		    buffer = ByteUtils.slice(buffer, blockSize, buffer.length-blockSize);
		}
	    }
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[2]);
	    }
	    return result;
	}
    }

    private byte[]
    finalizeBlock() 
	throws IllegalBlockSizeException, BadPaddingException
    {
	if (debugger != null && debugEnabled) {
	    debugger.entry(16384L, sourceClass, strings[31]);
	}
	try {
	    // The same lazy fetch as in processInput.
	    if (random == null) 
		random = SecureRandom.getInstance(strings[3], strings[0]);
	} catch (Exception e) {
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[31]);
		debugger.exception(16384L, sourceClass, strings[31], e);
	    }
	}

	// Nothing was processed for this message, so there is no ephemeral block to pair with and the
	// result is empty.
	if (ephemeralPart == null && buffer.length == 0) {
	    if (debugger != null && debugEnabled) {
		debugger.text(16384L, sourceClass, strings[31],strings[32]);
		debugger.exit(16384L, sourceClass, strings[31]);
	    }
	    return new byte[0];
	}

	byte[] result;
	byte[] tmp = new byte[1];
	tmp[0] = 0x00;
	// Both branches work on a block of exactly blockSize bytes.
	byte[] tmpArray = new byte[blockSize];

	if (mode == Cipher.ENCRYPT_MODE) {
	    int i = 0;
	    tmpArray[i++] = 0x00;
	    tmpArray[i++] = 0x02;
	    // The random run stretches so the separator lands at blockSize - buffer.length - 1 and the
	    // data ends the block. With blockSize 128 and 20 buffered bytes, bytes 2 to 106 are
	    // random, byte 107 is 0x00 and bytes 108 to 127 are data; an empty buffer puts the
	    // separator at byte 127.
	    while (i < (blockSize - buffer.length - 1)) {
		do {random.nextBytes(tmp);} while (tmp[0] == 0x00);
		tmpArray[i] = tmp[0];
		i++;
	    }
	    tmpArray[i++] = 0x00;
	    int j = 0;
	    while (i < blockSize) {
		tmpArray[i] = buffer[j];
		i++;
		j++;
	    }

	    // The ephemeral part is not emitted here, because processInput already wrote it when it
	    // filled buffer.
	    buffer = new byte[0];
	    result = encryptor.encrypt(tmpArray);
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[31]);
	    }
	    return result;
	}
	else {
	    byte[] decryptedBlock;
	    // A message whose ephemeral block has not been read yet must hold at least one full block;
	    // less is refused with a RuntimeException, not a BadPaddingException.
	    if (ephemeralPart == null) {
		if (buffer.length < blockSize) {
		    if (debugger != null && debugEnabled) {
			debugger.text(16384L, sourceClass, strings[31],strings[30]);
			debugger.exit(16384L, sourceClass, strings[31]);
		    }
		    throw new RuntimeException(strings[30]);
		}
		ephemeralPart = ByteUtils.slice(buffer, 0, blockSize);
		decryptor.setA(ephemeralPart);
		buffer = ByteUtils.slice(buffer, blockSize, buffer.length-blockSize);
	    }
	    
	    // What remains, at most blockSize bytes, is decrypted as the last block.
	    byte[] encryptedBlock = ByteUtils.slice(buffer, 0, buffer.length);
	    decryptedBlock = decryptor.decrypt(encryptedBlock);
            // Too short to hold even the 0x00 0x02 header.
            if (decryptedBlock.length <= 2) {
                if (debugger != null && debugEnabled) {
                    debugger.text(16384L, sourceClass, strings[31],strings[30]);
                    debugger.exit(16384L, sourceClass, strings[31]);
                }
                throw new BadPaddingException(strings[30]);
            }
	    // The same scan as in processInput: i ends one past the first zero found at index 2 or
	    // later.
	    int i = 2;
	    while (i < blockSize && decryptedBlock[i] != 0x00) {i++;}
	    i++;
	    // State is cleared before the padding verdict, so a rejected block still ends the message.
	    buffer = new byte[0];
	    ephemeralPart = null;
            // Rejects a block whose header is not 0x00 0x02 or whose scan found no zero, in which
            // case i is blockSize + 1.
            if (blockSize < i || decryptedBlock[0] != 0x00 || decryptedBlock[1] != 0x02) {
                if (debugger != null && debugEnabled) {
                    debugger.text(16384L, sourceClass, strings[31],strings[30]);
                    debugger.exit(16384L, sourceClass, strings[31]);
                }
                throw new BadPaddingException(strings[30]);            
            }
	    // Returns the bytes after the separator; a separator in the last byte gives an empty
	    // result.
	    result = ByteUtils.slice(decryptedBlock, i, blockSize-i);
	    if (debugger != null && debugEnabled) {
		debugger.exit(16384L, sourceClass, strings[31]);
	    }
	    return result;
	}
    }

    // First step of the string decoding: flips the single character of a short string.
    private static char[]
    toChars(String s)
    {
	// toCharArray gives a new array, so the literal itself is unchanged.
	char[] chars = s.toCharArray();
	// Strings of any other length pass through unchanged.
	if (chars.length == 1) {
	    chars[0] ^= 0x49;
	}
	return chars;
    }

    // Second step of the string decoding: XORs each character with a repeating five-value key.
    private static String
    decode(char[] chars)
    {
	// The key follows the character position modulo 5, so position 7 uses the value for remainder
	// 2.
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 2;
		    break;
		case 1:
		    key = 60;
		    break;
		case 2:
		    key = 66;
		    break;
		case 3:
		    key = 13;
		    break;
		default:
		    key = 73;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	// intern returns the pooled instance, so equal results share one object.
	return new String(chars).intern();
    }

}

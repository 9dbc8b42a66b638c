/*
 * Implements a JCE cipher with a fixed 16-byte block, whose block transform comes from a
 * DefaultCipherMode core wrapped in a chosen mode object (ECB, CBC, CFB, OFB or counter).
 * engineSetMode swaps only the wrapper; every wrapper shares the same core. engineInit fixes the
 * direction and the IV. engineUpdate keeps partial blocks in a small buffer and hands whole units
 * to the wrapper. engineDoFinal sends the buffered bytes plus the last input through processBlocks
 * and then resets the feedback state. Messages and mode names are read by index from a strings
 * table that the static initializer builds.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;

/**
 * Mars implementation class.
 */

public final class Mars extends javax.crypto.CipherSpi implements com.ibm.crypto.provider.CipherMarker {
    /**
     * Input bytes that engineUpdate has not yet passed to the mode, always packed from index 0;
     * both constructors allocate 32 bytes.
     */
    private byte[] buffer = null;
    /**
     * Unit in which engineUpdate releases output: 16 by default, or the feedback byte count for
     * CFB and OFB.
     */
    private int blockSize = 0;
    /**
     * Number of valid bytes at the start of buffer; engineInit and engineDoFinal set it back to
     * zero.
     */
    private int bufferedLength = 0;
    /**
     * Bytes subtracted from each update's output length before rounding down to blockSize.
     */
    private int reservedLength = 0;
    /**
     * When non-null during decryption, engineUpdate holds back one extra 16-byte block for
     * engineDoFinal.
     */
    private Padding padding = null;
     /**
      * Active mode wrapper that every encrypt and decrypt call goes through; ECB unless
      * engineSetMode picked another.
      */
     private CipherMode mode = null;
//     0-ECB, 1-CBC, 2-CFB, 3-OFB, 4-CTR2, 5-CTR
    private int modeId;
    /**
     * Direction chosen by engineInit and read by update, final and processBlocks.
     */
    private boolean decrypting = false;

    /**
     * Values of modeId; processBlocks also tests MODE_CTS in its length check.
     */
    private static final int MODE_ECB = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_CTR2 = 4;
    private static final int MODE_CTR = 5;
    private static final int MODE_CTS = 6;
    /**
     * Block engine built by createCore and set as the embedded cipher of each mode wrapper, so
     * changing modes keeps the same core.
     */
    private CipherMode core;

    /**
     * Mars constructor
     * @exception SecurityException if the caller does not have permission to
     *                              access to this class
     */
    public Mars() {
	// The constructor refuses to build an instance unless IBMJCE.isVerified accepts this class.
	if (!IBMJCE.isVerified(this.getClass()))
	    throw new SecurityException(strings[12]);
	// Defaults to ECB with 16-byte blocks; if createCore throws, the empty catch leaves blockSize
	// at 0 and buffer and mode null.
	try {
	    createCore();
	    blockSize = 16;
	    buffer = new byte[32];
	    modeId = MODE_ECB; 
	    ECBMode ecb = new ECBMode();
	    ecb.setEmbeddedCipher(core);
	    mode = ecb;
        }
	catch (NoSuchAlgorithmException noSuchAlgorithmException) {}
    }

    /**
     * Sets up the same checks and sizes, then handles the ECB name (strings[11], any case) inline
     * and sends every other name to engineSetMode; padding is validated last.
     */
    public Mars(String modeName, String paddingName)
	throws NoSuchAlgorithmException, NoSuchPaddingException {
	if (!IBMJCE.isVerified(this.getClass()))
	    throw new SecurityException(strings[12]);
	createCore();
	blockSize = 16;
	buffer = new byte[32];
	if (modeName.equalsIgnoreCase(strings[11])) {
	    modeId = MODE_ECB;
	    ECBMode ecb = new ECBMode();
	    ecb.setEmbeddedCipher(core);
	    mode = ecb;
        }
	else
	    engineSetMode(modeName);
	engineSetPadding(paddingName);
    }

    private void createCore() throws NoSuchAlgorithmException {	
	core = new DefaultCipherMode();
    }

    /**
     * Chooses the mode wrapper and modeId from the name; unknown names throw
     * NoSuchAlgorithmException.
     */
    public void engineSetMode(String mode)
	throws NoSuchAlgorithmException {
	if (mode == null)
	    throw new NoSuchAlgorithmException(strings[18]);
	// Upper-casing with Locale.ENGLISH keeps the comparisons independent of the default locale.
	String upperMode = mode.toUpperCase(Locale.ENGLISH);
	// The ECB name returns without touching modeId or mode, so whatever wrapper is current stays
	// in place.
	if (upperMode.equals(strings[11]))
	    return;
	if (upperMode.equals(strings[14])) {
	    modeId = MODE_CBC;
	    CBCMode cbc = new CBCMode();
            cbc.setEmbeddedCipher(core);
	    this.mode = cbc;
        }
	else if (upperMode.startsWith(strings[13])) {
	    modeId = MODE_CFB;
	    blockSize = parseFeedbackBits(mode, strings[13].length(), 16);
	    CFBMode cfb = new CFBMode(blockSize);
	    cfb.setEmbeddedCipher(core);
	    this.mode = cfb;
        }
	else if (upperMode.startsWith(strings[19])) {
	    modeId = MODE_OFB;
	    blockSize = parseFeedbackBits(mode, strings[19].length(), 16);
	    OFBMode ofb = new OFBMode(blockSize);
	    ofb.setEmbeddedCipher(core);
	    this.mode = ofb;
        }
	else if (upperMode.equals(strings[16])) {
	    modeId = MODE_CTR2;
	    CTRMode ctr = new CTRMode();
            ctr.setEmbeddedCipher(core);
	    this.mode = ctr;
        }
	else if (upperMode.equals(strings[17])) {
   	    modeId = MODE_CTR;

	    CTRMode ctr = new CTRMode();
            ctr.setEmbeddedCipher(core);
	    this.mode = ctr;
        }
	else
	    throw (new NoSuchAlgorithmException(strings[15] + mode
						+ strings[20]));
    }

    // Parses the bit count that follows the mode prefix and returns it in bytes.
    private static int parseFeedbackBits(String modeSpec, int prefixLength, int defaultSize)
	throws NoSuchAlgorithmException {
	// With no suffix the default is returned. A suffix must be a decimal multiple of 8 whose byte
	// count lies in 1..defaultSize: "128" gives 16, "12" fails the %8 test, "256" gives 32 > 16,
	// and "0" or "-8" give sizes 0 and -1, so all three are rejected.
	int size = defaultSize;
	if (modeSpec.length() > prefixLength) {
	    int bits;
	    try {
		bits = Integer.valueOf
		    (modeSpec.substring(prefixLength)).intValue();
		size = bits >> 3;
	    }
	    catch (NumberFormatException e) {
		throw new NoSuchAlgorithmException(strings[27] + modeSpec
						   + strings[25]);
	    }
	    if (bits % 8 != 0 || size > defaultSize || size <= 0)
		throw new NoSuchAlgorithmException(strings[26] + modeSpec);
	}
	return size;
    }

    /**
     * Only the padding name in strings[6] is accepted, in any case; accepting it changes no state,
     * and a null name fails on the String call.
     */
    public void engineSetPadding(String paddingName)
	throws NoSuchPaddingException {
	if (!paddingName.equalsIgnoreCase(strings[6]))
	    throw new NoSuchPaddingException(strings[5]);
    }

    /**
     * Reports 16 even when CFB or OFB work in smaller feedback units.
     */
    protected int engineGetBlockSize() {
	return 16;
    }
    
    /**
     * Buffered plus new bytes, with no rounding: an upper bound for engineUpdate and exact for
     * engineDoFinal, whose processBlocks returns its full length.
     */
    protected int engineGetOutputSize(int inputLen) {
	return bufferedLength + inputLen;
    }
    
    /**
     * ECB has no IV; any other mode is cast to FeedbackCipher, so every non-ECB wrapper set here
     * must implement it.
     */
    protected byte[] engineGetIV() {
	if (modeId == MODE_ECB)
	    return null;
	return ((FeedbackCipher)mode).getIV();
    }

    /**
     * Wraps the current IV in an IvParameterSpec and builds AlgorithmParameters for algorithm
     * strings[3] from provider strings[1]; a failed lookup or init becomes a RuntimeException.
     */
    protected java.security.AlgorithmParameters engineGetParameters() {
        java.security.AlgorithmParameters result = null;

	if (modeId == MODE_ECB)
	    return null;
	byte[] iv = engineGetIV();
	if (iv == null)
	    return null;
        javax.crypto.spec.IvParameterSpec param = 
            new javax.crypto.spec.IvParameterSpec(iv);
	try {
            result = java.security.AlgorithmParameters.getInstance(strings[3], 
                strings[1]);
	} catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[2]);
	} catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[2]);
	}
        try {
            result.init(param);
        } catch (java.security.spec.InvalidParameterSpecException e) {
            throw new RuntimeException(strings[4]);
	}

        return result;
    }
    
    /**
     * Without parameters, decryption is allowed only in ECB, because a freshly drawn IV could not
     * match the one the data was encrypted under.
     */
    protected void engineInit(int opmode, java.security.Key key, 
	java.security.SecureRandom secureRandom)
	throws java.security.InvalidKeyException
    {
	if (opmode == javax.crypto.Cipher.DECRYPT_MODE || 
	    opmode == javax.crypto.Cipher.UNWRAP_MODE) {

            if (modeId == MODE_ECB)
		decrypting = true;
	    else
		throw new java.security.InvalidKeyException(strings[9]);
	} else {
	    decrypting = false;
	}
	if (key == null)
	    throw new java.security.InvalidKeyException(strings[10]);
	// Any bytes left from an earlier operation are discarded.
	bufferedLength = 0;

        if (modeId == MODE_ECB)
	    mode.init(key);
	else {
            // Clearing decrypting for MODE_CTR makes that mode always take its encrypt path.
            if (modeId == MODE_CTR)
		decrypting = false;
	    // Non-ECB modes get a new random 16-byte IV, using a new SecureRandom when none is passed;
	    // InvalidAlgorithmParameterException from the mode is ignored.
	    byte[] iv = new byte[16];
	    if (secureRandom == null) {
		secureRandom = new java.security.SecureRandom();
            }
	    secureRandom.nextBytes(iv);
	    javax.crypto.spec.IvParameterSpec param = new javax.crypto.spec.IvParameterSpec(iv);
	    try {
		mode.initWithIv(key,param);
	    } catch (java.security.InvalidAlgorithmParameterException ex) {
	    }
        }
    }

    /**
     * Decryption needs ECB or an explicit spec; otherwise InvalidAlgorithmParameterException is
     * thrown before the key is checked.
     */
    protected void engineInit(int opmode, java.security.Key key,
	java.security.spec.AlgorithmParameterSpec algorithmParameterSpec,
	java.security.SecureRandom secureRandom)
	throws java.security.InvalidKeyException,
	java.security.InvalidAlgorithmParameterException
    {
	if (opmode == javax.crypto.Cipher.DECRYPT_MODE || 
	    opmode == javax.crypto.Cipher.UNWRAP_MODE) {

            if (modeId == MODE_ECB || algorithmParameterSpec != null)
		decrypting = true;
	    else
		throw (new java.security.InvalidAlgorithmParameterException
		    (strings[9]));
	} else {
	    decrypting = false;
        }
	if (key == null)
	    throw new java.security.InvalidKeyException(strings[10]);
	bufferedLength = 0;

        if (modeId == MODE_ECB)
	    mode.init(key);
	else {
            if (modeId == MODE_CTR)
		decrypting = false;            
	    // A non-null spec must be an IvParameterSpec. With no spec and no SecureRandom the IV is
	    // left to mode.init(key), unlike the method above, which creates a SecureRandom itself.
	    if (algorithmParameterSpec != null) {
		if (!(algorithmParameterSpec instanceof javax.crypto.spec.IvParameterSpec))
		    throw (new java.security.InvalidAlgorithmParameterException
			(strings[0]));
		mode.initWithIv(key, (javax.crypto.spec.IvParameterSpec) algorithmParameterSpec);
	    } else if (secureRandom == null) {
		mode.init(key);
	    } else {
		byte[] iv = new byte[16];
		secureRandom.nextBytes(iv);
		javax.crypto.spec.IvParameterSpec param = new javax.crypto.spec.IvParameterSpec(iv);
		mode.initWithIv(key,param);
	    }
        }
    }

    /**
     * Extracts an IvParameterSpec from the parameters; null parameters pass a null spec, which
     * leads to the no-spec branches above.
     */
    protected void engineInit(int opmode, java.security.Key key,
	java.security.AlgorithmParameters algorithmParameters,
	java.security.SecureRandom secureRandom)
	throws java.security.InvalidKeyException,
	java.security.InvalidAlgorithmParameterException
    {
	javax.crypto.spec.IvParameterSpec param = null;
        if (algorithmParameters != null) {
            try {
                param =
                    algorithmParameters.getParameterSpec
                    (javax.crypto.spec.IvParameterSpec.class);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new java.security.InvalidAlgorithmParameterException(strings[0]);
            }
        }
        engineInit(opmode, key, param, secureRandom);
    }

    /**
     * Allocates engineGetOutputSize bytes, which is never less than what the five-argument update
     * writes, then trims the array to the length actually produced.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        byte[] result = null;

        try {
            int outLen = engineGetOutputSize(inputLen);
            byte[] tmpOut = new byte[outLen];	    
            int length = engineUpdate(input, inputOffset, inputLen, tmpOut, 0);
            if (length == tmpOut.length) {
                result = tmpOut;
            } else {
                result = new byte[length];
                System.arraycopy(tmpOut, 0, result, 0, length);
            }
        } catch (javax.crypto.ShortBufferException e) {
            //this should never happen
            result = null;
        }

        return result;
    }

    /**
     * Encrypts or decrypts as many whole blockSize units as buffered and new bytes allow, and
     * keeps the remainder in buffer.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, 
			       byte[] output, int outputOffset)
        throws javax.crypto.ShortBufferException
    {
        // When input and output share an array and their regions overlap, the whole input array is
        // copied first, so writing output cannot overwrite input that has not yet been read.
        if (input == output) {
	    if (inputOffset == outputOffset) {
		// Complete overlap: work on a copy of the input.
		byte[] temp = new byte[input.length];
		System.arraycopy(input, 0, temp, 0, input.length);
		input = temp;
	    } else if (inputOffset < outputOffset && outputOffset < inputOffset + inputLen) {
		// Overlap requiring a little more buffer isn't handled.
		// Simplest to copy the buffer.
		byte[] temp = new byte[input.length];
		System.arraycopy(input, 0, temp, 0, input.length);
		input = temp;
	    } else if (inputOffset > outputOffset && inputOffset < outputOffset + engineGetOutputSize(inputLen)) {
		// Overlap requiring a little more buffer isn't handled.
		// Simplest to copy the buffer.
		byte[] temp = new byte[input.length];
		System.arraycopy(input, 0, temp, 0, input.length);
		input = temp;
	    }
	}

        // Output is rounded down to whole units. For example, with blockSize 16, 5 bytes buffered
        // and inputLen 30, 35 becomes 32: the 5 buffered bytes and 27 input bytes are processed,
        // and the last 3 input bytes become the new buffer.
        int outputLength = bufferedLength + inputLen - reservedLength;
        if (padding != null && decrypting)
            outputLength -= 16;
        if (outputLength > 0)
            outputLength -= outputLength % blockSize;
        else
            outputLength = 0;

        // The size check comes before any state change, so a ShortBufferException leaves buffer
        // and bufferedLength intact.
        if (output == null || (output.length - outputOffset < outputLength))
            throw new javax.crypto.ShortBufferException
                (strings[7] + outputLength + strings[8]);

        if (outputLength != 0) {
            byte[] inputBlock = new byte[outputLength];
            // If more bytes are buffered than will be output, which can happen when a block is
            // held back, no new input is taken and only outputLength buffered bytes are used.
            int inputDataLength = outputLength - bufferedLength;
            int bufferedDataLength = bufferedLength;
            if (inputDataLength < 0) {
                inputDataLength = 0;
                bufferedDataLength = outputLength;
            }
            if (bufferedLength != 0) {
                System.arraycopy(buffer, 0, inputBlock, 0,
                                 bufferedDataLength);
            }
            if (inputDataLength > 0) {
                System.arraycopy(input, inputOffset, inputBlock,
                                 bufferedDataLength, inputDataLength);
            }
            // An IllegalBlockSizeException from the mode is caught here, and outputLength is still
            // returned.
            try {
                if (decrypting) {
                    mode.decrypt(inputBlock, 0, outputLength, output, outputOffset);
                } else {
                    mode.encrypt(inputBlock, 0, outputLength, output, outputOffset);
                }
            } catch (javax.crypto.IllegalBlockSizeException e) {}

            inputLen -= inputDataLength;
            inputOffset += inputDataLength;
            outputOffset += outputLength;
            // The unused buffered bytes are shifted to index 0 so the buffer keeps its packed
            // layout.
            bufferedLength -= bufferedDataLength;

            if (bufferedLength > 0)
                System.arraycopy(buffer, bufferedDataLength, buffer, 0,
                                 bufferedLength);
        }

        // Input that was not processed is appended after any bytes still buffered.
        if (inputLen > 0)
            System.arraycopy(input, inputOffset, buffer,
                             bufferedLength, inputLen);
        bufferedLength += inputLen;

        return (outputLength < 0) ? 0 : outputLength;
    }

    /**
     * Sizes the output as buffered plus new bytes and returns a trimmed copy when fewer bytes are
     * produced; a ShortBufferException yields null.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws javax.crypto.IllegalBlockSizeException,
	javax.crypto.BadPaddingException
    {
        byte[] result = null;

        try {
            int outputLen = engineGetOutputSize(inputLen);
            byte[] buffer = new byte[outputLen];
            int length = engineDoFinal(input, inputOffset, inputLen, buffer, 0);
            if (length < buffer.length) {
                result = new byte[length];
                if (length != 0)
                    System.arraycopy(buffer, 0, result, 0, length);
            } else result = buffer;
        } catch (javax.crypto.ShortBufferException e) {
            result = null;
        }

        return result;
    }

    /**
     * Finishes the operation: the output must have room for every buffered and new byte, since the
     * final call writes them all.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, 
				byte[] output, int outputOffset)
	throws javax.crypto.IllegalBlockSizeException, 
	javax.crypto.ShortBufferException, javax.crypto.BadPaddingException
    {
        if (input == output) {
	    if (inputOffset == outputOffset) {
		// Complete overlap: work on a copy of the input.
		byte[] temp = new byte[input.length];
		System.arraycopy(input, 0, temp, 0, input.length);
		input = temp;
	    } else if (inputOffset < outputOffset && outputOffset < inputOffset + inputLen) {
		// Overlap requiring a little more buffer isn't handled.
		// Simplest to copy the buffer.
		byte[] temp = new byte[input.length];
		System.arraycopy(input, 0, temp, 0, input.length);
		input = temp;
	    } else if (inputOffset > outputOffset && inputOffset < outputOffset + engineGetOutputSize(inputLen)) {
		// Overlap requiring a little more buffer isn't handled.
		// Simplest to copy the buffer.
		byte[] temp = new byte[input.length];
		System.arraycopy(input, 0, temp, 0, input.length);
		input = temp;
	    }
	}

	int totalLength = bufferedLength + inputLen;
        if (output == null
            || ((output.length - outputOffset) < totalLength))
            throw new javax.crypto.ShortBufferException(strings[24]);
	int outLen;
        // With bytes buffered, they are joined with the new input in a fresh array so
        // processBlocks sees one contiguous run.
        if (bufferedLength == 0) {
            outLen = 
                processBlocks(input, inputOffset, output, outputOffset, inputLen);
        } else {
	    byte[] b = new byte[totalLength];
	    System.arraycopy(buffer, 0, b, 0, bufferedLength);
	    if (inputLen != 0)
		System.arraycopy(input, inputOffset, b, bufferedLength, inputLen);
	    outLen = processBlocks(b, 0, output, outputOffset, totalLength);
        }

        // The buffer is emptied and non-ECB wrappers are reset after every final call; ECB is
        // excluded because it is not cast to FeedbackCipher.
        bufferedLength = 0;
        if ( modeId != MODE_ECB ) 
	    ((FeedbackCipher)mode).reset();
        return outLen;
    }

    /**
     * Null or zero-length data returns 0 without calling the mode. Otherwise len must be a
     * multiple of blockSize unless the mode is CFB, OFB, MODE_CTR or CTS: for example CBC with 20
     * bytes fails, since 20 % 16 = 4. The method reports len as the output length.
     */
    private int processBlocks(byte[] b, int inOffset,
                                      byte[] out, int outOffset, int len)
        throws javax.crypto.IllegalBlockSizeException
    {
        // Block modes need the length to be a multiple of the block size
        if (b == null || len == 0)
            return 0;
	
        if ( modeId != MODE_CFB && 
	     modeId != MODE_OFB && 
	     modeId != MODE_CTR &&
	     (len % blockSize != 0) &&
             modeId != MODE_CTS )
            throw new javax.crypto.IllegalBlockSizeException(strings[23] + blockSize + strings[22]);
	
        if (decrypting) {
            mode.decryptFinal(b, inOffset, len, out, outOffset);
        } else {
            mode.encryptFinal(b, inOffset, len, out, outOffset);	    
        }
        return len;
    }


    /**
     * The key size is the encoded length in bits, so a 32-byte encoding gives 256; a null encoding
     * fails on .length.
     */
    protected int engineGetKeySize(java.security.Key key)
	throws java.security.InvalidKeyException
    {
	byte[] rawKey = key.getEncoded();
	return rawKey.length * 8;
    }

    /**
     * Wraps a key by running its encoding through engineDoFinal; a null or empty encoding throws
     * InvalidKeyException, and a BadPaddingException leaves the result null.
     */
    protected byte[] engineWrap(java.security.Key key)
	throws javax.crypto.IllegalBlockSizeException,
	java.security.InvalidKeyException
    {
	byte[] result = null;
	
        try {
            byte[] encoding = key.getEncoded();
            if (encoding != null && (encoding.length != 0))
                result = engineDoFinal(encoding, 0, encoding.length);
            else
                throw new java.security.InvalidKeyException(strings[21]);
        } catch (javax.crypto.BadPaddingException e) {
        }
	return result;
    }

    /**
     * Decrypts the wrapped bytes and rebuilds a key of the requested type through ConstructKeys;
     * padding or block-size errors become InvalidKeyException, and an unmatched type returns null.
     */
    protected java.security.Key engineUnwrap(byte[] wrappedKey,
					     String wrappedKeyAlgorithm, 
					     int wrappedKeyType)
	throws java.security.InvalidKeyException,
	java.security.NoSuchAlgorithmException 
    {
        java.security.Key key = null;
        byte[] encoding = null; 
        try {
            encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (javax.crypto.BadPaddingException e) {
            throw new java.security.InvalidKeyException();
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new java.security.InvalidKeyException();
        }
        switch (wrappedKeyType) {
        case javax.crypto.Cipher.PUBLIC_KEY:
            key = ConstructKeys.makePublicKey(encoding, wrappedKeyAlgorithm);
            break;
        case javax.crypto.Cipher.PRIVATE_KEY:
            key = ConstructKeys.makePrivateKey(encoding, wrappedKeyAlgorithm);
            break;
        case javax.crypto.Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encoding, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }   
    
    /**
     * Set to false when the static initializer finishes.
     */
    private static boolean initialized = false;

    /**
     * Table of 28 messages and names, read by fixed index across the class.
     */
    private static final String strings[];

    static {
	// Each pass XORs every char of encoded with one of five fixed values chosen by its position
	// mod 5, interns the result, and stores it in decoded[index]. The state starts at -1, so the
	// default branch fills slot 0; after that, state k fills slot k + 1, and state 26 fills slot
	// 27 and publishes the table.
	String[] decoded = new String[28];
	String[] target = decoded;
	int index = 0;
	String encoded = "";
	int state = -1;
	decode:
	for (;;) {
	    int current = state;
	    char[] cs = encoded.toCharArray();
	    int length = cs.length;
	    for (int pos = 0; length > pos; pos++) {
		// chars aliases cs, so the XOR result is written back into the same array that becomes the
		// string.
		char[] chars = cs;
		int at = pos;
		int ch = cs[pos];
		int xorKey;
		// The key repeats every five positions, so positions 0 and 5 share one value.
		switch (pos % 5) {
		case 0:
		    xorKey = 127;
		    break;
		case 1:
		    xorKey = 104;
		    break;
		case 2:
		    xorKey = 21;
		    break;
		case 3:
		    xorKey = 56;
		    break;
		default:
		    xorKey = 123;
		    break;
		}
		chars[at] = (char) (ch ^ xorKey);
	    }
	    String value = new String(cs).intern();
	    switch (current) {
	    case 0:
		target[index] = value;
		target = decoded;
		index = 2;
		encoded = "";
		state = 1;
		break;
	    case 1:
		target[index] = value;
		target = decoded;
		index = 3;
		encoded = "";
		state = 2;
		break;
	    case 2:
		target[index] = value;
		target = decoded;
		index = 4;
		encoded = "";
		state = 3;
		break;
	    case 3:
		target[index] = value;
		target = decoded;
		index = 5;
		encoded = "";
		state = 4;
		break;
	    case 4:
		target[index] = value;
		target = decoded;
		index = 6;
		encoded = "";
		state = 5;
		break;
	    case 5:
		target[index] = value;
		target = decoded;
		index = 7;
		encoded = "";
		state = 6;
		break;
	    case 6:
		target[index] = value;
		target = decoded;
		index = 8;
		encoded = "";
		state = 7;
		break;
	    case 7:
		target[index] = value;
		target = decoded;
		index = 9;
		encoded = "";
		state = 8;
		break;
	    case 8:
		target[index] = value;
		target = decoded;
		index = 10;
		encoded = "";
		state = 9;
		break;
	    case 9:
		target[index] = value;
		target = decoded;
		index = 11;
		encoded = "";
		state = 10;
		break;
	    case 10:
		target[index] = value;
		target = decoded;
		index = 12;
		encoded = "";
		state = 11;
		break;
	    case 11:
		target[index] = value;
		target = decoded;
		index = 13;
		encoded = "";
		state = 12;
		break;
	    case 12:
		target[index] = value;
		target = decoded;
		index = 14;
		encoded = "";
		state = 13;
		break;
	    case 13:
		target[index] = value;
		target = decoded;
		index = 15;
		encoded = "";
		state = 14;
		break;
	    case 14:
		target[index] = value;
		target = decoded;
		index = 16;
		encoded = "";
		state = 15;
		break;
	    case 15:
		target[index] = value;
		target = decoded;
		index = 17;
		encoded = "";
		state = 16;
		break;
	    case 16:
		target[index] = value;
		target = decoded;
		index = 18;
		encoded = "";
		state = 17;
		break;
	    case 17:
		target[index] = value;
		target = decoded;
		index = 19;
		encoded = "";
		state = 18;
		break;
	    case 18:
		target[index] = value;
		target = decoded;
		index = 20;
		encoded = "";
		state = 19;
		break;
	    case 19:
		target[index] = value;
		target = decoded;
		index = 21;
		encoded = "";
		state = 20;
		break;
	    case 20:
		target[index] = value;
		target = decoded;
		index = 22;
		encoded = "";
		state = 21;
		break;
	    case 21:
		target[index] = value;
		target = decoded;
		index = 23;
		encoded = "";
		state = 22;
		break;
	    case 22:
		target[index] = value;
		target = decoded;
		index = 24;
		encoded = "";
		state = 23;
		break;
	    case 23:
		target[index] = value;
		target = decoded;
		index = 25;
		encoded = "";
		state = 24;
		break;
	    case 24:
		target[index] = value;
		target = decoded;
		index = 26;
		encoded = "";
		state = 25;
		break;
	    case 25:
		target[index] = value;
		target = decoded;
		index = 27;
		encoded = "";
		state = 26;
		break;
	    case 26:
		target[index] = value;
		// strings is assigned once, only after all 28 slots are filled, and the labelled break
		// then ends the loop.
		strings = decoded;
		initialized = false;
		break decode;
	    default:
		target[index] = value;
		target = decoded;
		index = 1;
		encoded = "";
		state = 0;
	    }
	}
    }
}

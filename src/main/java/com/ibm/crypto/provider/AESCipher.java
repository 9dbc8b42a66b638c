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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class AESCipher extends CipherSpi implements CipherMarker {
	
	// Buffered Data Info
	private byte[] buffer = null;
	
	private int blockSize = 0; // segment size parsed from the mode name, otherwise 16
	
	private int bufferedBytes = 0;
	private int reserveBytes = 0; // bytes held back on update until doFinal
	private int residue = 16; // residue tracking for segment sizes other than 16
	
	private Padding padding = null;
	
	// Mode info
	private CipherMode cipherMode = null;
	private int modeId; // The value of this field will determine which cipherMode Object is used.
	private boolean decrypting = false;
	
	// Mode numbers
	private static final int MODE_ECB = 0;
	private static final int MODE_CBC = 1;
	private static final int MODE_CFB = 2;
	private static final int MODE_OFB = 3;
	private static final int MODE_CTR2 = 4;
	private static final int MODE_CTR = 5;
	private static final int MODE_CTS = 6;
	
	private AESKeyState core;
	
	/**
	 * Constructs a new AESCipher in ECB mode with the default padding.
	 */	
	public AESCipher() {
		super();
		
		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(decodedStrings[10]);
		}
		
		try {
			// State info instance
			createCore();
			
			blockSize = 16;
			buffer = new byte[2*blockSize]; //extra space for holding one full block plus
			                                // possibly up to a full block of extra data
			modeId = MODE_ECB;
			ECBMode ecb = new ECBMode();
			ecb.setEmbeddedCipher(core);
			
			cipherMode = ecb;
			
			padding = new DefaultPadding(blockSize);
		}
		catch (NoSuchAlgorithmException nsae) {
			// ignored
		}
	}
	
	/**
	 * Constructs a new AESCipher of the given mode and padding.
	 */
	public AESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
		super();
		
		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(decodedStrings[10]);
		}
		
		// State info instance
		createCore();
		
		blockSize = 16;
		buffer = new byte[2*blockSize]; //extra space for holding one full block plus
		                                // possibly up to a full block of extra data
		
		if (mode.equalsIgnoreCase(decodedStrings[11])) {
			modeId = MODE_ECB;
			ECBMode ecb = new ECBMode();
			ecb.setEmbeddedCipher(core);
			cipherMode = ecb;
		}
		else
			engineSetMode(mode);
		
		if (padding.equalsIgnoreCase(decodedStrings[9]) && modeId != MODE_CTR && modeId != MODE_CTS)
			this.padding = new DefaultPadding(16);
		else
			engineSetPadding(padding);
	}
	
	private void createCore () {
		core = new AESKeyState();
	}
	
	// protected CipherSpi ------------------------------------------------------
	
	
	@Override
	protected void engineSetMode (String mode) throws NoSuchAlgorithmException {
		if (mode == null)
			throw new NoSuchAlgorithmException(decodedStrings[18]);
		
		String upperMode = mode.toUpperCase(Locale.ENGLISH);
		
		if (upperMode.equals(decodedStrings[11])) {
			// already the default mode, nothing to change
		}
		else {
			if (upperMode.equals(decodedStrings[16])) {
				modeId = MODE_CBC;
				CBCMode cbc = new CBCMode();
				cbc.setEmbeddedCipher(core);
				cipherMode = cbc;
			}
			else if (upperMode.equals(decodedStrings[17]))
			{
				modeId = MODE_CTS; 
				cipherMode = new CTSMode(core); 
				reserveBytes = 17; //held back from update until doFinal
				padding = null; //no padding
			}
			else if (upperMode.startsWith(decodedStrings[21])) {
				modeId = MODE_CFB;
				blockSize = parseFeedbackBits(mode, decodedStrings[21].length(), 16);
				
				CFBMode cfb = new CFBMode(blockSize);
				cfb.setEmbeddedCipher(core);
				cipherMode = cfb;
			}
			else if (upperMode.startsWith(decodedStrings[23])) {
				modeId = MODE_OFB;
				blockSize = parseFeedbackBits(mode, decodedStrings[23].length(), 16);
				OFBMode ofb = new OFBMode(blockSize);
				ofb.setEmbeddedCipher(core);
				cipherMode = ofb;
			}
			else if (upperMode.equals(decodedStrings[24])) {
				modeId = MODE_CTR2;
				CTRMode ctr = new CTRMode();
				ctr.setEmbeddedCipher(core);
				cipherMode = ctr;
			}
			else if(upperMode.equals(decodedStrings[19])) {
				modeId = MODE_CTR;
				CTRMode ctr = new CTRMode();
				ctr.setEmbeddedCipher(core);
				cipherMode = ctr;
			}
			else
				throw new NoSuchAlgorithmException(decodedStrings[20] + mode + decodedStrings[22]);
		}
	}
	
	/**
	 * Parse the bit size given as the integer suffix of the cipher
	 * mode name and return it in bytes.
	 * 
	 * @param mode	the name of the cipher mode
	 * @param offset the offset in the mode name where to start parsing the size
	 * @param defaultValue the value for this mode (in bytes) if no size is specified
	 */
	private static int parseFeedbackBits(String mode, int offset, int defaultValue) throws NoSuchAlgorithmException
	{
		int bits;
		int bytes = defaultValue;
		
		if (mode.length() > offset)
		{
			try
			{
				bits = Integer.valueOf(mode.substring(offset)).intValue();
				bytes = bits >> 3;
			}
			catch (NumberFormatException e)
			{
				throw new NoSuchAlgorithmException(decodedStrings[13] + mode + decodedStrings[12]);
			}
			
			if (bits % 8 != 0 || bytes > defaultValue || bytes <= 0)
				throw new NoSuchAlgorithmException(decodedStrings[14] + mode);
		}
		
		return bytes;
	}
	
	
	
	@Override
	protected void engineSetPadding (String padding) throws NoSuchPaddingException {
		if (padding == null) {
			throw new NoSuchPaddingException(decodedStrings[31]);
		}
		
		if (padding.equalsIgnoreCase(decodedStrings[29])) {
			this.padding = null;
		}
		else if (padding.equalsIgnoreCase(decodedStrings[33])) {
			this.padding = new Iso10126Padding(16);
		}
		else if (padding.equalsIgnoreCase(decodedStrings[9])) {
			if (cipherMode == null || (modeId != MODE_CTR && modeId != MODE_CTS))
				return;
			//padding can't be set in counter (MODE_CTR) or CTS mode, so an exception is thrown
			this.padding = null;
			throw new NoSuchPaddingException((modeId==MODE_CTR ? decodedStrings[19] : decodedStrings[17]) + decodedStrings[30]);
		}
		else
			throw new NoSuchPaddingException(decodedStrings[32] + padding + decodedStrings[12]);
	}
	
	
	@Override
	protected int engineGetBlockSize () {
		return 16;
	}
	
	@Override
	protected int engineGetOutputSize (int inputLength) {
		int totalBuffered = bufferedBytes + inputLength;
		
		if (padding == null) {
			return totalBuffered;
		}
		else if (decrypting) {
			return totalBuffered;
		}
		else if (blockSize == 16) {
			return totalBuffered + padding.padLength(totalBuffered);
		} 
		else {
			/*
			 * Segment size other than 16: output is rounded up to the
			 * tracked residue and then to whole 16 byte blocks.
			 */
			if (totalBuffered < residue) {
				return residue;
			} 
			else {
				return totalBuffered + 16 - (totalBuffered - residue) % 16;
			}
		}
	}
	
	@Override
	protected byte[] engineGetIV () {
		// don't include ECB mode 
		return modeId == MODE_ECB ? null : ((FeedbackCipher)cipherMode).getIV();  
	}
	
	@Override
	protected AlgorithmParameters engineGetParameters () {
		AlgorithmParameterSpec spec;
		AlgorithmParameters params = null;
		
		// don't include ECB mode 
		if (modeId == MODE_ECB)
			return null;
		
		byte[] iv = engineGetIV();
		if (iv == null)
			return null;
		
		spec = new IvParameterSpec(iv);
		
		try {
			params = AlgorithmParameters.getInstance (decodedStrings[4], decodedStrings[2]);
		}
		catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException (decodedStrings[3]);
		}
		catch (NoSuchProviderException nspe) {
			throw new RuntimeException (decodedStrings[3]);
		}
		
		try {
			params.init (spec);
		}catch (InvalidParameterSpecException ipse) 
		{
			throw new RuntimeException (decodedStrings[5]);
		}
		
			return params;
	}
	
	/*
	 * Initialise this cipher.
	 * 
	 * Modes other than ECB get a freshly generated IV from the given
	 * SecureRandom, or from a new one if none is given.
 	 */
	@Override
	protected void engineInit (int opMode, Key key, SecureRandom sRand) throws InvalidKeyException {
		
		if (opMode == Cipher.DECRYPT_MODE || opMode == Cipher.UNWRAP_MODE) {
			if (modeId != MODE_ECB) 
				throw new InvalidKeyException (decodedStrings[7]);
			
			decrypting = true;
		}
		
		else
			decrypting = false;
		if (key==null)
			throw new InvalidKeyException(decodedStrings[8]);
		
		bufferedBytes = 0;
		residue = 16;
		
		if (modeId == MODE_ECB) {
			cipherMode.init(key); 
			core.markInitialized();
		}
		else {                        
			if (modeId == MODE_CTR)
				decrypting=false;

			// Get the bytes of our initVector
			byte[] initVector = new byte[16];
			if (sRand == null)
				sRand = new SecureRandom();

			sRand.nextBytes(initVector);
			                            
			IvParameterSpec iv = new IvParameterSpec(initVector);
			
			try {
				cipherMode.initWithIv(key, iv);
				core.markInitialized();
			}
			catch (InvalidAlgorithmParameterException e) {
				// ignored
			}
		}
		
	} //end of engineInit (opMode, key, sRand)
	
	@Override
	protected void engineInit (int opMode, Key key, AlgorithmParameterSpec parSpec, SecureRandom sRand) 
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		
		if (opMode == Cipher.DECRYPT_MODE || opMode == Cipher.UNWRAP_MODE) {
			if (modeId != MODE_ECB && parSpec==null)
				throw new InvalidAlgorithmParameterException (decodedStrings[7]);
			
			decrypting = true;
		}
		else
			decrypting = false;
		
		/* Check for null key */
		if (key==null)
			throw new InvalidKeyException(decodedStrings[8]);
		
		bufferedBytes = 0;
		residue = 16;
		
		if (modeId == MODE_ECB) {
			cipherMode.init(key); 
			core.markInitialized();
		}
		else {
			if (modeId == MODE_CTR)
				decrypting = false;
			
			if (parSpec!=null) {
				if (!(parSpec instanceof IvParameterSpec)) 
					throw new InvalidAlgorithmParameterException(decodedStrings[15]);
				
				cipherMode.initWithIv(key, (IvParameterSpec)parSpec);
				core.markInitialized();
			}

			//If params==null and sRand==null, initialise without an IV.
			else if (sRand==null) {
				cipherMode.init(key);
				core.markInitialized();
			}
			else {
				// Generate the IV from the given SecureRandom.
				byte[] initVector = new byte[16];
				
				sRand.nextBytes(initVector);
				
				IvParameterSpec iv = new IvParameterSpec(initVector);
				cipherMode.initWithIv(key, iv);
				core.markInitialized();
			}
		}
		
	} //end of engineInit (opMode, key, parSpec, sRand)
	
	
	@Override
	protected void engineInit (int opMode, Key key, AlgorithmParameters params, SecureRandom sRand) 
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec iv = null;
		/*
		 *  Null AlgorithmParameters -> null IvParameterSpec.
		 */
		 if (params!=null) {
			try {
				iv = params.getParameterSpec(IvParameterSpec.class);
			} 
			catch (InvalidParameterSpecException ipse) {
				throw new InvalidAlgorithmParameterException(decodedStrings[15]);
			}
		}

		engineInit(opMode, key, iv, sRand);
	}
	
	/**
	 * Update the encryption or decryption operation
	 * 
	 * @param	input	the input data to update
	 * @param	inOffset the offset in <code>input</code> to start reading
	 * @param	inLength the number of bytes in <code>input</code> to be used
	 * @return	a copy of the output data resulting from the update
	 */
	@Override
	protected byte[] engineUpdate (byte[] input, int inOffset, int inLength) {
		byte[] output = null;
		
		try {
			byte[] buffer = new byte[engineGetOutputSize(inLength)];
			int numBytes = engineUpdate(input, inOffset, inLength, buffer, 0);
			
			if (numBytes == buffer.length)
				output = buffer;
			else {
				output = new byte[numBytes];
				System.arraycopy(buffer, 0, output, 0, numBytes);
			}
		}
		catch (ShortBufferException e) {
			//Should never happen
		}
		return output;
	}
	
	
	/**
	 * Update the encryption or decryption operation
	 * 
	 * @param	input	the input data to update
	 * @param	inOffset the offset in <code>input</code> to start reading
	 * @param	inLength the number of bytes in <code>input</code> to be used
	 * @param	output	the output array to place resulting data
	 * @param	outOffset the offset in <code>output</code> to place result
	 */
	@Override
	protected int engineUpdate (byte[] input, int inOffset, int inLength, byte[] output, int outOffset) throws ShortBufferException {	
		
		/*
		 * If the input array is also the output array and the input region
		 * overlaps the output region, work on a copy of the input so that
		 * ciphering does not overwrite data that still has to be read.
		 */
		if (input == output && (inOffset == outOffset ||
			     inOffset < outOffset && outOffset < inOffset+inLength || 
			     inOffset > outOffset && inOffset < outOffset+engineGetOutputSize(inLength))) { 
			byte[] inputCopy = new byte[input.length];
			System.arraycopy(input, 0, inputCopy, 0, input.length);
			input = inputCopy;
			inputCopy = null;
		}

		/*
		 * We get our number of bytes to output by counting what will then be buffered, minus
		 * the number of bytes that must stay buffered. This lets us send the *right number*
		 * of complete blocks to the cipher for whatever mode is in use.
		 */  
		int numToCipher = bufferedBytes + inLength - reserveBytes;
		
		// when decrypting with padding, one block is kept back for doFinal
		if (padding != null && decrypting)
			numToCipher -= 16;
		

		if (numToCipher>0)
			numToCipher = numToCipher-numToCipher % blockSize; // finally, we get the
		//			number of whole blocks to send.
		else
			numToCipher=0;

		if (output == null || output.length - outOffset < numToCipher) {
			throw new ShortBufferException(decodedStrings[25] + numToCipher + decodedStrings[26]);
		}
		
		if (numToCipher != 0) {
			
			/*
			 * We must make an array that is length multiple blockSize of the actual data
			 * we will input to our cipher.  Some of the bytes in this new array will be
			 * from buffer, and some will be from input.
			 */
			byte[] blockBuffer = new byte[numToCipher];
			
			int numFromInput = numToCipher - bufferedBytes;
			int numFromBuffer = bufferedBytes;
			
			if (numFromInput < 0) {
				numFromInput = 0;
				numFromBuffer = numToCipher;
			}
			
			// (a) Get the (buffered) part of the data, if applicable
			if (bufferedBytes != 0) {
				System.arraycopy(buffer, 0, blockBuffer, 0, numFromBuffer);
			}
			
			// (b) Get the (input) part of the data, if applicable
			if (numFromInput > 0) {
				System.arraycopy(input, inOffset, blockBuffer, numFromBuffer, numFromInput);
			}

			try {
				if (decrypting)
					cipherMode.decrypt(blockBuffer, 0, numToCipher, output, outOffset);
				else //encrypting
					cipherMode.encrypt(blockBuffer, 0, numToCipher, output, outOffset);
			}
			
			catch (IllegalBlockSizeException ibse) {
				// ignored
			}
			
			// Track the residue for segment sizes other than 16.
			if (blockSize != 16) {

				if (numToCipher<residue)
					residue -= numToCipher;
				else
					residue = 16 - (numToCipher-residue) % 16;

			}
			
			// Now, account for the bytes we just used from *both* the buffer and the input.
			inLength -= numFromInput;
			inOffset += numFromInput;
			outOffset += numToCipher;
			
			bufferedBytes -= numFromBuffer;
			if (bufferedBytes > 0)
				System.arraycopy(buffer, numFromBuffer, buffer, 0, bufferedBytes);
		}
		
		// Finally, buffer whatever is left
		if (inLength > 0)
			System.arraycopy(input, inOffset, buffer, bufferedBytes, inLength);
		bufferedBytes += inLength;

		if (numToCipher<0)
			numToCipher=0;
		
		return numToCipher;
	}

	@Override
	protected byte[] engineDoFinal (byte[] input, int inOffset, int inLength) throws IllegalBlockSizeException, BadPaddingException {
		byte[] output = null;
		
		try {
			byte[] buffer = new byte[engineGetOutputSize(inLength)];
			int numBytes = engineDoFinal(input, inOffset, inLength, buffer, 0);
			
			if (numBytes < buffer.length) {
				output = new byte[numBytes];
				if (numBytes != 0)
					System.arraycopy(buffer, 0, output, 0, numBytes);
			}
			else { 
				output = buffer;
			}
		}
		catch (ShortBufferException e) {
			//Should never happen
		}
		
		return output;
	}
	
	@Override
	protected int engineDoFinal (byte[] input, int inOffset, int inLength, byte[] output, int outOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		
		/*
		 * If the input array is also the output array and the input region
		 * overlaps the output region, work on a copy of the input so that
		 * ciphering does not overwrite data that still has to be read.
		 */
		if (input == output && (inOffset == outOffset || 
			      inOffset < outOffset && outOffset < inOffset+inLength || 
			      inOffset > outOffset && inOffset < outOffset+engineGetOutputSize(inLength))) { 
			byte[] inputCopy = new byte[input.length];
			System.arraycopy(input, 0, inputCopy, 0, input.length);
			input = inputCopy;
			inputCopy = null;
		}
		
		// We get our # of bytes to output by counting what will be buffered by the final call.
		int outputLength;
		
		int totalBuffered = bufferedBytes + inLength;
		
		outputLength = totalBuffered;
		int howMuchExtra = 0;
		
		if (blockSize != 16) {
			
			 if (totalBuffered<residue)
				 residue -= totalBuffered;
			 else
				 residue = 16-(totalBuffered-residue) % 16;
			
			 howMuchExtra = residue;	
		}
		else if (padding != null) {
			howMuchExtra = padding.padLength(totalBuffered);
		}
		
		if (residue > 0 && residue != 16 && padding != null && decrypting) {
			throw new IllegalBlockSizeException(decodedStrings[35]);
		}

		if (howMuchExtra != 0 && decrypting == false && padding != null)
			outputLength += howMuchExtra;
		
		if (output == null || (output.length - outOffset < outputLength && !(decrypting && padding!=null))) { // the user's array has been passed, but
			// it is not long enough.
			int outputBufferLength = output.length - outOffset;
			throw new ShortBufferException(decodedStrings[37] + outputBufferLength + decodedStrings[36] + outputLength + decodedStrings[34]);
		}
		
		//Make the correct byte[] to cipher from buffer, then input.
		int numCipherBytes = 0;

		byte[] decrypted = null;
		byte[] dataToCipher = null;
		
		if (padding == null || decrypting) {
			
			// Output goes directly to the caller's array unless padding
			// has to be removed first.
			byte[] target = output;
			int targetOffset = outOffset;
			if (padding != null) {
				decrypted = new byte[totalBuffered];
				target = decrypted;
				targetOffset = 0;
			}
			
			if (bufferedBytes == 0)
				numCipherBytes = cryptBlocks(input, inOffset, target, targetOffset, inLength);
			
			else {
				dataToCipher = new byte[totalBuffered];
				//(a) Get the (buffered) part of the data
				System.arraycopy(buffer, 0, dataToCipher, 0, bufferedBytes);
				//(b) Get the input part, if applicable
				if (inLength != 0)
					System.arraycopy(input, inOffset, dataToCipher, bufferedBytes, inLength);
				  
				numCipherBytes = cryptBlocks(dataToCipher, 0, target, targetOffset, totalBuffered);
			}
		}
		
		/*
		 * Encrypting with padding: pad the data, then cipher all of it.
		 */
		else { 
			dataToCipher = new byte[totalBuffered + howMuchExtra];
			
			if (bufferedBytes != 0)
				System.arraycopy(buffer, 0, dataToCipher, 0, bufferedBytes);
			if (inLength != 0)
				System.arraycopy(input, inOffset, dataToCipher, bufferedBytes, inLength);
			
			padding.padWithLen(dataToCipher, totalBuffered, howMuchExtra);
			
			numCipherBytes = cryptBlocks(dataToCipher, 0, output, outOffset, dataToCipher.length);
		}
		
		if (decrypting && padding != null) {
			int curBlockDataOut = -1;
			
			if ((curBlockDataOut = padding.unpad(decrypted, 0, numCipherBytes))<0) {	    
				throw new BadPaddingException(decodedStrings[38]);
			}
			
			// unpad returned the actual number of bytes, not padding bytes.
			numCipherBytes = curBlockDataOut;

			if (output.length-outOffset<curBlockDataOut) {//then we'd overrun, throw ShortBufferException
				int outputBufferRemaining = output.length - outOffset;
				throw new ShortBufferException(decodedStrings[37] + outputBufferRemaining + decodedStrings[36] + curBlockDataOut + decodedStrings[34]);
			}
			
			// copy only the real data bytes to the caller's array
			for (int i=0; i < curBlockDataOut; i++) {
				output[outOffset+i] = decrypted[i];				
			}
			
		}
		
		bufferedBytes = 0;
		residue = 16;
		
		if (modeId != MODE_ECB)	
			((FeedbackCipher) cipherMode).reset();
		
		return numCipherBytes;
	}
	
	/**
	 * Runs the final cipher operation over <code>inLength</code> bytes of
	 * <code>input</code> and returns the number of bytes processed.
	 * Modes that need whole blocks reject other lengths.
	 */
	private int cryptBlocks(byte[] input, int inOffset, byte[] output, int outOffset, int inLength) throws IllegalBlockSizeException {
		if (input == null || inLength==0)
			return 0;
		
		if (modeId == MODE_CFB || modeId==MODE_OFB || modeId==MODE_CTR2 || modeId==MODE_CTR || modeId==MODE_CTS || (inLength % blockSize == 0)) {
			if (decrypting) {
				cipherMode.decryptFinal(input, inOffset, inLength, output, outOffset);	
			}
			else {
				cipherMode.encryptFinal(input, inOffset, inLength, output, outOffset);
			}
		}
		else {
			if (padding != null) {
				throw new IllegalBlockSizeException(decodedStrings[28] + blockSize + decodedStrings[1]);
			}
			else
				throw new IllegalBlockSizeException(decodedStrings[27] + blockSize + decodedStrings[1]);
		}
		
		return inLength;
	}
	
	@Override
	protected byte[] engineWrap (Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] wrappedKey = null;
		
		try {
			byte[] origKey = key.getEncoded();
			
			if (origKey==null || origKey.length==0)
				throw new InvalidKeyException(decodedStrings[6]);
			
			wrappedKey = engineDoFinal(origKey, 0, origKey.length);
		}
		catch (BadPaddingException bpe) {
			// ignored
		}
		
		return wrappedKey;
	}
	
	@Override
	protected Key engineUnwrap (byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		Key key = null; 
		byte[] origKey;
		
		try {
			origKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}	
		catch (BadPaddingException bpe) {
			throw new InvalidKeyException();
		}	
		catch (IllegalBlockSizeException ibse) {
			throw new InvalidKeyException();
		}
		
		switch (wrappedKeyType) {
		case Cipher.SECRET_KEY:
			key = ConstructKeys.makeSecretKey(origKey, wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.makePrivateKey(origKey, wrappedKeyAlgorithm);
			break;
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.makePublicKey(origKey, wrappedKeyAlgorithm);
			break;
		}

		return key;
	}
	
	
	// Returns the key size in bits, rejecting encodings of an invalid length.
	@Override
	protected int engineGetKeySize (Key key) throws InvalidKeyException {
		byte[] keyEncoding = key.getEncoded();
		
		if (!AESKeyState.isValidKeyLength(keyEncoding.length))
			throw new InvalidKeyException(decodedStrings[0] + keyEncoding.length + decodedStrings[1]);
		
		return keyEncoding.length*8;
	}

	private static final String[] decodedStrings;
	static {
		String[] decs = new String[39];
		String[] strings = decs;
		int index = 0;
		int key = -1;
		char[] chars;
		int length;
		String s = "";
		decode:
		while (true) {
			String decoded;
			char[] decChars;
			int decLength;
			int i = key;
			chars = s.toCharArray();
			length = chars.length;
			decChars = chars;
			for (decLength = 0; length > decLength; decLength++) {
				char[] decTarget = decChars;
				int pos = decLength;
				decTarget[pos] = (char) ((decTarget[pos] ^ 
					   ((decLength % 5 == 0 ? '^'
							: (decLength % 5 == 1 ? '8'
							   : (decLength % 5 == 2 ? 'I'
							      : (decLength % 5 == 3 ? '-'
								 : '@')))))));
			}
			decoded = new String(decChars).intern();
			switch (i) {
			case 0:
				decs[index] = decoded;
				decs = strings;
				index = 2;
				s = "";
				key = 1;
				break;
			case 1:
				decs[index] = decoded;
				decs = strings;
				index = 3;
				s = "";
				key = 2;
				break;
			case 2:
				decs[index] = decoded;
				decs = strings;
				index = 4;
				s = "";
				key = 3;
				break;
			case 3:
				decs[index] = decoded;
				decs = strings;
				index = 5;
				s = "";
				key = 4;
				break;
			case 4:
				decs[index] = decoded;
				decs = strings;
				index = 6;
				s = "";
				key = 5;
				break;
			case 5:
				decs[index] = decoded;
				decs = strings;
				index = 7;
				s = "";
				key = 6;
				break;
			case 6:
				decs[index] = decoded;
				decs = strings;
				index = 8;
				s = "";
				key = 7;
				break;
			case 7:
				decs[index] = decoded;
				decs = strings;
				index = 9;
				s = "";
				key = 8;
				break;
			case 8:
				decs[index] = decoded;
				decs = strings;
				index = 10;
				s = "";
				key = 9;
				break;
			case 9:
				decs[index] = decoded;
				decs = strings;
				index = 11;
				s = "";
				key = 10;
				break;
			case 10:
				decs[index] = decoded;
				decs = strings;
				index = 12;
				s = "";
				key = 11;
				break;
			case 11:
				decs[index] = decoded;
				decs = strings;
				index = 13;
				s = "";
				key = 12;
				break;
			case 12:
				decs[index] = decoded;
				decs = strings;
				index = 14;
				s = "";
				key = 13;
				break;
			case 13:
				decs[index] = decoded;
				decs = strings;
				index = 15;
				s = "";
				key = 14;
				break;
			case 14:
				decs[index] = decoded;
				decs = strings;
				index = 16;
				s = "";
				key = 15;
				break;
			case 15:
				decs[index] = decoded;
				decs = strings;
				index = 17;
				s = "";
				key = 16;
				break;
			case 16:
				decs[index] = decoded;
				decs = strings;
				index = 18;
				s = "";
				key = 17;
				break;
			case 17:
				decs[index] = decoded;
				decs = strings;
				index = 19;
				s = "";
				key = 18;
				break;
			case 18:
				decs[index] = decoded;
				decs = strings;
				index = 20;
				s = "";
				key = 19;
				break;
			case 19:
				decs[index] = decoded;
				decs = strings;
				index = 21;
				s = "";
				key = 20;
				break;
			case 20:
				decs[index] = decoded;
				decs = strings;
				index = 22;
				s = "";
				key = 21;
				break;
			case 21:
				decs[index] = decoded;
				decs = strings;
				index = 23;
				s = "";
				key = 22;
				break;
			case 22:
				decs[index] = decoded;
				decs = strings;
				index = 24;
				s = "";
				key = 23;
				break;
			case 23:
				decs[index] = decoded;
				decs = strings;
				index = 25;
				s = "";
				key = 24;
				break;
			case 24:
				decs[index] = decoded;
				decs = strings;
				index = 26;
				s = "";
				key = 25;
				break;
			case 25:
				decs[index] = decoded;
				decs = strings;
				index = 27;
				s = "";
				key = 26;
				break;
			case 26:
				decs[index] = decoded;
				decs = strings;
				index = 28;
				s = "";
				key = 27;
				break;
			case 27:
				decs[index] = decoded;
				decs = strings;
				index = 29;
				s = "";
				key = 28;
				break;
			case 28:
				decs[index] = decoded;
				decs = strings;
				index = 30;
				s = "";
				key = 29;
				break;
			case 29:
				decs[index] = decoded;
				decs = strings;
				index = 31;
				s = "";
				key = 30;
				break;
			case 30:
				decs[index] = decoded;
				decs = strings;
				index = 32;
				s = "";
				key = 31;
				break;
			case 31:
				decs[index] = decoded;
				decs = strings;
				index = 33;
				s = "";
				key = 32;
				break;
			case 32:
				decs[index] = decoded;
				decs = strings;
				index = 34;
				s = "";
				key = 33;
				break;
			case 33:
				decs[index] = decoded;
				decs = strings;
				index = 35;
				s = "";
				key = 34;
				break;
			case 34:
				decs[index] = decoded;
				decs = strings;
				index = 36;
				s = "";
				key = 35;
				break;
			case 35:
				decs[index] = decoded;
				decs = strings;
				index = 37;
				s = "";
				key = 36;
				break;
			case 36:
				decs[index] = decoded;
				decs = strings;
				index = 38;
				s = "";
				key = 37;
				break;
			case 37:
				decs[index] = decoded;
				decodedStrings = decs;
				break decode;
			default:
				decs[index] = decoded;
				decs = strings;
				index = 1;
				s = "";
				key = 0;
				break;
			}
		}
	}
}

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

public final class DESCipher extends CipherSpi implements CipherMarker
 {
   // the value of the bytes buffered
   private byte[] buffer              = null;

   // the current block length if a block cipher, else 0 (default)
   private int    blockSize           = 0;

   // the number of bytes currently buffered
   private int    bufferedCount       = 0;

   // the number of extra bytes to hold back in update
   // (e.g. for CTS is 9)
   private int    holdback            = 0;

   // number of bytes to fill in last block
   private int    lastBlockFill       = 8;

   // the padding object for the cipher
   private Padding       padding         = null;

   // the CipherMode operations object for the cipher
   private CipherMode    cipherMode      = null;

   // an identifier for the mode
   protected int modeId;

   // whether the cipher is decrypting
   private boolean       decrypting      = false;

   protected final static int MODE_ECB  = 0; // note value used in engineInit
   protected final static int MODE_CBC  = 1;
   protected final static int MODE_CFB  = 2;
   protected final static int MODE_OFB  = 3;
   protected final static int MODE_PCBC = 4;
   protected final static int MODE_CTR  = 5;
   private   static final int MODE_CTS  = 6;


   protected DesCore  engineCore;

   /**
    * Creates a DES cipher in Electronic Codebook (ECB) mode with the
    * default padding scheme.
    */
   public DESCipher ()
	{
	  super();

	  if (!IBMJCE.isVerified(getClass()))
		throw new SecurityException (strings[21]);

	  try {
	  	 createCore();
		 blockSize     = 8;
		 buffer        = new byte[16]; // 2 * blocksize
		 modeId        = MODE_ECB;
		 ECBMode ecbTmp = new ECBMode();
                 ecbTmp.setEmbeddedCipher(engineCore);
        	 cipherMode = ecbTmp;
		 padding       = new DefaultPadding();
		}
	  catch(NoSuchAlgorithmException e) {  }
	}

    /**
     *   creates a DES cipher with a particular mode and padding
     *   mode and padding arguments must not be null
     *   
     *   @param mode the encryption mode name to use
     *   @param padName the name of the padding scheme to use
     */
   public DESCipher (String mode, String padName)
	   throws NoSuchAlgorithmException, NoSuchPaddingException
	 {
	  super();
	  if (!IBMJCE.isVerified(getClass()))
		throw new SecurityException (strings[21]);
	   	  
	  createCore(); // creates the core 
	  blockSize     = 8;
	  buffer        = new byte[16]; // 2 * blocksize
	  
	  if (mode.equalsIgnoreCase(strings[10])) { // ECB mode
	  	modeId     = MODE_ECB;
		ECBMode ecbTmp = new ECBMode();
                ecbTmp.setEmbeddedCipher(engineCore);
        	cipherMode = ecbTmp;
		}
	  else engineSetMode(mode);
	  
	  if (padName.equalsIgnoreCase(strings[22]) && modeId != MODE_CTR && modeId != MODE_CTS)
	  	padding = new DefaultPadding();
	  else engineSetPadding(padName);
	}

    protected void createCore()
    {
      engineCore = new DesCore(); // creates the core 
    }

   /**
    *  Sets the mode of this cipher.
    *
    * @param  modeName                        the name of the Cipher mode to use
    * @exception  NoSuchAlgorithmException    if the requested cipher mode does not
    *      exist
    */

    protected void engineSetMode(String modeName) throws NoSuchAlgorithmException 
	{
	  if (modeName == null) { // if mode is null
	  	throw new NoSuchAlgorithmException(strings[14]); }
	  	
 	  String upperModeName = modeName.toUpperCase(Locale.ENGLISH);
 	  
 	  if (upperModeName.equals(strings[10]))
 	  	return;
	
 	  if (upperModeName.equals(strings[9])) {
 	  	  modeId       = MODE_CBC;
 	  	  CBCMode cbcTmp = new CBCMode();
                  cbcTmp.setEmbeddedCipher(engineCore);
	          cipherMode = cbcTmp; }
	  else if (upperModeName.equals(strings[17])) { 
	  	  modeId     = MODE_CTS;
	  	  cipherMode = new CTSMode (engineCore); 
	  	  holdback   = 9;           // keep back the last 2 blocks of data
	  	  padding    = null; }      // ignore any set padding type
	  else if (upperModeName.startsWith(strings[11])) {
	  	  modeId       = MODE_CFB;
	  	  blockSize    = parseFeedbackBits(modeName, 
	  	    				strings[11].length(), 8);
	          CFBMode cfbTmp = new CFBMode (blockSize);
                  cfbTmp.setEmbeddedCipher(engineCore);
	          cipherMode = cfbTmp; }
	  else if (upperModeName.startsWith(strings[13])) {
	  	  modeId       = MODE_OFB;
	  	  blockSize    = parseFeedbackBits(modeName, 
	  	    				strings[13].length(), 8);
	          OFBMode ofbTmp = new OFBMode (blockSize);
                  ofbTmp.setEmbeddedCipher(engineCore);
	          cipherMode = ofbTmp; }
	  else if (upperModeName.equals(strings[18])) {
	  	  modeId        = MODE_PCBC;
	  	  PCBCMode pcbcTmp = new PCBCMode();
                  pcbcTmp.setEmbeddedCipher(engineCore);
	          cipherMode = pcbcTmp; }
	  else if (upperModeName.equals(strings[15])) {
		  modeId = MODE_CTR;
		  CTRMode ctrTmp = new CTRMode();
		  ctrTmp.setEmbeddedCipher(engineCore);
		  cipherMode = ctrTmp;
		  }
	  else throw new NoSuchAlgorithmException(strings[12]
		+ modeName + strings[16]);
	}
	
    /**
     *  Parses feedback mode bits of feedback mode names
     *  
     *  @param modeName the name of the mode
     *  @param offset int offset in name where feedback bits are
     *  @param defaultSize int default and maximum feedback size in bytes
     * @exception  NoSuchAlgorithmException thrown if there is an error in
     *                                      the number of bits
     * @return feedback size in bytes
     */
    private static int parseFeedbackBits (String modeName, int offset, 
    				int defaultSize)
    	throws NoSuchAlgorithmException {
    
    	int bytes    = defaultSize;
    	if (modeName.length() > offset) {
    	    	int bitSize  = 0; // can not catch exception and be uninitialized
    		try {
    		    bitSize = ((Integer.valueOf(
    				modeName.substring(offset)))).intValue();
    		    bytes   = bitSize >> 3;   // convert to bytes
    		    }
    		catch (NumberFormatException nfe) {
    			throw new NoSuchAlgorithmException(strings[29]
    				+ modeName + strings[28]); }
    		if ((bitSize % 8 != 0) || (bytes > defaultSize) || (bytes <= 0))
    			throw new NoSuchAlgorithmException (
    				strings[30] + modeName);
    			}

    	return bytes;
    	}


   /**
    *  Sets the padding scheme of this cipher to the argument
    *
    * @param  padName                       a padding scheme identifier
    * @exception  NoSuchPaddingException    if the padding is unknown
    */

    protected void engineSetPadding(String padName) throws NoSuchPaddingException 
	{
	if (padName == null) {
		throw new NoSuchPaddingException(strings[36]); }
	
	if (padName.equalsIgnoreCase(strings[33]))
		padding = null;
	else if (padName.equalsIgnoreCase(strings[35]))
		padding = new Iso10126Padding(8);
	else if (padName.equalsIgnoreCase(strings[22])) { 
	  	if ((cipherMode != null) && 
	  		((modeId == MODE_CTR) || (modeId == MODE_CTS))) {
	  		padding = null; // ensure any old padding is gone
	  		throw new NoSuchPaddingException(
	  		    ((modeId == MODE_CTR) 
	  		    ? strings[15] : strings[17])
	  		   + strings[32]);
	  	
	  } }
	else
		throw new NoSuchPaddingException(strings[34]
				+ padName + strings[28]);
		
	} 

   /**
    *  Returns this cipher's block size
    *
    * @return    this cipher's block size, in bytes
    */

    protected int engineGetBlockSize() 
	{ return 8; }

   /**
    *  Returns the maximum number of bytes that would be emitted from a <i>
    *  engineUpdate</i> or <i>engineDoFinal</i> if there were input of the
    *  argument size.
    *
    * @param  inputLen  the length of the input, in bytes
    * @return           the maximum number of bytes a re-call of <i>
    *      engineUpdate</i> or <i>engineDoFinal</i> with an input of the
    *      argument length would occupy, in total
    */

    protected int engineGetOutputSize(int inputLen) 
	{
	  int total = bufferedCount + inputLen;

	  if (padding == null)
		return total;
	  else if (decrypting)
		return total;
	  
	  if (blockSize != 8) {
		  if (total < lastBlockFill)
			  	return lastBlockFill;
		  else
		  	return total + 8 - ((total - lastBlockFill) % 8); 
		  }
	  else
		return total + padding.padLength(total);
	}

   /**
    *  Returns this cipher's initialization vector for modes where the IBMJCE
    *  implements them, or null if the cipher is in ECB mode.
    *
    * @return    this cipher's initialization vector for modes where the IBMJCE
    *      implements them, else null
    */

    protected byte[] engineGetIV() 

	{
	  if(modeId == MODE_ECB) return null;
	  return ((FeedbackCipher)cipherMode).getIV();
	}

   /**
    *  Returns an AlgorithmParameters object which encodes the IV for this
    *  cipher, or null if the algorithm has no IV
    *
    * @return    the parameters used to initialize and operate this cipher
    */

    protected AlgorithmParameters engineGetParameters() 
	{
	  if(modeId == MODE_ECB) return null;

	  AlgorithmParameters params = null;
	  byte[] iv                  = engineGetIV();

	  if(iv == null) return null;
	  IvParameterSpec ipp        = new IvParameterSpec(iv);
          try{ 
	   params = AlgorithmParameters.getInstance(strings[7],strings[8]);
          }
          catch(NoSuchAlgorithmException e){
                throw new RuntimeException(strings[6]);
          }
          catch(NoSuchProviderException e){
                throw new RuntimeException(strings[6]);
          }
          try{  
              params.init(ipp);
          }
          catch(InvalidParameterSpecException e){
              throw new RuntimeException(strings[5]);
          }
	  return params;
	}

   /**
    *  Initializes this cipher with a key and a source of randomness.
    *
    * @param  opmode                                 the operation mode of this
    *      cipher (one of: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
    *      UNWRAP_MODE)
    * @param  key                                    the secret key for the cipher
    * @param  random                                 the source of randomness
    * @exception  InvalidKeyException                if the given key is
    *      inappropriate for this cipher
    */
    protected void engineInit(int opmode, Key key, SecureRandom random)
         throws InvalidKeyException
	{
	  if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
	  	if (modeId == MODE_ECB)
	  		decrypting = true;
	  	else throw new InvalidKeyException(
	  		strings[4]); }
	  else decrypting = false;
	  if(key == null)
		throw new NullPointerException ();
	
	  bufferedCount = 0;
	  lastBlockFill = 8;
	  
	  if (modeId == MODE_ECB) {
	  	cipherMode.init(key);
	  	engineCore.setEncrypting(!decrypting);
	  	return; }
	  else // feedback modes
	  if (modeId == MODE_CTR)    // decryption in this mode is really encryption
	  	decrypting = false;

          if (random == null)
                random = new SecureRandom();

	  byte[] iv = new byte[8];

	  random.nextBytes(iv);
	  
	  IvParameterSpec ips = new IvParameterSpec(iv);
	  
	  try {
	  	cipherMode.initWithIv(key, ips);
	  	engineCore.setEncrypting(!decrypting);
	  	} catch (InvalidAlgorithmParameterException iape) { }
		  
	}

   /**
    *  Initializes this cipher with a key and a set of algorithm parameters.
    *
    * @param  opmode                                 the operation mode of this
    *      cipher (one of: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
    *      UNWRAP_MODE)
    * @param  key                                    the secret key for the cipher
    * @param  params                                 the algorithm parameters
    * @param  random                                 the source of randomness
    * @exception  InvalidKeyException                if the given key is
    *      inappropriate for this cipher
    */
    protected void engineInit(int opmode, Key key,
			 AlgorithmParameterSpec params,
			 SecureRandom random) 
			throws InvalidKeyException,
				  InvalidAlgorithmParameterException {

	  if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
	  	if ((modeId == MODE_ECB) || (params != null))
	  		decrypting = true;
	  	else throw new InvalidAlgorithmParameterException(
	  		strings[4]); }
	  else decrypting = false;
	  if(key == null)
		throw new NullPointerException ();
		
	  bufferedCount = 0;
	  lastBlockFill = 8;

	  if (modeId == MODE_ECB) {
	  	cipherMode.init(key);
	  	engineCore.setEncrypting(!decrypting);
	  	return; }
	  else if (modeId == MODE_CTR)    // decryption in this mode is really encryption
	  	decrypting = false;

	  if (params != null) {
	  	if (!(params instanceof IvParameterSpec))
			throw new InvalidAlgorithmParameterException(
				strings[3]);
	
		cipherMode.initWithIv(key, (IvParameterSpec)params);
		if ((modeId == MODE_CFB) || (modeId == MODE_OFB))
		    engineCore.setEncrypting(true);
		else engineCore.setEncrypting(!decrypting); }
	else {
	 if (random == null) { 
	   cipherMode.init(key); // do a ECB init because we have no iv
	   if ((modeId == MODE_CFB) || (modeId == MODE_OFB))
	   	 engineCore.setEncrypting(true);
	     else engineCore.setEncrypting(!decrypting); }
	 else {
	   byte[] iv = new byte[8];
	   random.nextBytes(iv);
	   IvParameterSpec ips = new IvParameterSpec(iv);
	  
	   cipherMode.initWithIv(key, ips);
	   if ((modeId == MODE_CFB) || (modeId == MODE_OFB))
	    	engineCore.setEncrypting(true);
	   else engineCore.setEncrypting(!decrypting); } 
	   }
	}

   /**
    *  Initializes this cipher with a key and a set of algorithm parameters.
    *
    * @param  opmode                                 the operation mode of this
    *      cipher (one of: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
    *      UNWRAP_MODE)
    * @param  key                                    the secret key for the cipher
    * @param  params                                 the algorithm parameters
    * @param  random                                 the source of randomness
    * @exception  InvalidKeyException                if the given key is
    *      inappropriate for this cipher
    */
    protected void engineInit(int opmode, Key key,
			 AlgorithmParameters params,
			 SecureRandom random)
             throws InvalidKeyException, InvalidAlgorithmParameterException
	{
	  AlgorithmParameterSpec spec = null;
	  
	  if(params != null)
	  {
		try
		{
		  spec = params.getParameterSpec(IvParameterSpec.class); //param spec for class
		}
		catch (InvalidParameterSpecException e)
		{
		  throw new InvalidAlgorithmParameterException(strings[3]);
		}
	  }

	  engineInit(opmode, key, spec, random);
	}

   /**
    *  Continues a multi-part encryption or decryption operation, returning
    *  the processed bytes in a new array.
    *
    * @param  input        the input buffer
    * @param  inputOffset  the offset in <i>input</i> where the input starts
    * @param  inputLen     the input length
    * @return              the processed bytes
    */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
	 byte[] retVal = null;

	  try {
		byte[] tempOut = new byte[engineGetOutputSize(inputLen)];
		int outLen = engineUpdate(input, inputOffset, inputLen,
					tempOut, 0);
		if (outLen == tempOut.length)
			retVal = tempOut;
		else {
			retVal = new byte[outLen];
			System.arraycopy(tempOut, 0, retVal, 0, outLen);
			} }
	  catch (ShortBufferException sbe) { }

	  return retVal;
	}

   /**
    *  Continues a multi-part update of the plaintext/ciphertext using a byte
    *  array for both input and output.
    *  <p>
    *
    *  All <i>inputLen</i> bytes starting at <i>inputOffset</i> are
    *  processed. The result is stored in the <i>output</i> byte array, starting
    *  at <i>outputOffset</i> inclusive.
    *
    * @param  input                               the input buffer
    * @param  inputOffset                         the offset in <i>input</i>
    *      where the input starts
    * @param  inputLen                            the input length
    * @param  output                              the buffer for the result
    * @param  outputOffset                        the offset in <i>output</i>
    *      where the result is stored
    * @return                                     the number of bytes stored in
    *      <i>output</i>
    * @exception  ShortBufferException            if the given output buffer is
    *      too small to hold the result
    */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
	                                      byte[] output, int outputOffset) 
	                                      throws ShortBufferException 
	{
	 int retVal = 0;
	 byte[] tmpIn;

	  if ((input == output) // check for overlapping arrays
	      && ((inputOffset == outputOffset)
		 || ((inputOffset < outputOffset)
		     && (outputOffset < inputOffset + inputLen))
		|| ((inputOffset > outputOffset)
		    && (inputOffset
	    	 	< outputOffset + engineGetOutputSize(inputLen))))) {
		tmpIn = new byte[input.length]; // copy entire input array
		System.arraycopy(input, 0, tmpIn, 0, input.length);
		input = tmpIn; }

	  int processSize = bufferedCount + inputLen - holdback;
	  if (padding != null)   // to be safe ignore kept-back stuff
	  	if (decrypting)		// when padding decrypt process more
	  		processSize  -= 8;
	  
	  
	  processSize = (processSize > 0) // process full blocks
	      ? processSize - (processSize % blockSize)
	      : 0;

	  if ((output == null)
	      || (output.length - outputOffset < processSize)) {
		  throw new ShortBufferException(
		      strings[19] + processSize + strings[20]);
		}

   if (processSize != 0) {    
	byte[]    blockArray = new byte[processSize];
	int    fromInputLen = processSize - bufferedCount;
	int      fromBufLen = bufferedCount;
	
	if (fromInputLen < 0) {
		fromBufLen = processSize;
		fromInputLen     = 0;
		}
	
	if (bufferedCount != 0) 
		System.arraycopy(buffer, 0, blockArray, 0, fromBufLen);
	if (fromInputLen > 0)
		System.arraycopy(input, inputOffset,
				 blockArray, fromBufLen, fromInputLen);
	
	try {
	  if (decrypting)
            cipherMode.decrypt(blockArray, 0, processSize, output, 
				outputOffset);
	  else cipherMode.encrypt(blockArray, 0, processSize, output, 
				outputOffset); }
	  catch (IllegalBlockSizeException ibse) { } // assume this flags no error

	 // -------- adjust lastBlockFill if we took apart a block
	 if (blockSize != 8) {
		  if (processSize < lastBlockFill) // note processSize is that from
		    lastBlockFill -= processSize;    // when we called update
		  else
		    lastBlockFill = 8 - (
		    	(processSize - lastBlockFill) % 8); }
	
	inputLen       -= fromInputLen; // keep track of how much we used
	inputOffset    += fromInputLen;
	bufferedCount  -= fromBufLen;
   
        if (bufferedCount > 0)	// slurp up what's left from buffer
	    System.arraycopy(buffer, fromBufLen, buffer, 0, bufferedCount);

	retVal = processSize; }
   
	if (inputLen > 0) {  // take what is left and buffer it for later
	    System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLen); }

	bufferedCount += inputLen; // update bufferedCount, for sure

	return (retVal < 0) ? 0 : retVal;
    }

   /**
    *  Encrypts or decrypts data in a single-part operation, or finishes a
    *  multi-part operation.
    *
    * @param  input                                  the input buffer
    * @param  inputOffset                            the offset in <i>input</i>
    *      where the input starts
    * @param  inputLen                               the input length
    * @return                                        the processed bytes
    * @exception  IllegalBlockSizeException          if no padding has been
    *      requested (only in encryption mode), and the total input length of the
    *      data processed by this cipher is not a multiple of block size; or if
    *      this encryption algorithm is unable to process the input data provided.
    * @exception  BadPaddingException                 if this cipher is in decryption
    *      mode, and (un)padding has been requested, but the decrypted data is not
    *      bounded by the appropriate padding bytes
    */

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
	                              int inputLen) throws IllegalBlockSizeException, 
	                                    BadPaddingException 
	{
	 byte[] retVal = null;

	  try {
		byte[] tempOut = new byte[engineGetOutputSize(inputLen)];
		int outLen = engineDoFinal(input, inputOffset, inputLen,
					tempOut, 0);
	  	if (outLen < tempOut.length) {
			retVal = new byte[outLen];
			if (outLen != 0)
				System.arraycopy(tempOut, 0, retVal, 0, outLen);
			} 
		else retVal = tempOut; }
	  catch (ShortBufferException sbe) { } // assume null actually means zero length

	  return retVal;
	}

   /**
    *  More unpadding stuff. Puts the final encrypted/decrypted bytes in <i>
    *  output</i> starting at <i>outputOffset</i> and returns the numbers of
    *  bytes placed into <i>output</i>.
    *
    * @param  input                             the input buffer
    * @param  inputOffset                       the offset in <i>input</i> where
    *      the input starts
    * @param  inputLen                          the input length
    * @param  output                            the buffer for the result
    * @param  outputOffset                      the offset in <i>output</i>
    *      where the result is stored
    * @return                                   the number of bytes, from
    *      <i>outputOffset</i>, stored into <i>output</i>
    * @exception  BadPaddingException           if this cipher is in decryption
    *      mode, and (un)padding has been requested, but the decrypted data is not
    *      bounded by the appropriate padding bytes
    * @exception  IllegalBlockSizeException     if no padding has been requested
    *      (only in encryption mode), and the total input length of the data
    *      processed by this cipher is not a multiple of block size; or if this
    *      encryption algorithm is unable to process the input data provided.
    * @exception  ShortBufferException          if the given output buffer is too
    *      small to hold the result
    * @exception  NullPointerException          if <i>output</i> is null
    */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
	                               byte[] output, int outputOffset) 
	                             throws IllegalBlockSizeException, 
	                                    ShortBufferException, 
	                                    BadPaddingException {

	  byte[] tmpIn;

	  if ((input == output) // check for overlapping arrays
	      && ((inputOffset == outputOffset)
		 || ((inputOffset < outputOffset)
		     && (outputOffset < inputOffset + inputLen))
		|| ((inputOffset > outputOffset)
		    && (inputOffset
	    	 	< outputOffset + engineGetOutputSize(inputLen))))) {
		tmpIn = new byte[input.length]; // copy entire input array
		System.arraycopy(input, 0, tmpIn, 0, input.length);
		input = tmpIn; }
	 	 
	  int bufLen         = bufferedCount + inputLen; // buffered input

	  int padLen         = 0;
	  int outLen         = bufLen; // original buffer length

	  if (blockSize != 8) {
		  if (bufLen < lastBlockFill)
			lastBlockFill -= bufLen;
		  else
		  	lastBlockFill = 8 - (
		    		(bufLen - lastBlockFill) % 8); 
		  padLen = lastBlockFill; }
	  else if (padding != null)
	    padLen = padding.padLength(bufLen);

	  // check if inputLen is length of only or last blocks in pad
	  if ((lastBlockFill > 0) && (lastBlockFill != 8)
	    && (padding != null) && decrypting) {
		  throw new IllegalBlockSizeException(
		    strings[23] ); }
		    
	  if (!decrypting && (padding != null)) {
		  outLen += padLen; }	

	  if ((output == null)
		|| ((output.length - outputOffset < outLen) 
		      && !(decrypting && (padding != null)))) // size is checked after
                     	{    // unpadding when decrypting with padding
	      throw new ShortBufferException(
		      strings[26]
		      + (output.length - outputOffset) + strings[24] + outLen
	              + strings[27]);
		}

	 byte[] tempIn    = null;
	 byte[] tempOut   = output;
	 
	 int tempOutIndex = outputOffset;
	 
	 if ((padding != null) && !decrypting) {
	   tempIn       = new byte[outLen];      
	   if (bufferedCount != 0)
		System.arraycopy(buffer, 0, tempIn, 0, bufferedCount);
	   if (inputLen != 0)
		System.arraycopy(input, inputOffset, tempIn, bufferedCount,
				inputLen);
	   padding.padWithLen(tempIn, bufLen, padLen);
	   outLen = 
		   processBlocks(tempIn, 0, output, outputOffset, outLen); }
	 else {
	    if (padding != null) {
	    	tempOut      = new byte[bufLen];
	    	tempOutIndex = 0; }
	    	
	    if (bufferedCount == 0)
		outLen = processBlocks(input, inputOffset, tempOut,
				tempOutIndex, inputLen);
	     else { // need to make a concatenated buffer
		tempIn = new byte[bufLen];
		System.arraycopy(buffer, 0, tempIn, 0,
				bufferedCount);
		if (inputLen !=0)
			System.arraycopy(input, inputOffset, tempIn, 
				bufferedCount, inputLen);
		outLen = processBlocks(tempIn, 0, tempOut,
		                tempOutIndex, bufLen); }
	 	}
	 
	// look for invalid padding
	if (decrypting && (padding != null)) {
	    if ((outLen = padding.unpad(tempOut, 0, outLen)) 
					< 0)
		throw new BadPaddingException(
			strings[25]);

	    // check room for the output
	    if (output.length - outputOffset 
			< outLen)
		throw new ShortBufferException(
			strings[26]
			+ (output.length - outputOffset) + strings[24] + outLen
		        + strings[27]);
	    // copy it over
	    for (int i=0; i<outLen; i++) 
	    	output[outputOffset + i] = tempOut[i]; }

	// clean up for the next operation
	bufferedCount = 0;
	lastBlockFill = 8;
	if (modeId != MODE_ECB) ((FeedbackCipher)cipherMode).reset();
	
	return outLen;
    }


    /**
     * Process full blocks that can be processed without any buffering.
     * Outputs them to the stipulated buffer. The different modes all
     * have different restrictions on the number of bytes that can be
     * handled and the version of the decrypt/encrypt routine called.
     *
     * @param inputArray the input byte array
     * @param inOffset   the offset in inputArray where data starts
     * @param outputArray the output byte array
     * @param outOffset    the offset to write data to in outputArray
     * @param totalInLen   the total number of bytes from both the buffered
     *                           and input areas to process
     * @return   number of bytes written to output
     * @exception IllegalBlockSizeException when the number of bytes does
     *                 not satisify the requirements of the mode/padding
     */
    private int processBlocks(byte[] inputArray, int inOffset, 
				byte[] outputArray,
				int outOffset, int totalInLen) 
         throws IllegalBlockSizeException {

	  if ((inputArray == null) || (totalInLen == 0)) return 0;
	  
	  if ((modeId != MODE_OFB) && (modeId != MODE_CFB) 
	   && (modeId != MODE_CTS) && (modeId != MODE_CTR)
	   && ((totalInLen % blockSize) != 0)) {
		if (padding != null)
		  throw new IllegalBlockSizeException(
		  		strings[2] + blockSize
		        		+ strings[1]);
		else throw new IllegalBlockSizeException(
		  		strings[0] + blockSize
		        		+ strings[1]); }
	  
	  // if decrypting do special processing
	  if (decrypting)
            cipherMode.decryptFinal(inputArray, inOffset, totalInLen, 
			  			outputArray, outOffset);
	  else cipherMode.encryptFinal(inputArray, inOffset, totalInLen, 
				outputArray, outOffset);

	   return totalInLen;
    }

   /**
    *  Returns the key size of the given key object in bits.
    *
    * @param  key                        the key object
    * @return                            the key size of DES, 56
    * @exception  InvalidKeyException    if the given key is inappropriate for this
    *      cipher
    */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {

	byte[] encoded = key.getEncoded();

	if (encoded.length != 8)// this cipher only accepts 8 byte
		throw new InvalidKeyException(); // keys
	
	return 56;
    }

    /**
     *  Wraps a key.
     *
     * @param  key    the key to be wrapped.
     * @return        the wrapped key.
     * @exception  IllegalBlockSizeException  if this cipher is a block cipher, no
     *      padding has been requested (only in encryption mode), and the total
     *      input length of the key data is not a multiple of block size.
     * @exception  InvalidKeyException        if the key has no encoding
     */
    protected byte[] engineWrap(Key key) 
	   throws IllegalBlockSizeException, InvalidKeyException {

	   byte[] retVal = null;

	  try {
	   byte[] encoded = key.getEncoded(); // get the key encoding
	   if ((encoded == null) || (encoded.length == 0))
	   	  throw new InvalidKeyException(strings[31]);
	   
	   retVal = engineDoFinal(encoded, 0, encoded.length); }
	   catch (BadPaddingException bpe) { } // encrypt mode assume this flags a null

	   return retVal;
	}

    /**
     *  Unwraps a key.
     *
     * @param  wrappedKey    the key to be unwrapped
     * @param  algName       the algorithm associated with the key to be unwrapped
     * @param  type          the type of the key to be unwrapped (one of:
     *      SECRET_KEY, PUBLIC_KEY, or PRIVATE_KEY)
     * @return               the key, or null for an unknown type
     * @exception  NoSuchAlgorithmException  if no installed providers can create
     *      keys of the type <i>type</i> for the <i>algName</i>.
     * @exception  InvalidKeyException       if <i>wrappedKey</i> does not
     *      represent a wrapped key of type <i>type</i> for the <i>algName</i>.
     */
    protected Key engineUnwrap(byte[]wrappedKey, String algName, int type) 
	     throws InvalidKeyException, NoSuchAlgorithmException {

	  byte[] rawKey = null;
	  Key returnKey			    = null;

	  try {
		rawKey = engineDoFinal(wrappedKey, 0, wrappedKey.length); }
	  catch (BadPaddingException bpe)
		{ throw new InvalidKeyException(); }
	  catch (IllegalBlockSizeException ibse) 
		{ throw new InvalidKeyException(); }
	 		
	  switch(type)
	  {
		  case Cipher.PUBLIC_KEY :
			returnKey = ConstructKeys.makePublicKey(rawKey, algName);
			break;
		  case Cipher.PRIVATE_KEY :
			returnKey = ConstructKeys.makePrivateKey(rawKey, algName);
			 break;

		  case Cipher.SECRET_KEY :
			returnKey = ConstructKeys.makeSecretKey(rawKey, algName);
			 break;
	  }
	 
	  return returnKey;

    }


   private static final String[] strings;
   static
   { 
     String[] someStrings = new String[37];
     String someString = "";
     int someInt = -1;
     int index = 0;
     while (true)
     {
       String tempString = someString;
       int i = someInt;
       char[] arr = tempString.toCharArray();
       // decode each character with a five byte repeating xor pattern
       for(int j = 0, k = arr.length; j < k; j++)
       {
         int keyChar;
         switch (j % 5)
         {
           case 0:  keyChar = 71;
                break;
           case 1:  keyChar = 103;
                break;
           case 2:  keyChar = 65;
                break;
           case 3:  keyChar = 84;
                break;
           default: keyChar = 61;
                break;
         }
         arr[j] = (char) (arr[j] ^ keyChar);
       }
       tempString = new String(arr).intern();
       someStrings[index] = tempString;

       if (i == 35) break;
       index = i + 2;
       someString = "";
       someInt = i + 1;
     }
     strings = someStrings;
   }

}

package com.ibm.crypto.provider;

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

final public class Seal extends CipherSpi {

  private int    streamState    = 0;
  private int    bufferOffset   = 1024;
  private byte[] keystream      = null;

  // constants for the implementation of SHA-1
  private final static int sha1K0 = 0x5a827999,
                           sha1K1 = 0x6ed9eba1,
                           sha1K2 = 0x8f1bbcdc,
                           sha1K3 = 0xca62c1d6;

  // mask to select a word-aligned index into the R table
  private final static int indexMask = 0x7fc;
     
  private int[]  hashState   = null;

  // The T and S tables. Each is 256 elements long. 
  // The R table has 512 elements. 
  private int[]  tableT      = null;   
  private int[]  tableS      = null;   
  private int[]  tableR      = null;

  final static String[] messages;

  // static initializer
  static {
    // decode all messages
    final String[] data = {
      "",	// 0
      "",	// 1
      "",	// 2
      "",	// 3
      "",	// 4
      "",	// 5
      "",	// 6
      "",	// 7
      "",	// 8
      ""	// 9
    };
    final int[] xorKey = { 60, 127, 112, 58, 61 };
    for (int i=0; i<data.length; i++) {
      char ac[] = data[i].toCharArray();
      int t = ac.length;
      for (int x=0; x < t; x++)
        ac[x] ^= xorKey[x % 5];

      data[i] = new String(ac).intern();
    }

    messages = data;
  }

  // method compression functions for sha-1
  private static int choose(int x, int y, int z){
    return (x & y) | ((~x) & z);
  }

  private static int parity(int x, int y, int z){
    return x ^ y ^ z;
  }

  private static int majority(int x, int y, int z){
    return (x & y) | (x & z) | (y & z);
  }

  // rotate left
  private static int rotateLeft(int n, int value){
    return (value << n | value >>> (32 - n));
  }

  // rotate right
  private static int rotateRight(int value, int n){
    return (value >>> n | value << (32 - n));       
  }

  // refuse to run unless the provider verifies this class
  public Seal () {
    if ( !IBMJCE.isVerified(getClass()) )
      throw new SecurityException(messages[5]);
  }

  // Sets the mode of this cipher.
  public void engineSetMode (String mode) throws NoSuchAlgorithmException {
    if (mode != null)
      throw new NoSuchAlgorithmException(messages[4]);
  }                                            

  // Sets the padding mechanism of this cipher.
  public void engineSetPadding (String padding) 
  throws NoSuchPaddingException 
  {
    throw new NoSuchPaddingException(messages[3]);
  }

  // Returns the block size (in bytes).
  protected int engineGetBlockSize () {
    return 0;
  }

  // Returns the length in bytes that an output buffer would need to
  // be given the input length inputLen (in bytes).
  protected int engineGetOutputSize (int inputLen) {
     return inputLen;
  }

  // Returns the initialization vector (IV) in a new buffer.
  protected byte[] engineGetIV () {
    return null;
  }

  // Returns the parameters used with this cipher in an 
  // AlgorithmParameters object.
  protected AlgorithmParameters engineGetParameters () {
    return null;
  }

  // Initializes this cipher with a key
  protected void engineInit (int opmode, Key key, SecureRandom random)
  throws InvalidKeyException
  {
    streamState = 0;
    bufferOffset = 1024;
    keystream = new byte[1024];

    // refuse a null key
    if (key == null)
      throw new InvalidKeyException(messages[6]);

    // check the key is the right kind
    if ( ! key.getAlgorithm().equals(messages[9]) )
      throw new InvalidKeyException(messages[8]);

    // check that the key is the right length
    byte[] encoded = key.getEncoded();
    if (encoded.length < 20)
      throw new InvalidKeyException(messages[7]);         

    // save the key into the SHA-1 state
    hashState = new int[5];
    for (int x=0; x < 5; x++)
      hashState[x] = loadIntLE(encoded, x*4);

    // create the T, S and R tables
    tableT = new int[256];
    tableS = new int[256];
    tableR = new int[512];
    fillTable(tableT, 0x666);
    fillTable(tableS, 0x333);
    fillTable(tableR, 0x000);
  }         

  // Initializes this cipher with a key and algorithm parameters.
  protected void engineInit (int opmode, Key key, 
                             AlgorithmParameterSpec params, 
			     SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException
  // note that we ignore the params parameter
  {
    engineInit(opmode,key,random);
  }

  // Initializes this cipher with a key and algorithm parameters.
  protected void engineInit (int opmode, Key key, 
                             AlgorithmParameters params, 
			     SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException
  // note that we ignore the params parameter
  {
    engineInit(opmode,key,random);
  }

  // Continues a multiple-part encryption or decryption operation 
  // (depending on how this cipher was initialized), processing 
  // another data part. 
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] b = new byte[inputLen];
    try {
      engineUpdate(input, inputOffset, inputLen, b, 0);
    } catch (ShortBufferException e) {
    }
    return b;
  }

  // Continues a multiple-part encryption or decryption operation 
  // (depending on how this cipher was initialized), processing 
  // another data part. 
  protected int engineUpdate (byte[] input, int inputOffset, int inputLen,
                              byte[] output, int outputOffset)
  throws ShortBufferException
  {
    // check the output buffer
    if (inputLen > output.length - outputOffset)
      throw new ShortBufferException(messages[1]);

    // if we have to, create a temporary input buffer.
    if (input == output) {
      boolean copy = false;
      if (inputOffset == outputOffset) {
	copy = true;
      } else if (inputOffset < outputOffset) {
	copy = (outputOffset < inputOffset + inputLen);
      } else {
	copy = (inputOffset < outputOffset + engineGetOutputSize(inputLen));
      }
		
      if (copy) {
	byte[] temp = new byte[input.length];
	System.arraycopy(input, 0, temp, 0, input.length);
	input = temp;
      }
    }    

    // encrypt in the appropriate way
    int outputStart = outputOffset;
    int left = inputLen;
    while (left > 0) {
      if (bufferOffset >= 1024) {
        bufferOffset = 0;
	streamState = encryptBlock(keystream, streamState);
      }

      int i = (left > (1024 - bufferOffset)) ? 
                (1024 - bufferOffset) : left;
      left -= i;
      while (i-- > 0)
	output[outputOffset++] = (byte) ( keystream[bufferOffset++] ^ 
	                                  input[inputOffset++] );
    }

    return outputOffset - outputStart;      
  }

  // Encrypts or decrypts data in a single-part operation, 
  // or finishes a multiple-part operation. 
  protected byte[] engineDoFinal(byte[] input,
                                 int inputOffset, 
	                         int inputLen) throws 
  IllegalBlockSizeException, BadPaddingException
  {
    byte[] output = null;
    try {
      output = new byte[inputLen];
      engineDoFinal(input, inputOffset, inputLen, output, 0);
    } catch (ShortBufferException e) {
      
    }
    return output;
  }
		


  protected int engineDoFinal(byte[] input, 
                              int inputOffset, int inputLen,
	                      byte[] output, 
			      int outputOffset) throws
  IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    // if input is null, just reset the keystream position
    if (input == null) {
      streamState = 0;
      bufferOffset = 1024;
      return 0;
    }

    // check the output buffer
    if (output.length - outputOffset < inputLen)
      throw new ShortBufferException(messages[2]);

    // if we have to, create a temporary input buffer.
    if (input == output) {
      boolean copy = false;
      if (inputOffset == outputOffset) {
	copy = true;
      } else if (inputOffset < outputOffset) {
	copy = (outputOffset < inputOffset + inputLen);
      } else {
	copy = (inputOffset < outputOffset + engineGetOutputSize(inputLen));
      }
		
      if (copy) {
	byte[] temp = new byte[input.length];
	System.arraycopy(input, 0, temp, 0, input.length);
	input = temp;
      }
    }    

    // encrypt in the appropriate way
    int outputStart = outputOffset;
    int left = inputLen;
    while (left > 0) {
      if (bufferOffset >= 1024) {
        bufferOffset = 0;
	streamState = encryptBlock(keystream, streamState);
      }

      int i = (left > (1024 - bufferOffset)) ? 
                (1024 - bufferOffset) : left;
      left -= i;
      while (i-- > 0)
	output[outputOffset++] = (byte) ( keystream[bufferOffset++] ^ 
	                                  input[inputOffset++] );
    }
    
    // reset the keystream position
    streamState = 0;
    bufferOffset = 1024;

    return outputOffset - outputStart;      
  }

  // method to store a word in little endian format
  private static void storeIntLE(int key, byte array[], int offset) {
    array[offset]   = (byte) key;
    array[offset+1] = (byte) (key >> 8);
    array[offset+2] = (byte) (key >> 16);
    array[offset+3] = (byte) (key >> 24);
  }

  // method to pull in a key word in little endian format
  private static int loadIntLE(byte array[], int offset) {
    return (array[offset] & 0xff) + ((array[offset+1] & 0xff) << 8) + 
           ((array[offset+2] & 0xff) << 16) + ( array[offset+3] << 24);
  }

  // method to fill the tables
  private void fillTable(int[] table, int accumulator) {
    // Fill the table by hashing successive values of 'accumulator'
    // with SHA-1 under the key state.
    int[] computation_block = new int[80];

    for (int i = 0; i < table.length; ) {
      // Set the first word to the accumulator.
      computation_block[0] = accumulator++;

      // zero out the rest - due to how this is used, this is actually
      // a no-op.
      for (int j = 1; j < 16; j++)
        computation_block[j] = 0;

      // Now we enter the recurrence stage.
      for (int j = 16; j < 80; j++) {
        computation_block[j] = rotateLeft(1, 
	  computation_block[(j-3)]  ^ computation_block[(j-8)] ^ 
          computation_block[(j-14)] ^ computation_block[(j-16)]
        ); 
      }        

      // Initialize the working variables.
      int a = hashState[0];        
      int b = hashState[1];
      int c = hashState[2];
      int d = hashState[3];
      int e = hashState[4];

      // Now we do the different rounds.  There are four regions.
      for (int j = 0; j < 20; j++){   
	int temp = rotateLeft(5,a) + 
	           choose(b,c,d) + 
		   e + 
		   computation_block[j] + 
		   sha1K0;
        e = d;
        d = c;
        c = rotateLeft(30, b);
        b = a;
        a = temp;
      }

      for (int j = 20; j < 40; j++) {
	int temp = rotateLeft(5,a) + 
	           parity(b,c,d) + e + 
		   computation_block[j] + 
		   sha1K1;
	e = d;
        d = c;
        c = rotateLeft(30, b);
        b = a;
        a = temp;
      }

      for (int j = 40; j < 60; j++){        
	int temp = rotateLeft(5,a) + 
	           majority(b,c,d) + 
		   e + computation_block[j] + 
		   sha1K2;
        e = d;
        d = c;
        c = rotateLeft(30, b);
        b = a;
        a = temp;
      }

      for (int j = 60; j < 80; j++){        
	int temp = rotateLeft(5,a) + 
	           parity(b,c,d) + e + 
		   computation_block[j] + 
		   sha1K3;
	e = d;
        d = c;
        c = rotateLeft(30, b);
        b = a;
        a = temp;
      }              

      // Incorporate the new transform values.
      try {
        table[i++] += a;
        table[i++] += b;
        table[i++] += c;
        table[i++] += d;
        table[i++] += e;
      } catch (IndexOutOfBoundsException e2) {
        return;                        // not an issue for us: convenience
      }
    }
  }

  // This is the actual algorithm.  It never throws
  // an exception
  protected int encryptBlock(byte[] keyBytes, int iter) {
    // working variables and the words saved for the round smearing
    int a=0, b=0, c=0, d=0, c2=0, d2=0, a2=0, b2=0;

    // temporary variables
    int lowByte = iter % 256;
    int highByte = iter / 256;

    // spread the high part of the counter over the four words
    a = highByte;
    b = rotateRight(highByte, 8);
    c = rotateRight(highByte, 16);
    d = rotateRight(highByte, 24);

    // init variables using table T
    a = a ^ tableT[ ( lowByte + 0 ) ];
    b = b ^ tableT[ ( lowByte + 1 ) ];
    c = c ^ tableT[ ( lowByte + 2 ) ];
    d = d ^ tableT[ ( lowByte + 3 ) ];

    // perform three iterations.
    for (int i = 0; i < 4; i++) {
      if (i == 2) {
        a2 = d;
        b2 = b;
        c2 = a;
        d2 = c;
      } else {
	b += tableR[ ( (a & indexMask) / 4 ) ];
	a = rotateRight(a, 9);
	c += tableR[ ( (b & indexMask) / 4 ) ];
	b = rotateRight(b, 9);
	d += tableR[ ( (c & indexMask) / 4 ) ];
	c = rotateRight(c, 9);
	a += tableR[ ( (d & indexMask) / 4 ) ];
	d = rotateRight(d, 9);
      }
    }

    // now generate the output.  This is 1024 bytes, in blocks
    // of 16 bytes.

    int i=0;
    int offset = 0;
    int io1, io2, io3;

    for (int x=0; x<32; x++) {
      for (io1 = 0; io1<2; io1++) {
	io2 = a & indexMask;
	b += tableR[(io2 / 4)];
        a = rotateRight(a,9);
        b ^= a;

	io3 = b & indexMask;
	c ^= tableR[(io3 / 4)];
        b = rotateRight(b,9);
        c += b;

	io2 = (io2 + c) & indexMask;
	d += tableR[ (io2 / 4) ];
        c = rotateRight(c,9);
        d ^= c;

	io3 = (io3 + d) & indexMask;
	a ^= tableR[ (io3 / 4) ];
        d = rotateRight(d,9);
        a += d;

	io2 = (io2 + a) & indexMask;
	b ^= tableR[ (io2 / 4) ];
	a = rotateRight(a,9);

	io3 = (io3 + b) & indexMask;
	c += tableR[ (io3 / 4) ];
	b = rotateRight(b,9);

	io2 = (io2 + c) & indexMask;
	d ^= tableR[ ( io2 / 4) ];
	c = rotateRight(c,9);

	io3 = (io3 + d) & indexMask;
	a += tableR[ ( io3 / 4 ) ];        
        d = rotateRight(d, 9);  
	
        // 0,4,8,12
	storeIntLE(b + tableS[i++], keyBytes, offset);
	offset += 4;
        // 1,5,9,13;
	storeIntLE(c ^ tableS[i++], keyBytes, offset);
	offset += 4;
	// 2,6,10,14;
	storeIntLE(d + tableS[i++], keyBytes, offset);
	offset += 4;
        // 3,7,11,15;
	storeIntLE(a ^ tableS[i++], keyBytes, offset);
	offset += 4;

	if (io1 == 0) {
        // Here, we implement the round smearing operation.
	  a = a + a2;
          b = b + b2;
          c = c ^ a2;
          d = d ^ b2;
        } else {
	  a += c2;
	  b += d2;
          c ^= c2;
          d ^= d2;
	}
      }
    }
    return iter + 4;
  }

  // Returns the size, in bits, of the specified key.
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return key.getEncoded().length * 8;
  }

  // Wrap a key
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
  InvalidKeyException
  {
    byte[] output = null;
    try {
      
      byte[] input = key.getEncoded();
      if (input == null || input.length == 0)
	throw new InvalidKeyException(messages[0]);
    
      output = engineDoFinal(input, 0, input.length);
    } catch (BadPaddingException e) {
    }
    return output;
  }

  // Unwrap a previously wrapped key.
  protected Key engineUnwrap(byte[] wrappedKey, 
                             String wrappedKeyAlgorithm,    
                             int wrappedKeyType) throws
  InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encoded;
    try {
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }

    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:

      key = ConstructKeys.makePublicKey(encoded, wrappedKeyAlgorithm);
      break;

    case Cipher.PRIVATE_KEY:      

      key = ConstructKeys.makePrivateKey(encoded, wrappedKeyAlgorithm);
      break;

    case Cipher.SECRET_KEY:
      key = 	 ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
      break;
    }

    return key;
  }
}

/*
 * Wraps and unwraps secret keys under an AES key with the AES key-wrap scheme, and supports no
 * other cipher use: every update and doFinal call throws. engineInit picks the direction and loads
 * the key into an ECB cipher built on a shared AESKeyState, and every wrap or unwrap step goes
 * through that cipher one 16-byte block at a time. engineWrap picks one of three paths by key
 * length: a single-block encryption, the six-round block wrap in wrapBlocks, or wrapPadded, which
 * adds zero padding and a length-bearing IV. engineUnwrap reverses these and, when the recovered
 * IV is not the default one, hands the result to unwrapChecked to check and strip the padding.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Uses only the fixed default IV or the padded-form IV, so it takes no algorithm parameters and
 * reports no IV.
 */
public final class AESWrapCipher
extends CipherSpi
implements CipherMarker {

  private AESKeyState engineState;  // underlying AES state
  /**
   * ECB cipher wrapping engineState; wrap and unwrap call it directly on 16-byte buffers.
   */
  private CipherMode  cipher = null;  // underlying cipher (electronic codeblock mode)
  private int blockLength = 0; // block length
  /**
   * Set by engineInit; only engineGetOutputSize reads it.
   */
  private boolean unwrapping = false; // unwrapping mode

  private static final int    blockSize  = 16; // intrinsic block size
  /**
   * Integrity IV for keys whose length is a multiple of 8; a recovered IV that differs from it
   * sends unwrap to the padded check.
   */
  private static final byte[] defaultIV  = new byte[] {
      (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
      (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6
  };

  /**
   * First half of the IV for padded keys; the second half is the key length as a 4-byte big-endian
   * value.
   */
  private static final byte[] altIV = new byte[] {
      (byte) 0xa6, (byte) 0x59, (byte) 0x59, (byte) 0xa6
  };

  /**
   * Create the cipher object. The direction (wrap/unwrap)
   * is chosen in engineInit.
   */
  public AESWrapCipher () {
    // If the IBMJCE.isVerified check on this class fails, no instance is built.
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(messages[15]);
    }
    try {
      initState();
      blockLength=blockSize;
      // The ECB mode is bound to engineState here so that engineInit only has to install the key.
      ECBMode c= new ECBMode();
      c.setEmbeddedCipher(this.engineState);
      this.cipher = c;
    }
    catch (NoSuchAlgorithmException e) {}
  }

  /**
   * Initialize the key state variable.
   */
  private void initState () {
    this.engineState = new AESKeyState();
  }

  protected void engineSetMode (String mode)
      throws NoSuchAlgorithmException {
    if (!mode.equalsIgnoreCase(messages[13]))
      throw new NoSuchAlgorithmException(mode + messages[7]);
  }
  protected void engineSetPadding (String pad)
      throws NoSuchPaddingException {
    if (!pad.equalsIgnoreCase(messages[6]))
      throw new NoSuchPaddingException(pad + messages[7]);
  }
  protected int engineGetBlockSize () {
    return blockSize;
  }
  /**
   * Wrapping adds one 8-byte integrity block and unwrapping removes one, e.g. 24 gives 32 when
   * wrapping and 16 when unwrapping; a negative result such as 4 - 8 is clamped to 0.
   */
  protected int engineGetOutputSize (int inputLen) {
    int result = 0;
    if (this.unwrapping) {
      result = inputLen - 8;
    } else {
      result = inputLen + 8;
    }
    if(result<0) return 0; else return result;
  }
  protected byte[] engineGetIV () {
    return null;
  }
  /**
   * Any mode other than WRAP_MODE or UNWRAP_MODE is rejected before the key is touched; the
   * SecureRandom is not used.
   */
  protected void engineInit (int opmode, Key key, SecureRandom sr)
      throws InvalidKeyException {
    if(opmode==Cipher.WRAP_MODE) {
      this.unwrapping=false;
    } else if(opmode==Cipher.UNWRAP_MODE) {
      this.unwrapping=true;
    } else throw new UnsupportedOperationException(messages[5]);
    // Installs the key into the ECB cipher, then resets the shared key state.
    this.cipher.init(key);
    this.engineState.reset(); // reset key state
  }

  protected void engineInit (int opmode, Key key, AlgorithmParameterSpec params,
                             SecureRandom sr)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (params != null) {
      throw new InvalidAlgorithmParameterException(messages[0]);
    }
    engineInit(opmode, key, sr);
  }

  protected void engineInit (int opmode, Key key, AlgorithmParameters params,
                             SecureRandom sr)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (params != null) {
      throw new InvalidAlgorithmParameterException(messages[0]);
    }
    engineInit(opmode, key, sr);
  }
  /**
   * Only engineWrap and engineUnwrap are supported; all four update and doFinal forms throw
   * IllegalStateException.
   */
  protected byte[] engineUpdate (byte[] input, int inputOff, int inputLen) {
    throw new IllegalStateException(messages[4]);
  }
  protected int engineUpdate (byte[] input, int inputOff, int inputLen,
                              byte[] output, int outputOff) throws ShortBufferException {
    throw new IllegalStateException(messages[4]);
  }

  protected byte[] engineDoFinal (byte[] input, int inputOff, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    throw new IllegalStateException(messages[4]);
  }
  protected int engineDoFinal (byte[] input, int inputOff, int inputLen,
                               byte[] output, int outputOff)
      throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    throw new IllegalStateException(messages[4]);
  }

  protected AlgorithmParameters engineGetParameters () {
    return null;
  }
  /**
   * The length check is left to AESKeyState.isValidKeyLength; a 16-byte key reports 128.
   */
  protected int engineGetKeySize (Key key) throws InvalidKeyException {
    byte encoded[] = key.getEncoded();
    if (!AESKeyState.isValidKeyLength(encoded.length))
      throw new InvalidKeyException(messages[8]
          + encoded.length + messages[9]);
    return encoded.length * 8;
  }

  /**
   * Output is always at least 8 bytes longer than the key: an 8-byte key gives 16 bytes, a 13-byte
   * key is padded to 16 and gives 24, and a 32-byte key gives 40.
   */
  protected byte [] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] wrappedkey=null; //the wrapped key is 8 bytes longer than the unwrapped key
    byte[] keydata=key.getEncoded();
    if(keydata==null || keydata.length==0) throw new InvalidKeyException(messages[14]);
    wrappedkey=new byte[keydata.length+8];
    // Two 8-byte halves fill exactly one AES block, so the default IV and the key are encrypted in
    // place with a single ECB call and no rounds.
    if(keydata.length==8) { //use another wrapping algorithm for 8-byte keys
      System.arraycopy(AESWrapCipher.defaultIV,0,wrappedkey,0,AESWrapCipher.defaultIV.length); 
      System.arraycopy(keydata,0,wrappedkey,AESWrapCipher.defaultIV.length,8);
      this.cipher.encrypt(wrappedkey,0,wrappedkey.length,wrappedkey,0);
    } else if((keydata.length%8)!=0) { 
      wrappedkey=this.wrapPadded(key);
    } else {
      this.wrapBlocks(AESWrapCipher.defaultIV,keydata,wrappedkey);  //use default IV
    }
    return wrappedkey;
  }

  /**
   * Builds cryptIV as altIV followed by the big-endian key length, e.g. a 13-byte key gives a6 59
   * 59 a6 00 00 00 0d, then pads the key with zeros up to a multiple of 8 (13 to 16).
   */
  private byte [] wrapPadded(Key key) throws InvalidKeyException, IllegalBlockSizeException {
    byte[] wrappedkey=null; 
    byte[] keydata=key.getEncoded();
    if(keydata==null || keydata.length==0) throw new InvalidKeyException(messages[14]);
    int claimedkeylength=keydata.length;
    byte[] cryptIV=new byte[8];
    System.arraycopy(AESWrapCipher.altIV,0,cryptIV,0,AESWrapCipher.altIV.length);
    byte[] claimedlen=null; //contains the actual key length
    claimedlen=AESWrapCipher.intToBytes(claimedkeylength);
    System.arraycopy(claimedlen,0,cryptIV,AESWrapCipher.altIV.length,claimedlen.length);
    byte[] paddedkeydata=null;
    int keyblocks=keydata.length/8;
    if((keydata.length%8)!=0) keyblocks++;
    paddedkeydata=new byte[8*keyblocks]; 
    wrappedkey=new byte[8*(keyblocks+1)];
    Arrays.fill(paddedkeydata,(byte)0x00);
    System.arraycopy(keydata,0,paddedkeydata,0,keydata.length);
    // Key lengths 1 to 7 pad to one block, so IV and data are encrypted as a single 16-byte block
    // instead of running the rounds.
    if(keyblocks==1) { //handles wrapping if the amount of padded key data is only 8 bytes
      byte[] tempkeydata= new byte[16];
      System.arraycopy(cryptIV,0,tempkeydata,0,cryptIV.length);
      System.arraycopy(paddedkeydata,0,tempkeydata,cryptIV.length,8);
      this.cipher.encrypt(tempkeydata,0,tempkeydata.length,wrappedkey,0);
    } else {// use the block wrapping algorithm if the amount of padded key data > 8 bytes
      this.wrapBlocks(cryptIV,paddedkeydata,wrappedkey);
    }
    return wrappedkey;
  }

  /**
   * Requires keydata length to be a multiple of 8 and wrappedKey to hold at least 8 more bytes;
   * bytes 0 to 7 hold the running IV value and block i sits at offset 8*i.
   */
  private void wrapBlocks(byte[] cryptIV, byte[] keydata, byte[] wrappedKey) throws IllegalBlockSizeException, InvalidKeyException {
    //six rounds over all 8-byte blocks of the key data
    System.arraycopy(cryptIV,0,wrappedKey,0,cryptIV.length);
    System.arraycopy(keydata,0,wrappedKey,cryptIV.length,keydata.length);
    int n=keydata.length/8;
    byte[] buffer=new byte[16];
    // Runs 6*n encryptions; each takes the current IV half with block i and writes both halves
    // back, so later blocks see the updated IV half.
    for(int j=0;j<6;j++) {
      for(int i=1;i<=n;i++) {
        // Step counter t runs from 1 to 6n, e.g. n=2, round j=5, block i=2 gives t=12.
        int t=i+j*n;
        System.arraycopy(wrappedKey,0,buffer,0,cryptIV.length);
        System.arraycopy(wrappedKey,8*i,buffer,cryptIV.length,8);
        this.cipher.encrypt(buffer,0,buffer.length,buffer,0);
        int tShiftNum=1;
        // XORs t big-endian into the low bytes of the IV half, starting at byte 7; t=300 changes
        // byte 7 by 0x2c and byte 6 by 0x01.
        while(t!=0) {
          buffer[cryptIV.length-tShiftNum]^=(byte)t; //xor the counter into the IV part
          t=t>>>8;
          tShiftNum++;
        }
        System.arraycopy(buffer,0,wrappedKey,0,cryptIV.length);
        System.arraycopy(buffer,8,wrappedKey,8*i,8);
      }
    }
  }

  /**
   * A length that is zero or not a multiple of 8 is rejected before any decryption; the result is
   * always the wrapped length minus 8, or less once padding is stripped.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
      throws InvalidKeyException, NoSuchAlgorithmException {
    int wlen=wrappedKey.length;
    if(wlen==0) throw new InvalidKeyException(messages[10]);
    if(wlen%8!=0) throw new InvalidKeyException(messages[12]);
    byte[] unwrappedkey=new byte[wlen-8];
    byte[] buffer=new byte[2*8];
    // A 16-byte input came from a single-block wrap, so one ECB decryption yields the IV and up to
    // 8 key bytes.
    if(wlen==16) {
      try {
        this.cipher.decrypt(wrappedKey,0,wrappedKey.length,buffer,0);
      } catch(IllegalBlockSizeException ex) {
        throw new InvalidKeyException(messages[11]);
      }
      byte[] crypt_IV=new byte[AESWrapCipher.defaultIV.length];
      System.arraycopy(buffer,0,crypt_IV,0,AESWrapCipher.defaultIV.length);
      System.arraycopy(buffer,AESWrapCipher.defaultIV.length,unwrappedkey,0,unwrappedkey.length);
      // A single-block input may be an 8-byte key under the default IV or a padded 1 to 7 byte key
      // under the padded IV.
      if(!Arrays.equals(AESWrapCipher.defaultIV,crypt_IV)) { //if the IVs are not equal, the IV must be of alt type
        unwrappedkey=this.unwrapChecked(crypt_IV, unwrappedkey); //verify the alt IV and strip the padding
      }
    } else { //wlen>16
      // The first half of buffer carries the IV value through every step; only its second half is
      // reloaded from each data block.
      System.arraycopy(wrappedKey,0,buffer,0,AESWrapCipher.defaultIV.length);
      System.arraycopy(wrappedKey,AESWrapCipher.defaultIV.length,unwrappedkey,0,unwrappedkey.length);
      int n=unwrappedkey.length/8;
      // Walks t from 6n down to 1, the reverse of wrapBlocks: XOR t into the IV half, then
      // decrypt, so each step undoes one wrap step.
      for(int counter=5;counter>=0;counter--) { //performs the six unwrapping rounds in reverse
        for(int i=n;i>0;i--) {
          int t=i+counter*n;
          System.arraycopy(unwrappedkey,8*(i-1),buffer,AESWrapCipher.defaultIV.length,8);
          int tShiftNum=1;
          while(t!=0) {
            buffer[AESWrapCipher.defaultIV.length-tShiftNum]^=(byte)t; //xor the counter into the IV part
            t=t>>>8;
            tShiftNum++;
          }
          try {
            this.cipher.decrypt(buffer,0,buffer.length,buffer,0);
          } catch(IllegalBlockSizeException ex) {
            throw new InvalidKeyException(messages[11]);
          }
          System.arraycopy(buffer,AESWrapCipher.defaultIV.length,unwrappedkey,8*(i-1),8);
        }
      }
      // After the last step, buffer's first half holds the recovered IV that the wrap started
      // from.
      byte[] crypt_IV=new byte[AESWrapCipher.defaultIV.length];
      System.arraycopy(buffer,0,crypt_IV,0,AESWrapCipher.defaultIV.length);
      if(!Arrays.equals(AESWrapCipher.defaultIV,crypt_IV)) {// if the IVs are not equal, the IV must be of alt type
        unwrappedkey=this.unwrapChecked(crypt_IV, unwrappedkey);
      }
    }
    // The recovered bytes, already stripped of padding when needed, are turned into a Key of the
    // requested algorithm and type by ConstructKeys.makeKey.
    return ConstructKeys.makeKey(unwrappedkey,algorithm,type);
  }

  /**
   * Any mismatch throws InvalidKeyException and nothing is returned.
   */
  private byte[] unwrapChecked(byte[] crypt_IV, byte[] unwrappedkey) throws InvalidKeyException, NoSuchAlgorithmException {
    //verifies the alt IV, the claimed length and the zero padding, then strips the padding
    for(int i=0;i<AESWrapCipher.altIV.length;i++) {
      if(AESWrapCipher.altIV[i]!=crypt_IV[i]) throw new InvalidKeyException(messages[2]);
    }
    byte[] bytelenclaimed=new byte[4];
    System.arraycopy(crypt_IV,AESWrapCipher.altIV.length,bytelenclaimed,0,
                     bytelenclaimed.length);
    int claimedlen=AESWrapCipher.bytesToInt(bytelenclaimed);
    // Accepts only 0 to 7 padding bytes: for 16 unwrapped bytes, a claimed length of 9 to 16
    // passes, while 8 or 17 fails.
    if(claimedlen>unwrappedkey.length || claimedlen<=unwrappedkey.length-8)
      throw new InvalidKeyException(messages[1]);
    // Every byte past the claimed length must be zero, e.g. bytes 13 to 15 when 13 is claimed.
    for(int i=claimedlen;i<unwrappedkey.length;i++) {
      if(unwrappedkey[i]!=0x00) throw new InvalidKeyException(messages[3]);
    }
    byte[] newkey=new byte[claimedlen];
    System.arraycopy(unwrappedkey,0,newkey,0,claimedlen);
    unwrappedkey=newkey;
    return unwrappedkey;
  }

  /**
   * Big-endian encoding, most significant byte first: 13 gives {0,0,0,13}.
   */
  static byte[] intToBytes(int m) {
    byte[] bval = new byte[4];
    for (int i=0; i<4; i++)
      bval[i] = (byte)((m >>> (8*(3-i))) & 0xff);
    return bval;
  }

  static final int bytesToInt(byte[] bval) {
    // Inverse of intToBytes; the lower three bytes are masked so their sign bits do not spread
    // into the result.
    return bval[0]<<24 | (bval[1]&0xff)<<16 | (bval[2]&0xff)<<8 | (bval[3]&0xff);
  }

  private static final String [] messages;
  // decodes the message table
  static {
    messages = new String[16];
    messages[0] = "";
    messages[1] = "";
    messages[2] = "";
    messages[3] = "";
    messages[4] = "";
    messages[5] = "";
    messages[6] = "";
    messages[7] = "";
    messages[8] = "";
    messages[9] = "";
    messages[10] = "";
    messages[11] = "";
    messages[12] = "";
    messages[13] = "";
    messages[14] = "";
    messages[15] = "";
    int i;
    // Each character is XORed with one of five constants chosen by its index mod 5, and the result
    // is interned.
    for (i = 0; i < messages.length; i++) {
      char[] data = messages[i].toCharArray();
      for (int j = 0; j < data.length; j++) {
        switch (j % 5) {
          case 0: data[j] = (char) (data[j] ^ 0x6b); break;
          case 1: data[j] = (char) (data[j] ^ 0x7f); break;
          case 2: data[j] = (char) (data[j] ^ 0x71); break;
          case 3: data[j] = (char) (data[j] ^ 0x06); break;
          default: data[j] = (char) (data[j] ^ 0x2d);
        }
      }
      messages[i] = new String(data).intern();
    }
  }
}

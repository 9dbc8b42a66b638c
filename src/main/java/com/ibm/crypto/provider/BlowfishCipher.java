/*
 * Encrypts and decrypts with an 8-byte block core (a BlowfishCore) behind the javax.crypto
 * CipherSpi interface. The constructors and engineSetMode pick a mode object that wraps the core,
 * and the padding is chosen alongside it. engineInit then keys that mode, with or without an IV.
 * engineUpdate keeps partial units in a small buffer and feeds only whole units to the mode, while
 * engineDoFinal joins the buffer with the last input, pads or unpads it, and resets the state. The
 * fields bufferedCount, blockRemainder, unitSize and decrypting carry state from init through the
 * update calls to the final call, and wrap and unwrap reuse engineDoFinal.
 */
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

public final class BlowfishCipher extends CipherSpi implements CipherMarker {
  /**
   * Holds input bytes that update has not yet passed to the mode, always packed at the front; both
   * constructors allocate 16 bytes.
   */
  private byte buffer[] = null; 
  /**
   * Bytes per processing unit: 8 for block modes, or the CFB/OFB feedback width in bytes from
   * parseFeedbackBits; update only passes multiples of this to the mode.
   */
  private int unitSize = 0; 
  /**
   * Number of valid bytes at the start of buffer.
   */
  private int bufferedCount; 
  private int reservedBytes; // bytes held back from update until doFinal
  /**
   * When unitSize is not 8, the bytes still needed to reach the next 8-byte boundary of the whole
   * stream, with 8 meaning aligned; for example, starting at 8 and consuming 3 gives 5, and then
   * consuming 10 gives 8 - (10 - 5) % 8 = 3.
   */
  private int blockRemainder; 
  /**
   * A null value means no padding is applied or removed.
   */
  private Padding padding; 
  /**
   * Mode object that does the actual ciphering; for every non-ECB mode it is cast to
   * FeedbackCipher for IV access and reset.
   */
  private CipherMode cipherMode; 
  /**
   * Holds one of the MODE_ constants and decides which branches init, update and final take.
   */
  private int modeId; 
  /**
   * Set by engineInit; CTR forces it to false, so CTR runs the encrypt path in both directions.
   */
  private boolean decrypting = false; 
  private static final int MODE_ECB = 0;
  private static final int MODE_CBC = 1;
  private static final int MODE_CFB = 2;
  private static final int MODE_OFB = 3;
  private static final int MODE_PCBC = 4;
  private static final int MODE_CTR = 5;
  private static final int MODE_CTS = 6;
  /**
   * The single block core passed to whichever mode object is created.
   */
  private CipherMode cipherCore; 

  private static final String strings[];


  // Decodes the string table with a repeating XOR key.
  static {
    // Thirty-eight slots: the default case (next is -1) fills slot 0, cases 0 to 35 fill slots 1
    // to 36, and case 36 fills slot 37 and leaves the labeled loop.
    String table[] = new String[38];
    int index = 0;
    String encoded = "";
    int next = -1;
decode:
    do
    {
      char chars[] = encoded.toCharArray();
      int length = chars.length;
      for (int pos = 0; length > pos; pos++)
      {
        // The key cycles over five values by position; for example, position 7 gives 7 % 5 = 2 and
        // therefore 45, while positions where pos % 5 is 4 keep 109.
        int key = 109;
        switch (pos % 5)
        {
        case 0:
          key = 43;
          break;

        case 1:
          key = 58;
          break;

        case 2:
          key = 45;
          break;

        case 3:
          key = 83;
          break;
        }
        chars[pos] = (char)(chars[pos] ^ key);
      }
      // Interning makes equal entries share one String instance.
      String decoded = new String(chars).intern();
      switch (next)
      {
      default:
          table[index] = decoded;
          index = 1;
          encoded = "";
          next = 0;
          break;

      case 0: 
        table[index] = decoded;
        index = 2;
        encoded = "";
        next = 1;
        break;

      case 1: 
        table[index] = decoded;
        index = 3;
        encoded = "";
        next = 2;
        break;

      case 2: 
        table[index] = decoded;
        index = 4;
        encoded = "";
        next = 3;
        break;

      case 3: 
        table[index] = decoded;
        index = 5;
        encoded = "";
        next = 4;
        break;

      case 4: 
        table[index] = decoded;
        index = 6;
        encoded = "";
        next = 5;
        break;

      case 5: 
        table[index] = decoded;
        index = 7;
        encoded = "";
        next = 6;
        break;

      case 6: 
        table[index] = decoded;
        index = 8;
        encoded = "";
        next = 7;
        break;

      case 7: 
        table[index] = decoded;
        index = 9;
        encoded = "";
        next = 8;
        break;

      case 8: 
        table[index] = decoded;
        index = 10;
        encoded = "";
        next = 9;
        break;

      case 9: 
        table[index] = decoded;
        index = 11;
        encoded = "";
        next = 10;
        break;

      case 10: 
        table[index] = decoded;
        index = 12;
        encoded = "";
        next = 11;
        break;

      case 11: 
        table[index] = decoded;
        index = 13;
        encoded = "";
        next = 12;
        break;

      case 12: 
        table[index] = decoded;
        index = 14;
        encoded = "";
        next = 13;
        break;

      case 13: 
        table[index] = decoded;
        index = 15;
        encoded = "";
        next = 14;
        break;

      case 14: 
        table[index] = decoded;
        index = 16;
        encoded = "";
        next = 15;
        break;

      case 15: 
        table[index] = decoded;
        index = 17;
        encoded = "";
        next = 16;
        break;

      case 16: 
        table[index] = decoded;
        index = 18;
        encoded = "";
        next = 17;
        break;

      case 17: 
        table[index] = decoded;
        index = 19;
        encoded = "";
        next = 18;
        break;

      case 18: 
        table[index] = decoded;
        index = 20;
        encoded = "";
        next = 19;
        break;

      case 19: 
        table[index] = decoded;
        index = 21;
        encoded = "";
        next = 20;
        break;

      case 20: 
        table[index] = decoded;
        index = 22;
        encoded = "";
        next = 21;
        break;

      case 21: 
        table[index] = decoded;
        index = 23;
        encoded = "";
        next = 22;
        break;

      case 22: 
        table[index] = decoded;
        index = 24;
        encoded = "";
        next = 23;
        break;

      case 23: 
        table[index] = decoded;
        index = 25;
        encoded = "";
        next = 24;
        break;

      case 24: 
        table[index] = decoded;
        index = 26;
        encoded = "";
        next = 25;
        break;

      case 25: 
        table[index] = decoded;
        index = 27;
        encoded = "";
        next = 26;
        break;

      case 26: 
        table[index] = decoded;
        index = 28;
        encoded = "";
        next = 27;
        break;

      case 27: 
        table[index] = decoded;
        index = 29;
        encoded = "";
        next = 28;
        break;

      case 28: 
        table[index] = decoded;
        index = 30;
        encoded = "";
        next = 29;
        break;

      case 29: 
        table[index] = decoded;
        index = 31;
        encoded = "";
        next = 30;
        break;

      case 30: 
        table[index] = decoded;
        index = 32;
        encoded = "";
        next = 31;
        break;

      case 31: 
        table[index] = decoded;
        index = 33;
        encoded = "";
        next = 32;
        break;

      case 32: 
        table[index] = decoded;
        index = 34;
        encoded = "";
        next = 33;
        break;

      case 33: 
        table[index] = decoded;
        index = 35;
        encoded = "";
        next = 34;
        break;

      case 34: 
        table[index] = decoded;
        index = 36;
        encoded = "";
        next = 35;
        break;

      case 35: 
        table[index] = decoded;
        index = 37;
        encoded = "";
        next = 36;
        break;

      case 36: 
        table[index] = decoded;
        break decode;
      }
    } while (true);
    strings = table;
  }

  /**
   * Builds a cipher that defaults to ECB mode with DefaultPadding and an 8-byte unit.
   */
  public BlowfishCipher()
  {
    bufferedCount = 0;
    reservedBytes = 0;
    blockRemainder = 8;
    padding = null;
    cipherMode = null;
    modeId = MODE_ECB;
    decrypting = false;
    // Construction fails with SecurityException when the verification check on this class fails.
    if(!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[2]);
    try
    {
      createCore();
      unitSize = 8;
      buffer = new byte[16];
      modeId = MODE_ECB;
      ECBMode ecb = new ECBMode();
      ecb.setEmbeddedCipher(cipherCore);
      cipherMode = ecb;
      padding = new DefaultPadding();
    }
    catch(NoSuchAlgorithmException ex) { }
  }

  /**
   * Builds a cipher from mode and padding names; a mode name equal to strings[0], ignoring case,
   * selects ECB directly, and other names go through engineSetMode and engineSetPadding, which can
   * throw.
   */
  public BlowfishCipher(String modeName, String paddingName)
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    bufferedCount = 0;
    reservedBytes = 0;
    blockRemainder = 8;
    padding = null;
    cipherMode = null;
    modeId = MODE_ECB;
    decrypting = false;
    if(!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[2]);
    createCore();
    unitSize = 8;
    buffer = new byte[16];
    if(modeName.equalsIgnoreCase(strings[0]))
    {
      modeId = MODE_ECB;
      ECBMode ecb = new ECBMode();
      ecb.setEmbeddedCipher(cipherCore);
      cipherMode = ecb;
    } else
    {
      engineSetMode(modeName);
    }
    if(paddingName.equalsIgnoreCase(strings[1]))
      padding = new DefaultPadding();
    else
      engineSetPadding(paddingName);
  }

  /**
   * Each call replaces cipherCore; mode objects created earlier keep the core they were given.
   */
  private void createCore()
  {
    cipherCore = new BlowfishCore();
  }
  /**
   * Switches to the named mode, sharing cipherCore with the new mode object; a name equal to
   * strings[0] returns early and leaves the current mode in place.
   */
  protected void engineSetMode(String modeName)
    throws NoSuchAlgorithmException
  {
    if(modeName == null)
      throw new NoSuchAlgorithmException(strings[16]);
    // Locale.ENGLISH keeps case folding independent of the default locale.
    String upper = modeName.toUpperCase(Locale.ENGLISH);
    if(upper.equals(strings[0]))
      return;
    if(upper.equals(strings[20]))
    {
      modeId = MODE_CBC;
      CBCMode cbc = new CBCMode();
      cbc.setEmbeddedCipher(cipherCore);
      cipherMode = cbc;
    } else
    if(upper.equals(strings[6]))
    {
      modeId = MODE_CTS;
      cipherMode = new CTSMode(cipherCore);
      // Update keeps at least 9 bytes buffered in this mode, so doFinal always receives more than
      // one block; padding is cleared here.
      reservedBytes = 9;
      padding = null;
    } else
    if(upper.startsWith(strings[17]))
    {
      modeId = MODE_CFB;
      // The CFB and OFB checks match by prefix, and any text after the prefix is parsed as the
      // feedback width in bits.
      unitSize = parseFeedbackBits(modeName, strings[17].length(), 8);
      CFBMode cfb = new CFBMode(unitSize);
      cfb.setEmbeddedCipher(cipherCore);
      cipherMode = cfb;
    } else
    if(upper.startsWith(strings[15]))
    {
      modeId = MODE_OFB;
      unitSize = parseFeedbackBits(modeName, strings[15].length(), 8);
      OFBMode ofb = new OFBMode(unitSize);
      ofb.setEmbeddedCipher(cipherCore);
      cipherMode = ofb;
    } else
    if(upper.equals(strings[19]))
    {
      modeId = MODE_PCBC;
      PCBCMode pcbc = new PCBCMode();
      pcbc.setEmbeddedCipher(cipherCore);
      cipherMode = pcbc;
    } else
    if(upper.equals(strings[7]))
    {
      modeId = MODE_CTR;
      CTRMode ctr = new CTRMode();
      ctr.setEmbeddedCipher(cipherCore);
      cipherMode = ctr;
    } else
    {
      throw new NoSuchAlgorithmException(strings[14] + modeName + strings[18]);
    }
  }

  /**
   * Parses the decimal bit count after offset and returns it in bytes; with nothing after the
   * prefix it returns max. For example, a suffix of 16 gives 2 bytes, 12 fails because 12 % 8 is
   * not 0, and 72 fails because 9 exceeds max.
   */
  private static int parseFeedbackBits(String name, int offset, int max)
    throws NoSuchAlgorithmException
  {
    int size = max;
    if(name.length() > offset)
    {
      int bits;
      try
      {
        bits = Integer.valueOf(name.substring(offset));
      }
      catch(NumberFormatException ex)
      {
        throw new NoSuchAlgorithmException(strings[21] + name + strings[10]);
      }
      size = bits >> 3; // bytes instead of bits
      if(bits % 8 != 0 || size > max)
        throw new NoSuchAlgorithmException(strings[22] + name);
    }
    return size;
  }

  /**
   * Sets padding from a name compared case-insensitively: strings[8] clears padding and
   * strings[11] installs Iso10126Padding over 8-byte blocks.
   */
  protected void engineSetPadding(String paddingName)
    throws NoSuchPaddingException
  {
    if(paddingName == null)
      throw new NoSuchPaddingException(strings[13]);
    if(paddingName.equalsIgnoreCase(strings[8]))
    {
      padding = null;
      return;
    }
    if(paddingName.equalsIgnoreCase(strings[11]))
    {
      padding = new Iso10126Padding(8);
      return;
    }
    // The strings[1] branch assigns nothing, so the current padding stays, unless the mode is CTR
    // or CTS, where padding is cleared and the name is rejected.
    if(paddingName.equalsIgnoreCase(strings[1]))
    {
      if(cipherMode != null && (modeId == MODE_CTR || modeId == MODE_CTS))
      {
        padding = null;
        String modeLabel = modeId != MODE_CTR ? strings[6] : strings[7];
        throw new NoSuchPaddingException(modeLabel + strings[9]);
      }
    } else
    {
      throw new NoSuchPaddingException(strings[12] + paddingName + strings[10]);
    }
  }

  protected int engineGetBlockSize()
  {
    return 8;
  }

  /**
   * Upper bound on output size; with no padding, or when decrypting (unpadding only shrinks the
   * result), it is buffered plus new bytes.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    int total = bufferedCount + inputLen;
    if(padding == null)
      return total;
    if(decrypting)
      return total;
    // For narrow feedback units the total is rounded up to the next 8-byte boundary tracked by
    // blockRemainder; for example, with blockRemainder 8, a total of 3 gives 8 and a total of 11
    // gives 11 + (8 - 3 % 8) = 16.
    if(unitSize != 8)
    {
      if(total < blockRemainder)
      {
        return blockRemainder;
      } else
      {
        int pad = 8 - (total - blockRemainder) % 8;
        return total + pad;
      }
    } else
    {
      int padLen = padding.padLength(total);
      return total + padLen;
    }
  }

  /**
   * ECB has no IV; any other mode reports the IV held by its feedback mode object.
   */
  protected byte[] engineGetIV()
  {
    if(modeId == MODE_ECB)
      return null;
    else
      return ((FeedbackCipher)cipherMode).getIV();
  }

  /**
   * Wraps the current IV in AlgorithmParameters for the algorithm and provider named by
   * strings[24] and strings[27]; lookup or init failures become RuntimeException.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    byte iv[] = null;
    if(modeId == MODE_ECB)
      return null;
    iv = engineGetIV();
    if(iv == null)
      return null;
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    AlgorithmParameters algorithmParameters = null;
    try
    {
      algorithmParameters = AlgorithmParameters.getInstance(strings[24], strings[27]);
    }
    catch(NoSuchAlgorithmException ex)
    {
      throw new RuntimeException(strings[25]);
    }
    catch(NoSuchProviderException ex)
    {
      throw new RuntimeException(strings[25]);
    }
    try
    {
      algorithmParameters.init(ivSpec);
      return algorithmParameters;
    }
    catch(InvalidParameterSpecException ex)
    {
      throw new RuntimeException(strings[26]);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Without parameters, decryption can only run in ECB, because a non-ECB decrypt needs the IV
    // used for encryption.
    if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
    {
      if(modeId != MODE_ECB)
        throw new InvalidKeyException(strings[3]);
      decrypting = true;
    } else
    {
      decrypting = false;
    }
    if(key == null)
      throw new InvalidKeyException(strings[5]);
    // Clearing the buffer count and the boundary tracker discards leftovers from an earlier
    // operation.
    bufferedCount = 0;
    blockRemainder = 8;
    if(modeId == MODE_ECB)
    {
      cipherMode.init(key);
      return;
    }
    if(modeId == MODE_CTR)
      decrypting = false;
    // Non-ECB modes get a fresh 8-byte IV, drawn from the given source or from a new SecureRandom
    // when none is given.
    byte iv[] = new byte[8];
    if(random == null)
      random = new SecureRandom();
    random.nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    try
    {
      cipherMode.initWithIv(key, ivSpec);
    }
    catch(InvalidAlgorithmParameterException ex) { }
  }

  /**
   * Keys the mode from an optional IvParameterSpec; decrypting in a non-ECB mode requires one.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
    {
      if(modeId != MODE_ECB && params == null)
        throw new InvalidAlgorithmParameterException(strings[3]);
      decrypting = true;
    } else
    {
      decrypting = false;
    }
    if(key == null)
      throw new InvalidKeyException(strings[5]);
    bufferedCount = 0;
    blockRemainder = 8;
    if(modeId == MODE_ECB)
    {
      cipherMode.init(key);
      return;
    }
    if(modeId == MODE_CTR)
      decrypting = false;
    if(params != null)
    {
      if(!(params instanceof IvParameterSpec))
        throw new InvalidAlgorithmParameterException(strings[4]);
      cipherMode.initWithIv(key, (IvParameterSpec)params);
    }
    else if(random == null)
    {
      cipherMode.init(key);
    } else
    {
      byte iv[] = new byte[8];
      random.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      cipherMode.initWithIv(key, ivSpec);
    }
  }

  /**
   * Pulls an IvParameterSpec out of the AlgorithmParameters, or passes null when params is null,
   * and delegates to the spec-based init.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    IvParameterSpec ivSpec = null;
    if(params != null)
      try
      {
        ivSpec = params.getParameterSpec(IvParameterSpec.class);
      }
      catch(InvalidParameterSpecException ex)
      {
        throw new InvalidAlgorithmParameterException(strings[4]);
      }
    engineInit(opmode, key, ivSpec, random);
  }

  /**
   * Allocates the engineGetOutputSize upper bound, runs the buffered update, and trims the array
   * to the bytes actually produced.
   */
  protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
  {
    byte result[] = null;
    byte trimmed[] = null;
    try
    {
      byte out[] = new byte[engineGetOutputSize(inputLen)];
      int produced = engineUpdate(input, inputOffset, inputLen, out, 0);
      if(produced == out.length)
      {
        result = out;
      } else
      {
        trimmed = new byte[produced];
        System.arraycopy(out, 0, trimmed, 0, produced);
        result = trimmed;
      }
    }
    catch(ShortBufferException ex) { }
    return result;
  }

  protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
    throws ShortBufferException
  {
    // When input and output share an array and their ranges overlap, input is copied first, so
    // writing output cannot overwrite bytes not yet read.
    if(input == output && (inputOffset == outputOffset || inputOffset < outputOffset && outputOffset < inputOffset + inputLen || inputOffset > outputOffset && inputOffset < outputOffset + engineGetOutputSize(inputLen)))
    {
      byte copy[] = new byte[input.length];
      System.arraycopy(input, 0, copy, 0, input.length);
      input = copy;
    }
    // Bytes that may be processed now: reservedBytes are kept back, and padded decryption holds
    // back one more block so that doFinal always has the last block to unpad.
    int available = (bufferedCount + inputLen) - reservedBytes;
    if(padding != null && decrypting)
      available -= 8;
    int processLen;
    // The length is rounded down to whole units; for example, unit 8, 3 buffered and 20 new bytes
    // while encrypting give 23, so 16 bytes are processed, 13 of them from input, and 7 input
    // bytes remain buffered.
    if(available > 0)
      processLen = available - available % unitSize;
    else
      processLen = 0;
    if(output == null || output.length - outputOffset < processLen)
      throw new ShortBufferException(strings[37] + processLen + strings[36]);
    if(processLen != 0)
    {
      byte block[] = new byte[processLen];
      int fromInput = processLen - bufferedCount;
      int fromBuffer = 0;
      int consumed = 0;
      fromBuffer = bufferedCount;
      consumed = processLen;
      // When the buffer alone covers processLen, no input is taken; for example, padded decryption
      // with 16 buffered bytes and no input processes 8 buffer bytes and shifts the other 8 to the
      // front.
      if(fromInput < 0)
      {
        fromInput = 0;
        fromBuffer = processLen;
        consumed = processLen;
      }
      if(bufferedCount != 0)
        System.arraycopy(buffer, 0, block, 0, fromBuffer);
      if(fromInput > 0)
        System.arraycopy(input, inputOffset, block, fromBuffer, fromInput);
      try
      {
        if(decrypting)
          cipherMode.decrypt(block, 0, processLen, output, outputOffset);
        else
          cipherMode.encrypt(block, 0, processLen, output, outputOffset);
      }
      catch(IllegalBlockSizeException ex) { }
      // Tracks alignment to 8-byte boundaries for narrow units, using the same rule as
      // engineDoFinal.
      if(unitSize != 8)
        if(consumed < blockRemainder)
          blockRemainder -= consumed;
        else
          blockRemainder = 8 - (consumed - blockRemainder) % 8;
      inputLen -= fromInput;
      inputOffset += fromInput;
      int outputEnd = outputOffset + consumed;
      bufferedCount -= fromBuffer;
      if(bufferedCount > 0)
        System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedCount);
    }
    // Any unprocessed input is appended after the bytes still buffered.
    if(inputLen > 0)
      System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLen);
    bufferedCount += inputLen;
    return processLen >= 0 ? processLen : 0;
  }

  /**
   * Runs the buffered final step into an upper-bound array and trims it; zero produced bytes give
   * an empty array.
   */
  protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte result[] = null;
    byte trimmed[] = null;
    try
    {
      byte out[] = new byte[engineGetOutputSize(inputLen)];
      int produced = engineDoFinal(input, inputOffset, inputLen, out, 0);
      if(produced < out.length)
      {
        trimmed = new byte[produced];
        if(produced != 0)
          System.arraycopy(out, 0, trimmed, 0, produced);
        result = trimmed;
      } else
      {
        result = out;
      }
    }
    catch(ShortBufferException ex) { }
    return result;
  }

  protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    if(input == output && (inputOffset == outputOffset || inputOffset < outputOffset && outputOffset < inputOffset + inputLen || inputOffset > outputOffset && inputOffset < outputOffset + engineGetOutputSize(inputLen)))
    {
      byte copy[] = new byte[input.length];
      System.arraycopy(input, 0, copy, 0, input.length);
      input = copy;
    }
    // The total covers buffered plus final input; for narrow units, blockRemainder advances past
    // it and padLen fills up to the next 8-byte boundary.
    int total = inputLen + bufferedCount;
    int padLen = 0;
    if(unitSize != 8)
    {
      if(total < blockRemainder)
        blockRemainder -= total;
      else
        blockRemainder = 8 - (total - blockRemainder) % 8;
      padLen = blockRemainder;
    } else
    if(padding != null)
      padLen = padding.padLength(total);
    // Padded decryption must end on an 8-byte boundary of the stream.
    if(blockRemainder > 0 && blockRemainder != 8 && padding != null && decrypting)
      throw new IllegalBlockSizeException(strings[34]);
    int outLen = total;
    if(!decrypting && padding != null)
      outLen += padLen;
    // For padded decryption the size check waits until unpadding gives the real length.
    if(output == null || output.length - outputOffset < outLen && !(decrypting && padding != null))
      throw new ShortBufferException(strings[31] + (output.length - outputOffset) + strings[33] + outLen + strings[32]);
    byte decrypted[] = null;
    int produced;
    // Encryption with padding joins buffer and input into one array, pads from index total, and
    // ciphers all outLen bytes.
    if(padding != null && !decrypting)
    {
      byte padded[] = new byte[outLen];
      if(bufferedCount != 0)
        System.arraycopy(buffer, 0, padded, 0, bufferedCount);
      if(inputLen != 0)
        System.arraycopy(input, inputOffset, padded, bufferedCount, inputLen);
      padding.padWithLen(padded, total, padLen);
      produced = cipherBlocks(padded, 0, output, outputOffset, outLen);
    } else
    {
      byte target[] = output;
      int targetOffset = outputOffset;
      // Padded decryption writes to a temporary array, so padding bytes never reach the caller's
      // output.
      if(padding != null)
      {
        decrypted = new byte[total];
        target = decrypted;
        targetOffset = 0;
      }
      if(bufferedCount == 0)
      {
        produced = cipherBlocks(input, inputOffset, target, targetOffset, inputLen);
      } else
      {
        byte joined[] = new byte[total];
        System.arraycopy(buffer, 0, joined, 0, bufferedCount);
        if(inputLen != 0)
          System.arraycopy(input, inputOffset, joined, bufferedCount, inputLen);
        produced = cipherBlocks(joined, 0, target, targetOffset, total);
      }
      if(decrypting && padding != null)
      {
        // unpad returns a negative value for malformed padding; otherwise it returns the plaintext
        // length that is copied out.
        if((produced = padding.unpad(decrypted, 0, produced)) < 0)
          throw new BadPaddingException(strings[35]);
        if(output.length - outputOffset < produced)
          throw new ShortBufferException(strings[31] + (output.length - outputOffset) + strings[33] + produced + strings[32]);
        for(int n = 0; n < produced; n++)
          output[outputOffset + n] = decrypted[n];

      }
    }
    // Reset so the cipher can be reused: the buffer is emptied, alignment returns to 8, and a
    // feedback mode is reset.
    bufferedCount = 0;
    blockRemainder = 8;
    if(modeId != MODE_ECB)
      ((FeedbackCipher)cipherMode).reset();
    return produced;
  }
  /**
   * Runs the final mode call over len bytes and returns len; null or empty input returns 0 without
   * touching the mode.
   */
  private int cipherBlocks(byte in[], int inOffset, byte out[], int outOffset, int len)
    throws IllegalBlockSizeException
  {
    if(in == null || len == 0)
      return 0;
    // ECB, CBC and PCBC need whole units; CFB, OFB, CTR and CTS skip this check. The error message
    // depends on whether padding is set.
    if(modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR && modeId != MODE_CTS && len % unitSize != 0)
    {
      if(padding != null)
        throw new IllegalBlockSizeException(strings[29] + unitSize + strings[28]);
      else
        throw new IllegalBlockSizeException(strings[30] + unitSize + strings[28]);
    }
    if(decrypting)
      cipherMode.decryptFinal(in, inOffset, len, out, outOffset);
    else
      cipherMode.encryptFinal(in, inOffset, len, out, outOffset);
    return len;
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Key size in bits from the encoded length; for example, 16 bytes gives 128.
    return key.getEncoded().length * 8;
  }

  /**
   * Encrypts the key's encoded bytes in one doFinal; keys with no encoding, or an empty one, are
   * rejected.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte result[] = null;
    byte encoded[] = key.getEncoded();
    if(encoded == null || encoded.length == 0)
      throw new InvalidKeyException(strings[23]);
    try
    {
      result = engineDoFinal(encoded, 0, encoded.length);
    }
    catch(BadPaddingException ex) { }
    return result;
  }

  /**
   * Decrypts the wrapped bytes, turning padding and block-size errors into InvalidKeyException,
   * then rebuilds a key of the requested type; any other keyType returns null.
   */
  protected Key engineUnwrap(byte wrappedKey[], String algorithm, int keyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte encoded[] = null;
    Key key;
    try
    {
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch(BadPaddingException ex)
    {
      throw new InvalidKeyException();
    }
    catch(IllegalBlockSizeException ex)
    {
      throw new InvalidKeyException();
    }
    key = null;
    switch(keyType)
    {
    case Cipher.PUBLIC_KEY:
      key = ConstructKeys.makePublicKey(encoded, algorithm);
      break;

    case Cipher.PRIVATE_KEY:
      key = ConstructKeys.makePrivateKey(encoded, algorithm);
      break;

    case Cipher.SECRET_KEY:
      key = ConstructKeys.makeSecretKey(encoded, algorithm);
      break;
    }
    return key;
  }

}

/*
 * Implements an AES cipher service that picks a block mode and a padding by name, buffers partial
 * input between calls, and hands the block work to a CipherMode object that wraps one shared
 * AESKeyState core. Either constructor, or engineSetMode and engineSetPadding, sets modeId, mode
 * and padding. One of the three engineInit overloads then sets the direction, key and IV and marks
 * the core initialized. engineUpdate emits whole feedbackSize chunks and keeps the remainder in
 * buffer. engineDoFinal pads or unpads, runs the last bytes through processBlocks and resets the
 * buffering and the mode. Wrap and unwrap go through engineDoFinal, and every message or name text
 * is read by index from the strings table built in the static initializer.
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

/**
 * Holds per-instance streaming state (buffer, counters, direction), so one instance serves one
 * operation at a time, and each engineInit or engineDoFinal resets the counters.
 */
public final class AESCipherInHardware extends CipherSpi implements CipherMarker {
    /**
     * Null means no padding; otherwise a DefaultPadding or Iso10126Padding object over 16-byte
     * blocks, used by engineGetOutputSize, engineUpdate and engineDoFinal.
     */
    private Padding padding = null;
    /**
     * Current mode object; every mode except ECB is cast to FeedbackCipher in engineGetIV and
     * engineDoFinal.
     */
    private CipherMode mode = null;
    /**
     * One of the MODE_ constants below; it picks the branches in init, padding selection and
     * processBlocks.
     */
    private int modeId;

    /**
     * MODE_CTR and MODE_CTR2 both build a CTRMode, but only MODE_CTR forces the encrypt path in
     * engineInit and refuses the padding name strings[8].
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_CTR2 = 4;
    private static final int MODE_CTR = 5;
    private static final int MODE_CTS = 6;

    /**
     * Bytes received but not yet processed, valid from index 0 to bufferedLength; allocated before
     * the mode name is parsed, so its length stays 32 even when CFB or OFB later lowers
     * feedbackSize.
     */
    private byte[] buffer = null;
    /**
     * Chunk size in bytes that engineUpdate rounds down to; 16 unless a CFB or OFB name gives a
     * bit count.
     */
    private int feedbackSize = 0;
    private int bufferedLength = 0;
    /**
     * Bytes engineUpdate always leaves buffered for engineDoFinal; 17 for CTS, otherwise 0.
     */
    private int holdBack = 0;
    /**
     * Used only when feedbackSize is not 16: bytes still needed to reach the next 16-byte boundary
     * of the data processed so far, where 16 means aligned. With feedbackSize 8, processing 8
     * bytes sets it to 8, and 8 more bring it back to 16 - 0 % 16 = 16.
     */
    private int pendingPadLength = 16;
    /**
     * Set by engineInit from the op mode; MODE_CTR always clears it so both directions run the
     * encrypt path.
     */
    private boolean decrypting = false;

    /**
     * Key schedule shared with the mode object; markInitialized is called only after the mode
     * accepted the key.
     */
    private AESKeyState core = null;

    /**
     * Default setup is ECB with a 16-byte DefaultPadding; the class verification check runs first
     * and throws SecurityException if it fails.
     */
    public AESCipherInHardware() {
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[6]);
        }

        try {
            this.createCore();

            // A 16-byte chunk size and a 32-byte buffer must exist before any mode object is
            // built.
            this.feedbackSize = 16;
            this.buffer = new byte[2 * this.feedbackSize];

            this.modeId = MODE_NONE;
            ECBMode newmode = new ECBMode();
            newmode.setEmbeddedCipher(this.core);
            this.mode = newmode;

            this.padding = new DefaultPadding(16);
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Builds from separate mode and padding names. The ECB name strings[7] skips engineSetMode,
     * and every other name is parsed there and may throw NoSuchAlgorithmException.
     */
    public AESCipherInHardware(String mode, String padding)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[6]);
        }

        this.createCore();

        this.feedbackSize = 16;
        this.buffer = new byte[2 * this.feedbackSize];

        if (mode.equalsIgnoreCase(strings[7])) {
            this.modeId = MODE_NONE;
            ECBMode newmode = new ECBMode();
            newmode.setEmbeddedCipher(this.core);
            this.mode = newmode;
        } else {
            engineSetMode(mode);
        }

        // The default padding name gets DefaultPadding directly, except for MODE_CTR and MODE_CTS,
        // which go through engineSetPadding and so throw NoSuchPaddingException for that name.
        if (padding.equalsIgnoreCase(strings[8]) && this.modeId != MODE_CTR && this.modeId != MODE_CTS) {
            this.padding = new DefaultPadding(16);
        } else {
            engineSetPadding(padding);
        }
    }

    private void createCore() {
        this.core = new AESKeyState();
    }

    /**
     * Selects the mode by comparing the upper-cased name with entries of strings. A name equal to
     * strings[7] returns without change, leaving whatever mode is current.
     */
    @Override
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        if (mode == null)
            throw new NoSuchAlgorithmException(strings[13]);
        // Locale.ENGLISH keeps case folding independent of the default locale, where Turkish rules
        // would change how an i is upper-cased.
        String upperMode = mode.toUpperCase(Locale.ENGLISH);
        if (upperMode.equals(strings[7])) {
            return;
        } else if (upperMode.equals(strings[17])) {
            this.modeId = MODE_CBC;
            CBCMode newmode = new CBCMode();
            newmode.setEmbeddedCipher(this.core);
            this.mode = newmode;
        } else if (upperMode.equals(strings[15])) {
            // CTS drops padding and sets holdBack to 17, so engineUpdate leaves at least
            // min(total, 17) bytes for the final call, which therefore always gets more than one
            // block once 17 bytes have arrived.
            this.modeId = MODE_CTS;
            this.mode = new CTSMode(this.core);
            this.holdBack = 17;
            this.padding = null;
        } else if (upperMode.startsWith(strings[14])) {
            this.modeId = MODE_CFB;
            this.feedbackSize = parseFeedbackBits(mode,
                    strings[14].length(), 16);
            CFBMode newmode = new CFBMode(this.feedbackSize);
            newmode.setEmbeddedCipher(this.core);
            this.mode = newmode;
        } else if (upperMode.startsWith(strings[11])) {
            this.modeId = MODE_OFB;
            this.feedbackSize = parseFeedbackBits(mode,
                    strings[11].length(), 16);
            OFBMode newmode = new OFBMode(this.feedbackSize);
            newmode.setEmbeddedCipher(this.core);
            this.mode = newmode;
        } else if (upperMode.equals(strings[12])) {
            this.modeId = MODE_CTR2;
            CTRMode newmode = new CTRMode();
            newmode.setEmbeddedCipher(this.core);
            this.mode = newmode;
        } else if (upperMode.equals(strings[9])) {
            this.modeId = MODE_CTR;
            CTRMode newmode = new CTRMode();
            newmode.setEmbeddedCipher(this.core);
            this.mode = newmode;
        } else {
            // Unknown names leave modeId and mode unchanged.
            throw new NoSuchAlgorithmException(strings[16]
                    + mode + strings[10]);
        }
    }

    // parses the bit count after the mode name and returns it in bytes
    private static int parseFeedbackBits(String mode,
            int offset, int defaultValue)
            throws NoSuchAlgorithmException {
        int bytes = defaultValue;
        if (mode.length() <= offset)
            return bytes;
        try {
            int bits = Integer.valueOf(mode.substring(offset)).intValue();
            bytes = bits >> 3;

            if ((bits % 8 != 0) || (bytes > defaultValue) || (bytes <= 0)) {
                throw new NoSuchAlgorithmException(strings[3]
                        + mode);
            }
        } catch (NumberFormatException e) {
            throw new NoSuchAlgorithmException(strings[1]
                    + mode + strings[2]);
        }
        return bytes;
    }

    /**
     * strings[36] clears padding and strings[37] installs Iso10126Padding. strings[8] leaves the
     * current padding object in place, except under MODE_CTR or MODE_CTS, where padding is cleared
     * before the exception; any other name throws.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding == null)
            throw new NoSuchPaddingException(strings[33]);
        if (padding.equalsIgnoreCase(strings[36])) {
            this.padding = null;
        } else if (padding.equalsIgnoreCase(strings[37])) {
            this.padding = new Iso10126Padding(16);
        } else if (padding.equalsIgnoreCase(strings[8])) {
            if ((this.mode != null)
                    && (this.modeId == MODE_CTR || this.modeId == MODE_CTS)) {
                this.padding = null;
                throw new NoSuchPaddingException((this.modeId == MODE_CTR ? strings[9]
                        : strings[15])
                        + strings[35]);
            }
        } else {
            throw new NoSuchPaddingException(strings[34]
                    + padding + strings[2]);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return 16;
    }

    /**
     * Gives the bytes the next call could write for the buffered bytes plus inputLength. Without
     * padding, or when decrypting, that is just the total, which bounds the unpadded result from
     * above.
     */
    @Override
    protected int engineGetOutputSize(int inputLength) {
        int totalBuffered = this.bufferedLength + inputLength;
        if (this.padding == null)
            return totalBuffered;
        if (this.decrypting) {
            return totalBuffered;
        }
        // For short feedback sizes the total is rounded up to the next 16-byte boundary, counted
        // from pendingPadLength. With pendingPadLength 16, a total of 20 gives 20 + 16 - 4 = 32, a
        // total of 10 gives 16, and a total of 32 gives a whole extra block: 48.
        if (this.feedbackSize != 16) {
            if (totalBuffered < this.pendingPadLength)
                return this.pendingPadLength;
            return totalBuffered + 16 - (totalBuffered - this.pendingPadLength) % 16;
        }
        // Full-block modes add whatever the padding object reports for this total.
        return totalBuffered + this.padding.padLength(totalBuffered);
    }

    /**
     * ECB has no IV and returns null; other modes report the IV held by the FeedbackCipher.
     */
    @Override
    protected byte[] engineGetIV() {
        if (this.modeId == MODE_NONE) {
            return null;
        }
        return ((FeedbackCipher) this.mode).getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if (this.modeId == MODE_NONE) {
            return null;
        }
        byte[] iv = engineGetIV();
        if (iv == null)
            return null;
        IvParameterSpec spec = new IvParameterSpec(iv);
        try {
            params = AlgorithmParameters.getInstance(strings[20], strings[21]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[19]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[19]);
        }

        try {
            params.init(spec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[18]);
        }

        return params;
    }

    /**
     * Without parameters, decryption or unwrapping is allowed only in ECB, because other modes
     * would need the IV the encrypting side used.
     */
    @Override
    protected void engineInit(int opMode, Key key, SecureRandom sRand)
            throws InvalidKeyException {
        if ((opMode == Cipher.DECRYPT_MODE) || (opMode == Cipher.UNWRAP_MODE)) {
            if (this.modeId != MODE_NONE) {
                throw new InvalidKeyException(strings[23]);
            }
            this.decrypting = true;
        } else {
            this.decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(strings[22]);
        }

        // Each init discards buffered bytes and the boundary count from an earlier operation.
        this.bufferedLength = 0;
        this.pendingPadLength = 16;

        if (this.modeId == MODE_NONE) {
            this.mode.init(key);
            this.core.markInitialized();
        } else {
            // The MODE_CTR override comes after the direction check, so a decrypt request still
            // needs an IV there but then runs through encrypt.
            if (this.modeId == MODE_CTR)
                this.decrypting = false;
            // Non-ECB modes get a fresh random 16-byte IV, from a new SecureRandom when none is
            // passed, which the caller can read back through engineGetIV.
            byte[] iv = new byte[16];
            if (sRand == null)
                sRand = new SecureRandom();
            sRand.nextBytes(iv);

            IvParameterSpec spec = new IvParameterSpec(iv);

            try {
                this.mode.initWithIv(key, spec);
                this.core.markInitialized();
            } catch (InvalidAlgorithmParameterException e) {
            }
        }
    }

    /**
     * Same flow as the overload above, but decryption in a non-ECB mode is allowed whenever a spec
     * is supplied.
     */
    @Override
    protected void engineInit(int opMode, Key key,
            AlgorithmParameterSpec parSpec,
            SecureRandom sRand)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if ((opMode == Cipher.DECRYPT_MODE) || (opMode == Cipher.UNWRAP_MODE)) {
            if ((this.modeId != MODE_NONE) && (parSpec == null)) {
                throw new InvalidAlgorithmParameterException(strings[23]);
            }
            this.decrypting = true;
        } else {
            this.decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(strings[22]);
        }

        this.bufferedLength = 0;
        this.pendingPadLength = 16;

        // In ECB any parSpec is ignored and never type-checked.
        if (this.modeId == MODE_NONE) {
            this.mode.init(key);
            this.core.markInitialized();
        } else {
            if (this.modeId == MODE_CTR)
                this.decrypting = false;
            // A supplied spec must be an IvParameterSpec. Without one, a null random lets the
            // mode's init(key) handle the IV, while a given random draws 16 IV bytes from it.
            if (parSpec != null) {
                if (!(parSpec instanceof IvParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(
                            strings[0]);
                }

                this.mode.initWithIv(key,
                        (IvParameterSpec) parSpec);
                this.core.markInitialized();
            } else {
                if (sRand == null) {
                    this.mode.init(key);
                    this.core.markInitialized();
                } else {
                    byte[] initVector = new byte[16];
                    sRand.nextBytes(initVector);
                    IvParameterSpec iv = new IvParameterSpec(
                            initVector);
                    this.mode.initWithIv(key, iv);
                    this.core.markInitialized();
                }
            }
        }
    }

    /**
     * Pulls an IvParameterSpec out of params and delegates. Null params become a null spec, so the
     * decrypt-without-IV rule of the spec overload applies.
     */
    @Override
    protected void engineInit(int opMode, Key key,
            AlgorithmParameters params,
            SecureRandom sRand) throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec iv = null;
        if (params != null) {
            try {
                iv = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        }
        engineInit(opMode, key, iv, sRand);
    }

    /**
     * Sizes a scratch array with engineGetOutputSize, runs the five-argument form and returns a
     * copy cut to the bytes written. If that form throws ShortBufferException, null is returned.
     */
    @Override
    protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        byte[] localObject = null;
        try {
            byte[] arrayOfByte = new byte[engineGetOutputSize(paramInt2)];
            int i = engineUpdate(paramArrayOfByte, paramInt1, paramInt2,
                    arrayOfByte, 0);
            if (i == arrayOfByte.length) {
                localObject = arrayOfByte;
            } else {
                localObject = new byte[i];
                System.arraycopy(arrayOfByte, 0, localObject, 0, i);
            }
        } catch (ShortBufferException localShortBufferException) {
        }
        return localObject;
    }

    /**
     * Processes as many whole feedbackSize chunks as the buffered bytes plus the new input allow,
     * writes them to the output and buffers the rest. Afterwards fewer than feedbackSize +
     * holdBack bytes stay buffered, or 16 more when unpadding.
     */
    @Override
    protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2,
            byte[] paramArrayOfByte2, int paramInt3) throws ShortBufferException {
        // work on a copy of the input when it overlaps the output
        if ((paramArrayOfByte1 == paramArrayOfByte2) && ((paramInt1 == paramInt3) || ((paramInt1 < paramInt3) && ((paramInt3 < paramInt1 + paramInt2)) || ((paramInt1 > paramInt3) && ((paramInt1 < paramInt3 + engineGetOutputSize(paramInt2)))))))
            {
                // The whole input array is copied, not only the slice, so paramInt1 stays a valid
                // offset into the copy.
                byte[] localObject = new byte[paramArrayOfByte1.length];
                System.arraycopy(paramArrayOfByte1, 0, localObject, 0, paramArrayOfByte1.length);
                paramArrayOfByte1 = localObject;
            }
        // i counts bytes that may be processed now. When decrypting with padding one more block is
        // kept back, so engineDoFinal still holds the last block to unpad.
        int i = this.bufferedLength + paramInt2 - this.holdBack;

        if ((this.padding != null) && (this.decrypting))
            i -= 16;
        // j is i rounded down to a multiple of feedbackSize. With 5 bytes buffered, 30 new and
        // feedbackSize 16, encrypting gives i = 35 and j = 32, leaving 3 buffered; decrypting with
        // padding gives i = 19 and j = 16, leaving 19.
        int j = i > 0 ? i - i % this.feedbackSize : 0;

        // Only j bytes must fit; a null output throws even when j is 0.
        if ((paramArrayOfByte2 == null)
                || (paramArrayOfByte2.length - paramInt3 < j)) {
            throw new ShortBufferException(strings[27]
                    + j + strings[26]);
        }

        if (j != 0) {
            // The j bytes are built from k buffered bytes and then i1 new bytes. If the buffer
            // alone holds more than j, only j of its bytes are used: in CTS with 17 buffered and
            // 16 new, i = 16 and j = 16, so k = 16 and i1 = 0.
            byte[] arrayOfByte = new byte[j];
            int i1 = j - this.bufferedLength;
            int k = this.bufferedLength;
            if (i1 < 0) {
                i1 = 0;
                k = j;
            }

            if (this.bufferedLength != 0) {
                System.arraycopy(this.buffer, 0, arrayOfByte, 0, k);
            } if (i1 > 0) {
                System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte, k, i1);
            }

            try {
                if (this.decrypting) {
                    this.mode.decrypt(arrayOfByte, 0, j, paramArrayOfByte2, paramInt3);
                } else {
                    this.mode.encrypt(arrayOfByte, 0, j, paramArrayOfByte2, paramInt3);
                }
            } catch (IllegalBlockSizeException localIllegalBlockSizeException) {
            }

            // Advances the boundary count by the j bytes just processed. With feedbackSize 8 and
            // pendingPadLength 16, j = 8 leaves 8, and a later j = 24 gives 16 - (24 - 8) % 16 =
            // 16.
            if (this.feedbackSize != 16) {
                if (j < this.pendingPadLength) {
                    this.pendingPadLength -= j;
                } else {
                    this.pendingPadLength = (16 - (j - this.pendingPadLength) % 16);
                }
            }
            // The input window and output offset move past what was used, and the unused buffered
            // bytes shift to the front of buffer.
            paramInt2 -= i1;
            paramInt1 += i1;
            paramInt3 += j;
            this.bufferedLength -= k;
            if (this.bufferedLength > 0) {
                System.arraycopy(this.buffer, k, this.buffer, 0, this.bufferedLength);
            }
        }

        if (paramInt2 > 0) {
            // Whatever input was not processed is appended after the bytes still buffered.
            System.arraycopy(paramArrayOfByte1, paramInt1, this.buffer, this.bufferedLength, paramInt2);
        }

        this.bufferedLength += paramInt2;

        return j < 0 ? 0 : j;
    }

    /**
     * Same sizing and trimming as the byte[] engineUpdate, with no copy when nothing was written.
     * ShortBufferException again leads to null.
     */
    @Override
    protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] localObject = null;
        try {
            byte[] arrayOfByte = new byte[engineGetOutputSize(paramInt2)];
            int i = engineDoFinal(paramArrayOfByte, paramInt1, paramInt2,
                    arrayOfByte, 0);
            if (i < arrayOfByte.length) {
                localObject = new byte[i];
                if (i != 0)
                    System.arraycopy(arrayOfByte, 0, localObject, 0, i);
            } else {
                localObject = arrayOfByte;
            }
        } catch (ShortBufferException localShortBufferException) {
        }
        return localObject;
    }

    /**
     * Finishes the operation over the buffered bytes plus this input. It pads before processing
     * when encrypting, unpads afterwards when decrypting, writes the result and returns its
     * length.
     */
    @Override
    protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2,
            byte[] paramArrayOfByte2, int paramInt3) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        // work on a copy of the input when it overlaps the output
        if ((paramArrayOfByte1 == paramArrayOfByte2) && ((paramInt1 == paramInt3) || ((paramInt1 < paramInt3) && ((paramInt3 < paramInt1 + paramInt2)) || ((paramInt1 > paramInt3) && ((paramInt1 < paramInt3 + engineGetOutputSize(paramInt2)))))))
            {
                byte[] localObject = new byte[paramArrayOfByte1.length];
                System.arraycopy(paramArrayOfByte1, 0, localObject, 0, paramArrayOfByte1.length);
                paramArrayOfByte1 = localObject;
            }
        // i is the total to finish and k the output size, which grows by the pad length j when
        // encrypting with padding.
        int i = this.bufferedLength + paramInt2;
        int k = i;
        int j = 0;

        // Short feedback sizes take their pad length from the boundary count: with
        // pendingPadLength 16 and i = 5 the count becomes 11, so 11 pad bytes are added.
        if (this.feedbackSize != 16) {
            if (i < this.pendingPadLength) {
                this.pendingPadLength -= i;
            } else {
                this.pendingPadLength = (16 - (i - this.pendingPadLength) % 16);
            }

            j = this.pendingPadLength;
        } else if (this.padding != null) {
            j = this.padding.padLength(i);
        }

        // pendingPadLength only moves away from 16 when feedbackSize is not 16, so this check
        // stops padded CFB or OFB decryption whose total does not end on a 16-byte boundary.
        if ((this.pendingPadLength > 0)
                && (this.pendingPadLength != 16) && (this.padding != null) && (this.decrypting))
            throw new IllegalBlockSizeException(
                    strings[28]);
        if ((!this.decrypting) && (this.padding != null)) {
            k += j;
        }
        // Decryption with padding skips the size check here because the unpadded length is known
        // only after unpad; that check comes again below.
        if ((paramArrayOfByte2 == null)
                || ((paramArrayOfByte2.length - paramInt3 < k)
                && ((!this.decrypting) || (this.padding == null)))) {
            throw new ShortBufferException(strings[29]
                    + (paramArrayOfByte2.length - paramInt3)
                    + strings[32]
                    + k
                    + strings[30]);
        }

        byte[] localObject = null;

        // Encrypting with padding: buffered and new bytes go into a k-byte array, padWithLen fills
        // the j bytes from offset i, and the whole array is processed.
        if ((this.padding != null) && (!this.decrypting)) {
            byte[] arrayOfByte = new byte[k];
            if (this.bufferedLength != 0)
                System.arraycopy(this.buffer, 0, arrayOfByte, 0,
                        this.bufferedLength);
            if (paramInt2 != 0)
                System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte,
                        this.bufferedLength, paramInt2);
            this.padding.padWithLen(arrayOfByte, i, j);
            paramInt2 = processBlocks(arrayOfByte, 0, paramArrayOfByte2, paramInt3, k);
        } else {
            // Otherwise output goes straight to the caller's array, or to a temporary i-byte array
            // when padding must be removed first. With nothing buffered the input is processed in
            // place, with no copy.
            localObject = paramArrayOfByte2;
            int m = paramInt3;
            if (this.padding != null) {
                localObject = new byte[i];
                m = 0;
            }

            if (this.bufferedLength == 0) {
                paramInt2 = processBlocks(paramArrayOfByte1, paramInt1,
                        localObject, m,
                        paramInt2);
            } else {
                byte[] arrayOfByte = new byte[i];
                System.arraycopy(this.buffer, 0, arrayOfByte, 0,
                        this.bufferedLength);
                if (paramInt2 != 0)
                    System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte,
                            this.bufferedLength, paramInt2);
                paramInt2 = processBlocks(arrayOfByte, 0, localObject,
                        m, i);
            }

        }

        if ((this.decrypting) && (this.padding != null)) {
            // unpad returns the length without padding, or a negative value for invalid padding,
            // which becomes BadPaddingException.
            int n = this.padding.unpad(localObject, 0, paramInt2);

            if (n < 0) {
                throw new BadPaddingException(strings[31]);
            }
            paramInt2 = n;
            // The unpadded result is copied only after checking that it fits past paramInt3.
            if (paramArrayOfByte2.length - paramInt3 < paramInt2)
                throw new ShortBufferException(strings[29]
                        + (paramArrayOfByte2.length - paramInt3)
                        + strings[32] + paramInt2
                        + strings[30]);

            for (int i1 = 0; i1 < paramInt2; i1++) {
                paramArrayOfByte2[(paramInt3 + i1)] = localObject[i1];
            }
        }

        // Clears the streaming state and resets the mode object for the next operation under the
        // same key.
        this.bufferedLength = 0;
        this.pendingPadLength = 16;

        if (this.modeId != MODE_NONE) {
            ((FeedbackCipher) this.mode).reset();
        }

        return paramInt2;
    }

    /**
     * Runs one final encrypt or decrypt over paramInt3 bytes. Null input or zero length returns 0
     * without calling the mode.
     */
    private int processBlocks(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2,
            int paramInt2, int paramInt3)
            throws IllegalBlockSizeException {
        if ((paramArrayOfByte1 == null) || (paramInt3 == 0)) {
            return 0;
        }
        // ECB and CBC need a multiple of feedbackSize, here 16, while CFB, OFB, both CTR variants
        // and CTS take any length. The message chosen depends on whether padding is set.
        if ((this.modeId != MODE_CFB)
                && (this.modeId != MODE_OFB)
                && (this.modeId != MODE_CTR)
                && (this.modeId != MODE_CTS)
                && (this.modeId != MODE_CTR2)
                && (paramInt3 % this.feedbackSize != 0)) {
            if (this.padding != null) {
                throw new IllegalBlockSizeException(strings[25] + this.feedbackSize + strings[4]);
            }

            throw new IllegalBlockSizeException(strings[24]
                    + this.feedbackSize + strings[4]);
        }

        if (this.decrypting)
            this.mode.decryptFinal(paramArrayOfByte1, paramInt1, paramInt3,
                    paramArrayOfByte2, paramInt2);
        else
            this.mode.encryptFinal(paramArrayOfByte1, paramInt1, paramInt3,
                    paramArrayOfByte2, paramInt2);
        return paramInt3;
    }

    /**
     * Wraps a key by encrypting its encoding in one engineDoFinal call; a null or empty encoding
     * is rejected with InvalidKeyException.
     */
    @Override
    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;
        try {
            byte[] encoded = key.getEncoded();
            if ((encoded == null) || (encoded.length == 0)) {
                throw new InvalidKeyException(strings[38]);
            }
            wrappedKey = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
        }
        return wrappedKey;
    }

    /**
     * Decrypts keyBytes in one call, reports padding or length failures as InvalidKeyException and
     * rebuilds the key through ConstructKeys by type. An unrecognised type returns null.
     */
    @Override
    protected Key engineUnwrap(byte[] keyBytes, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        try {
            keyBytes = engineDoFinal(keyBytes, 0,
                    keyBytes.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.makePublicKey(keyBytes,
                        wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.makePrivateKey(keyBytes,
                        wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.makeSecretKey(keyBytes,
                        wrappedKeyAlgorithm);
        }

        return key;
    }

    /**
     * Returns the key size in bits from the encoded length once AESKeyState accepts that length:
     * 32 bytes give 256.
     */
    @Override
    protected int engineGetKeySize(Key key)
            throws InvalidKeyException {
        byte[] keyEncoding = key.getEncoded();
        if (!AESKeyState.isValidKeyLength(keyEncoding.length)) {
            throw new InvalidKeyException(strings[5]
                    + keyEncoding.length + strings[4]);
        }
        return keyEncoding.length * 8;
    }

    /**
     * Message and name texts read by index throughout the class; the static initializer fills all
     * 39 entries.
     */
    private final static String[] strings;
    // decodes the obfuscated message strings
    static {
        // plainText and cipherText point to one array, so writes through cipherText fill
        // plainText.
        String[] plainText = new String[39];
        String[] cipherText = plainText;
        int i = 0;
        String cipherChars = "";
        // j starts at -1 so the first pass takes the default branch and stores index 0. Each later
        // state stores the next index, and state 37 stores index 38, publishes the array and
        // leaves the loop after 39 passes.
        int j = -1;
        decode:
        while (true) {
            String plaintext = cipherChars;
            char[] plainChars = plaintext.toCharArray();
            int k = plainChars.length;
            // Each character is XORed with one of five fixed values, chosen by its position modulo
            // 5.
            for (int l = 0; k > l; l++) {
                char c = plainChars[l];
                switch (l % 5) {
                    default:
                        c = (char) (c ^ 0x31);
                        break;
                    case 2:
                        c = (char) (c ^ 0x35);
                        break;
                    case 3:
                        c = (char) (c ^ 0x38);
                        break;
                    case 0:
                        c = (char) (c ^ 0x63);
                        break;
                    case 1:
                        c = (char) (c ^ 0x36);
                }
                plainChars[l] = c;
            }
            // Each result is interned before it is stored.
            plaintext = new String(plainChars).intern();
            switch (j) {
                case 0:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 2;
                    cipherChars = "";
                    j = 1;
                    break;
                case 1:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 3;
                    cipherChars = "";
                    j = 2;
                    break;
                case 2:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 4;
                    cipherChars = "";
                    j = 3;
                    break;
                case 3:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 5;
                    cipherChars = "";
                    j = 4;
                    break;
                case 4:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 6;
                    cipherChars = "";
                    j = 5;
                    break;
                case 5:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 7;
                    cipherChars = "";
                    j = 6;
                    break;
                case 6:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 8;
                    cipherChars = "";
                    j = 7;
                    break;
                case 7:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 9;
                    cipherChars = "";
                    j = 8;
                    break;
                case 8:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 10;
                    cipherChars = "";
                    j = 9;
                    break;
                case 9:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 11;
                    cipherChars = "";
                    j = 10;
                    break;
                case 10:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 12;
                    cipherChars = "";
                    j = 11;
                    break;
                case 11:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 13;
                    cipherChars = "";
                    j = 12;
                    break;
                case 12:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 14;
                    cipherChars = "";
                    j = 13;
                    break;
                case 13:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 15;
                    cipherChars = "";
                    j = 14;
                    break;
                case 14:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 16;
                    cipherChars = "";
                    j = 15;
                    break;
                case 15:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 17;
                    cipherChars = "";
                    j = 16;
                    break;
                case 16:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 18;
                    cipherChars = "";
                    j = 17;
                    break;
                case 17:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 19;
                    cipherChars = "";
                    j = 18;
                    break;
                case 18:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 20;
                    cipherChars = "";
                    j = 19;
                    break;
                case 19:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 21;
                    cipherChars = "";
                    j = 20;
                    break;
                case 20:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 22;
                    cipherChars = "";
                    j = 21;
                    break;
                case 21:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 23;
                    cipherChars = "";
                    j = 22;
                    break;
                case 22:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 24;
                    cipherChars = "";
                    j = 23;
                    break;
                case 23:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 25;
                    cipherChars = "";
                    j = 24;
                    break;
                case 24:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 26;
                    cipherChars = "";
                    j = 25;
                    break;
                case 25:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 27;
                    cipherChars = "";
                    j = 26;
                    break;
                case 26:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 28;
                    cipherChars = "";
                    j = 27;
                    break;
                case 27:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 29;
                    cipherChars = "";
                    j = 28;
                    break;
                case 28:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 30;
                    cipherChars = "";
                    j = 29;
                    break;
                case 29:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 31;
                    cipherChars = "";
                    j = 30;
                    break;
                case 30:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 32;
                    cipherChars = "";
                    j = 31;
                    break;
                case 31:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 33;
                    cipherChars = "";
                    j = 32;
                    break;
                case 32:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 34;
                    cipherChars = "";
                    j = 33;
                    break;
                case 33:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 35;
                    cipherChars = "";
                    j = 34;
                    break;
                case 34:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 36;
                    cipherChars = "";
                    j = 35;
                    break;
                case 35:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 37;
                    cipherChars = "";
                    j = 36;
                    break;
                case 36:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 38;
                    cipherChars = "";
                    j = 37;
                    break;
                case 37:
                    cipherText[i] = plaintext;
                    strings = plainText;
                    break decode;
                default:
                    cipherText[i] = plaintext;
                    cipherText = plainText;
                    i = 1;
                    cipherChars = "";
                    j = 0;
            }
        }
    }

}

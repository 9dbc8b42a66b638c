/*
 * Provides a JCE CipherSpi over an 8-byte-block core that takes 24-byte keys, with ECB, CBC, PCBC,
 * CFB, OFB, CTR and CTS modes chosen by name and an optional Padding object. engineSetMode wraps
 * the single shared DESCore in a mode object and sets modeId, blockSize and holdback.
 * engineSetPadding then checks modeId, so the mode must be chosen before the padding. One of the
 * engineInit overloads sets the direction, key and IV. After that, engineUpdate sends whole units
 * through the mode and keeps the remainder in inputBuffer, and engineDoFinal joins that remainder
 * with the last input, pads or unpads it, and clears the buffering state so the next operation
 * starts fresh.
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

public final class DESedeCipher extends CipherSpi implements CipherMarker{
    /**
     * Input bytes not yet sent to the mode, kept at the front of the array. Sixteen bytes is
     * enough because an update leaves at most holdback plus blockSize - 1 bytes behind, which is 9
     * + 7 = 16 for CTS and 8 + 7 = 15 when decrypting with padding.
     */
    private byte[] inputBuffer = null;
    /**
     * Unit the mode handles at once. It is 8 for whole-block modes, or 1 to 8 bytes for CFB and
     * OFB when a feedback size is given.
     */
    private int blockSize = 0;
    /**
     * Number of valid bytes at the start of inputBuffer.
     */
    private int bufferedBytes = 0; 
    /**
     * Bytes each update must leave buffered for doFinal. Only CTS sets this, to 9.
     */
    private int holdback = 0;
    /**
     * Used only when blockSize is below 8: the number of bytes still needed to reach the next
     * multiple of 8 processed bytes, and 8 when the count sits on a boundary.
     */
    private int feedbackRemaining = 8;
    /**
     * Null means no padding is applied or removed.
     */
    private Padding padding = null;
    private CipherMode mode = null;
    protected int modeId;
    private boolean decrypting = false;
    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_CFB = 2;
    protected static final int MODE_OFB = 3;
    protected static final int MODE_PCBC = 4;
    protected static final int MODE_CTR = 5;
    private static final int MODE_CTS = 6;
    protected DESCore core;
    /**
     * Filled once by the static initializer. The indices select mode names, padding names and
     * exception messages.
     */
    private static final String[] strings;
    public DESedeCipher() {
        // Construction fails with a SecurityException unless IBMJCE.isVerified accepts this class.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[1]);
        } else {
            try {
                createCore();
                blockSize=8;
                // The core is built first because every mode object is handed this same core.
                inputBuffer = new byte[16];
                modeId = MODE_ECB;
                final ECBMode ecbMode = new ECBMode();
                ecbMode.setEmbeddedCipher(core);
                mode = ecbMode;
                // A new default instance runs unpadded-length ECB input through DefaultPadding.
                padding = new DefaultPadding();
            } catch(NoSuchAlgorithmException nsae) {}
        }
    }
    public DESedeCipher(final String mode, final String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[1]);
        } else {
        	createCore();
            blockSize=8;
            inputBuffer = new byte[16];
            // The name in strings[8], compared without regard to case, selects ECB directly. Every
            // other name goes through engineSetMode, which throws NoSuchAlgorithmException for
            // names it does not know.
            if(mode.equalsIgnoreCase(strings[8])) {
                modeId = MODE_ECB;
                final ECBMode ecbMode = new ECBMode();
                ecbMode.setEmbeddedCipher(core);
                this.mode = ecbMode;
            } else {
                engineSetMode(mode);
            }
            // The padding name in strings[7] becomes DefaultPadding here, except in CTR and CTS.
            // Those go to engineSetPadding, which turns that name down for them with
            // NoSuchPaddingException.
            if(padding.equalsIgnoreCase(strings[7]) && modeId != MODE_CTR && modeId != MODE_CTS) {
                this.padding = new DefaultPadding();
            } else {
                engineSetPadding(padding);
            }
        }
    }
    protected void createCore() {
    	core = new DESCore();
    } 
    /**
     * Matches the name in upper case, using Locale.ENGLISH so that the default locale's case rules
     * cannot change the match. A null name and any unknown name both throw
     * NoSuchAlgorithmException.
     */
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        if(mode == null) {
            throw new NoSuchAlgorithmException(strings[24]);
        }
        final String modeUpper = mode.toUpperCase(Locale.ENGLISH);
        if(modeUpper.equals(strings[8])) {
        } else if(modeUpper.equals(strings[22])) {
            modeId = MODE_CBC;
            final CBCMode cbcMode = new CBCMode();
            cbcMode.setEmbeddedCipher(core);
            this.mode = cbcMode;
        } else if(modeUpper.equals(strings[18])) {
        	// CTS gets its own CTSMode, built with the core. The holdback of 9 makes every update
        	// leave at least nine bytes for doFinal to hand to CTSMode's final call. CTS always
        	// runs without padding.
        	modeId = MODE_CTS;
        	this.mode = new CTSMode(core);
        	holdback = 9;
        	padding = null;
        } else if(modeUpper.startsWith(strings[16])) {
            modeId = MODE_CFB;
            blockSize = parseFeedbackBits(mode,strings[16].length(),8);
            final CFBMode cfbMode = new CFBMode(blockSize);
            cfbMode.setEmbeddedCipher(core);
            this.mode = cfbMode;
            } else{
            if(modeUpper.startsWith(strings[20])) {
                modeId = MODE_OFB;
                blockSize = parseFeedbackBits(mode,strings[20].length(),8); 
                final OFBMode ofbMode = new OFBMode(blockSize);
                ofbMode.setEmbeddedCipher(core);
                this.mode = ofbMode;
            } else if(modeUpper.equals(strings[17])) {
                modeId = MODE_PCBC;
                final PCBCMode pcbcMode = new PCBCMode();
                pcbcMode.setEmbeddedCipher(core);
                this.mode = pcbcMode;
            } else {
            	if(modeUpper.equals(strings[19])){
            		modeId = MODE_CTR;
            		final CTRMode ctrMode = new CTRMode();
            		ctrMode.setEmbeddedCipher(core);
            		this.mode = ctrMode;
            	}
                else{
                	throw new NoSuchAlgorithmException(strings[21] + mode + strings[23]);
                }
            }
        }
    }    
    /**
     * Turns the text after the prefix into a feedback size in bytes. With no suffix the result is
     * defaultSize. A suffix of "16" gives 16 >> 3 = 2. "12" fails because it is not a multiple of
     * 8, "72" fails because 9 exceeds 8, and "0" or "-8" fail because the result is not positive.
     */
    private static int parseFeedbackBits(final String mode, final int length, final int defaultSize)throws NoSuchAlgorithmException {
        int ret=defaultSize;
        if(mode.length()>length){  
            final String s1=mode.substring(length);  
            int bits;
            try{   
                bits = Integer.valueOf(s1);
                ret=(bits>>3);  
            } catch (NumberFormatException badNumber) {
                throw new NoSuchAlgorithmException(strings[37] + mode + strings[30]);
            }
            if ((bits%8) !=0||ret>defaultSize||ret<=0) {
                throw new NoSuchAlgorithmException(strings[36] + mode);
            }
        }   
        return ret;
    }    
    /**
     * The name in strings[32] removes padding, and the name in strings[31] selects Iso10126Padding
     * over 8 bytes. The name in strings[7] keeps the current Padding object in most modes. In CTR
     * and CTS it clears the padding and throws, and any other name also throws.
     */
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        if(padding == null) {
            throw new NoSuchPaddingException(strings[34]);
        }
        if(padding.equalsIgnoreCase(strings[32])) {
            this.padding = null;
        } else if(padding.equalsIgnoreCase(strings[31])) {
            this.padding = new Iso10126Padding(8);
        } else{
            if(padding.equalsIgnoreCase(strings[7])) {
                if(mode != null && (modeId == MODE_CTR || modeId == MODE_CTS)) {
                    this.padding = null;
                    throw new NoSuchPaddingException((modeId == MODE_CTR ? strings[19] : strings[18]) + strings[35]);
                }
            } else {
                throw new NoSuchPaddingException(strings[33] + padding + strings[30]);
            }
        }
    }
    /**
     * Always reports 8, even when CFB or OFB run with a smaller feedback unit.
     */
    protected int engineGetBlockSize() { 
    	return 8;
    }
    /**
     * Estimates the output for the buffered bytes plus inputLen. With no padding, or when
     * decrypting, the plain total is an upper bound, since unpadding can only shrink it.
     */
    protected int engineGetOutputSize(final int inputLen) {
        int lengthBuffered = bufferedBytes + inputLen;
        if (padding == null) {
            return lengthBuffered;
        }
        if (decrypting) {
            return lengthBuffered;
        }
        
		// For CFB or OFB with a small unit, the total is rounded up to the next multiple of 8,
		// matching what doFinal pads. With feedbackRemaining 8, a total of 5 gives 8, a total of
		// 10 gives 10 + 8 - 2 = 16, and a total of 8 gives 16.
		if (blockSize != 8) {
            if (lengthBuffered < feedbackRemaining){
                return feedbackRemaining;
            }
            return lengthBuffered + 8 - (lengthBuffered - feedbackRemaining)%8 ;
        } else {
            return lengthBuffered + padding.padLength(lengthBuffered);
        }
    }
    /**
     * ECB carries no IV. Every other mode reads its IV from the mode object cast to
     * FeedbackCipher.
     */
    protected byte[] engineGetIV() {
        if (modeId == MODE_ECB) {
            return null;
        }
        return ((FeedbackCipher)mode).getIV();
    }
    
    /**
     * This overload has no way to receive an IV, so decryption in any mode other than ECB is
     * refused. Both directions clear the buffered bytes and the feedback position.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        byte[] iv = null;
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId != MODE_ECB)
                throw new InvalidKeyException(strings[3]);
            decrypting = true;
        } else{
            decrypting = false;
        }
        if(key == null) {
            throw new InvalidKeyException(strings[2]);
        }
        bufferedBytes = 0;
        feedbackRemaining = 8;
        if(modeId == MODE_ECB) {
            mode.init(key);
            core.setEncrypting(!decrypting);
            return;
        }
        
		// CTR runs the encrypt path in both directions, so decrypting is cleared.
		if (modeId == MODE_CTR)
            decrypting=false;
        // Draws a fresh 8-byte IV from the given SecureRandom, or from a new one when none is
        // given. Callers can read it back through engineGetIV or engineGetParameters.
        iv = new byte[8];
        final SecureRandom rand = (random == null ? new SecureRandom() : random);
        rand.nextBytes(iv);
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        try {
            mode.initWithIv(key, ivParameterSpec);
            // Decrypting is always false here, because non-ECB decryption was refused above, so
            // the core always encrypts.
            core.setEncrypting(!decrypting);
        } catch (InvalidAlgorithmParameterException eap) {}
    } 
    /**
     * Decrypting in a mode other than ECB needs a spec carrying the IV, since a random IV cannot
     * match the one used to encrypt.
     */
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec spec, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException { 
      if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId != MODE_ECB && spec == null){
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
            decrypting = true;
        } else{
            decrypting = false;
        }
        if(key == null) {
            throw new InvalidKeyException(strings[2]);
        }
        bufferedBytes = 0;
        feedbackRemaining = 8;
        // ECB ignores any spec and random source.
        if(modeId == MODE_ECB) {
            mode.init(key);
            core.setEncrypting(!decrypting);
            return;
        }
        
		if (modeId == MODE_CTR)
            decrypting=false;
        if (spec != null) {
            // Only an IvParameterSpec is accepted. CFB and OFB set the core to encrypt in both
            // directions because they build their keystream by encrypting the feedback register.
            if (spec instanceof javax.crypto.spec.IvParameterSpec) {
                mode.initWithIv(key, (IvParameterSpec)spec);
                
				if(modeId == MODE_CFB || modeId == MODE_OFB)
                    core.setEncrypting(true);
                else
                    core.setEncrypting(!decrypting);
            } else{
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        } else if (random == null) {
            mode.init(key);
            if(modeId == MODE_CFB || modeId == MODE_OFB)
                core.setEncrypting(true);
            else
                core.setEncrypting(!decrypting);
        } else {
            // With a random source and no spec, a random 8-byte IV is drawn, just as in the
            // overload without a spec.
            final byte[] iv = new byte[8];
            random.nextBytes(iv);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            mode.initWithIv(key, ivParameterSpec);
            
		    if(modeId == MODE_CFB || modeId == MODE_OFB)
                core.setEncrypting(true);
            else
                core.setEncrypting(!decrypting);
        }
    }
    /**
     * Takes the IvParameterSpec out of the parameters and passes it to the spec overload. Null
     * parameters pass a null spec, and parameters that cannot yield an IvParameterSpec throw
     * InvalidAlgorithmParameterException.
     */
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameters parameters, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException { 
      IvParameterSpec spec = null;
        if (parameters != null) {
            try {
                spec = parameters.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        }
        engineInit(opmode,key, spec, random);
    }
    /**
     * Allocates room using engineGetOutputSize, runs the buffer-based update, then trims the array
     * when fewer bytes came out, which happens whenever input stays buffered.
     */
    protected byte[] engineUpdate(final byte[] in, final int offsetIn, final int nTransform) {
        byte[] out = null;
        try {
            byte[] tempOut = new byte[engineGetOutputSize(nTransform)];
            final int bytesFromUpdate = engineUpdate(in, offsetIn, nTransform, tempOut, 0);
            if (bytesFromUpdate == tempOut.length) {
                out = tempOut;
            } else {
                out = new byte[bytesFromUpdate];
                System.arraycopy(tempOut, 0, out, 0, bytesFromUpdate);
            }
        } catch(ShortBufferException sbe) {}
        return out;
    }
    protected int engineUpdate(byte[] in, final int offsetIn, final int nTransform, byte[] out, final int offsetOut) throws ShortBufferException { 
        // work on a copy when the input overlaps the output
        if (in == out && (offsetIn == offsetOut
                || ((offsetIn < offsetOut) && (offsetOut < (offsetIn + nTransform)))
                || ((offsetIn > offsetOut) && (offsetIn < (offsetOut + engineGetOutputSize(nTransform)))))) {
            // The whole input array is copied, so the original offsets still apply to the copy.
            final byte[] inCopy = new byte[in.length];
            System.arraycopy(in, 0, inCopy, 0, in.length);
            in = inCopy;
        }
        // Only what can go out now is processed. That excludes the holdback, and when decrypting
        // with padding it also excludes the last 8 bytes, so doFinal still has the padded block to
        // remove. For example, CBC decryption with 3 buffered bytes and 20 new ones gives 23 - 8 =
        // 15.
        int processLen = bufferedBytes + nTransform - holdback;
        if(padding != null && decrypting) {
            processLen -= 8; 
        }
        // Rounds down to whole units. The 15 from the example becomes 8, which leaves 15 bytes for
        // the buffer. A zero or negative count means nothing is processed.
        processLen = processLen > 0 ? processLen - (processLen % blockSize) : 0;
        // Only the processed bytes need room in out, because the remainder goes to inputBuffer.
        if(out == null|| ((out.length - offsetOut) < processLen)) {
            throw new ShortBufferException(strings[9]+processLen+strings[10]);
        }
        int inoff = offsetIn;
        int inlen = nTransform;
        if(processLen != 0) {
            // The mode sees one contiguous run made of the older buffered bytes followed by the
            // new input.
            byte[] block = new byte[processLen];
            int blockOff = 0;
            int outoff = offsetOut;
            int fromInput = processLen - bufferedBytes;
            int fromBuffer = bufferedBytes;
            // processLen can be smaller than what is buffered. For example, CTS with 16 buffered
            // bytes and 1 new byte processes only 8, all taken from the buffer.
            if(fromInput < 0) {
                fromInput = 0;
                fromBuffer = processLen;
            }
            if(bufferedBytes != 0) {
                System.arraycopy(inputBuffer, 0, block, blockOff, fromBuffer);
            }
            if(fromInput > 0) {
                System.arraycopy(in, inoff, block, blockOff + fromBuffer, fromInput);
            }
            inlen -= fromInput;
            inoff += fromInput;
            try {
                if (decrypting) {
                    mode.decrypt(block, 0, processLen, out, outoff);
                } else {
                    mode.encrypt(block, 0, processLen, out, outoff);
                }
            } catch (IllegalBlockSizeException ibse) {}
            // Moves the position within the 8-byte feedback boundary forward. With a 2-byte unit,
            // starting from 8 and processing 6 gives 2, and then processing 4 more gives 8 - (4 -
            // 2) % 8 = 6.
            if (blockSize != 8) {
				if (processLen < feedbackRemaining)
                    feedbackRemaining -= processLen;
                else feedbackRemaining = 8 - (processLen - feedbackRemaining) % 8;
            }
            outoff += processLen; 
            // Moves the unused buffered bytes to the front. In the CTS example, 8 bytes remain and
            // are shifted down, then the 1 new byte is added to make 9.
            bufferedBytes -= fromBuffer;
            if(bufferedBytes > 0) {
                System.arraycopy(inputBuffer, fromBuffer, inputBuffer, 0, bufferedBytes);
            }
        }
        // Input not used above is added after whatever is still buffered.
        if(inlen > 0) {
            System.arraycopy(in, inoff, inputBuffer, bufferedBytes, inlen);
        }
        bufferedBytes += inlen;
        return processLen < 0 ? 0 : processLen;
    }    
    /**
     * Sizes the output with engineGetOutputSize and trims it to the count actually produced. A
     * count of zero gives an empty array.
     */
    protected byte[] engineDoFinal(final byte[] in, final int offsetIn, final int nTransform) throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = null;
        try {
            byte[] tempOut = new byte[engineGetOutputSize(nTransform)];
            final int bytesFromFinal = engineDoFinal(in, offsetIn, nTransform, tempOut, 0); 
            if (bytesFromFinal < tempOut.length) {
                out = new byte[bytesFromFinal];
                if(bytesFromFinal != 0) {
                    System.arraycopy(tempOut, 0, out, 0, bytesFromFinal);
                }
            } else {
                out = tempOut;
            }
        } catch(ShortBufferException io) {}
        return out;
    }    
    protected int engineDoFinal (byte[] in, final int offsetIn, int nTransform, byte[] out, final int offsetOut)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException { 
        // work on a copy when the input overlaps the output
        if (in == out && (offsetIn == offsetOut
                || ((offsetIn < offsetOut) && (offsetOut < (offsetIn + nTransform)))
                || ((offsetIn > offsetOut) && (offsetIn < (offsetOut + engineGetOutputSize(nTransform)))))) {
            final byte[] inCopy = new byte[in.length];
            System.arraycopy(in, 0, inCopy, 0, in.length);
            in = inCopy;
        }
        // Total bytes to finish: the buffered bytes plus the final input.
        int olen = bufferedBytes + nTransform;
        int bytesToPad = 0;
        if(blockSize != 8) {  // CFB or OFB with a feedback unit smaller than a block
            if (olen < feedbackRemaining)
                feedbackRemaining -= olen; 
            else
                feedbackRemaining = 8 - (olen - feedbackRemaining) % 8;
            // CFB or OFB pads up to the next multiple of 8. With a 1-byte unit, feedbackRemaining
            // 8 and 5 total bytes, 3 pad bytes are added. A total already on a boundary adds a
            // full 8.
            bytesToPad = feedbackRemaining;
        } else { // full blocks, padded by the padding scheme
            if(padding != null) {
                bytesToPad = padding.padLength(olen);
            }
        }
        // When decrypting padded CFB or OFB data, the total must end on an 8-byte boundary, which
        // is when feedbackRemaining returns to 8.
        if (feedbackRemaining > 0 && feedbackRemaining != 8 && padding != null && decrypting) {
            throw new IllegalBlockSizeException(strings[29]);
        }
        if (!decrypting) { 
            if(padding != null) {
                olen += bytesToPad;
            }
        } 
        // When decrypting with padding, the room in out is checked only after unpadding, since the
        // real length can be smaller than olen.
        if(out == null || ((out.length - offsetOut) < olen && (!decrypting || padding == null))) {
            throw new ShortBufferException(strings[26]+(out.length-offsetOut)+strings[28]+olen+strings[25]);
        }
        int produced = 0;
        int targetOffset = 0;
        byte[] decrypted = null;
        if (padding != null && !decrypting) {
            // Joins the buffered bytes and the input, then writes bytesToPad pad bytes at the end
            // so the whole run is encrypted in one call.
            byte[] wrap1 = new byte[olen];
            int wrap1off = 0;
            if(bufferedBytes != 0) {// Some to copy
                System.arraycopy(inputBuffer, 0, wrap1, wrap1off, bufferedBytes);
                wrap1off += bufferedBytes;
            } 
            if(nTransform != 0) {// Some to copy
                System.arraycopy(in, offsetIn, wrap1, wrap1off, nTransform);
                wrap1off += nTransform;
            } 
            padding.padWithLen(wrap1, olen-bytesToPad, bytesToPad);
            produced = cryptBlocks(wrap1, 0, out, offsetOut, olen);
        } else {
            byte[] target = null;
            if (padding != null) {
                // With padding on this path the cipher is decrypting. The result goes to a scratch
                // array so the padding can be checked before anything is written to out.
                decrypted = (decrypting && padding != null ? new byte[olen] : new byte[olen-bytesToPad]); 
                target = decrypted;
                targetOffset = 0;
            } else {
                target = out;
                targetOffset = offsetOut;
            }
            // With nothing buffered, the caller's input goes straight to the mode. Otherwise the
            // buffer and the input are first joined into one array.
            if(bufferedBytes == 0) {
                produced = cryptBlocks(in, offsetIn, target, targetOffset, nTransform);
            } else {
                byte[] wrap1 = new byte[olen];
                int wrap1off = 0;
                System.arraycopy(inputBuffer, 0, wrap1, wrap1off, bufferedBytes);
                wrap1off += bufferedBytes;
                if(nTransform != 0) {
                    System.arraycopy(in, offsetIn, wrap1, wrap1off, nTransform);
                    wrap1off += nTransform;
                } 
                produced = cryptBlocks(wrap1, 0, target, targetOffset, olen);
            } 
        }
        if(decrypting && padding != null) {
            // unpad returns the length without padding, or a negative value when the padding is
            // invalid, which becomes BadPaddingException.
            olen = padding.unpad(decrypted,0,produced);
            if(olen < 0) {
                throw new BadPaddingException(strings[27]);
            }
            produced = olen;
            if (out.length - offsetOut < produced) {
                throw new ShortBufferException(strings[26]+(out.length-offsetOut)+strings[28]+produced+strings[25]);
            }
            olen = 0; 
            for(int i=0;i<produced;i++) {
                out[offsetOut+olen++] = decrypted[i];
            }
        }
        // Clears buffering and feedback state, and resets any mode other than ECB, so the instance
        // can start another operation without a new init.
        bufferedBytes = 0;
        feedbackRemaining = 8;
        if(modeId != MODE_ECB) {
            ((FeedbackCipher)mode).reset();
        }
        return produced;
    }    
    /**
     * Runs the final call of the mode over the whole run and returns the length it was given. Null
     * or empty input returns 0 without touching the mode. ECB, CBC and PCBC need a multiple of
     * blockSize, and the message differs when padding is set.
     */
    private int cryptBlocks(byte[] in, int inOff, byte[] out, final int outOff, final int length) throws IllegalBlockSizeException  { 
        if(in == null || length == 0 ) {
            return 0;
        }
		if (modeId != MODE_CFB && modeId != MODE_OFB 
				&& modeId != MODE_CTR && modeId != MODE_CTS
				&& (length % blockSize) != 0) {
            if(padding != null) {
                throw new IllegalBlockSizeException(strings[6] + blockSize + strings[5]);
            } else {
                throw new IllegalBlockSizeException(strings[4] + blockSize + strings[5]);
            }
        }
        if(decrypting) {
            mode.decryptFinal(in, inOff, length, out, outOff);
        } else {
            mode.encryptFinal(in, inOff, length, out, outOff);
        }
        return length;
    }
    /**
     * Returns null in ECB, and also when no IV is available. Otherwise the IV is wrapped in
     * AlgorithmParameters for the algorithm in strings[11] from the provider in strings[13]. A
     * failed lookup or init becomes a RuntimeException.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if(modeId != MODE_ECB) {
            final byte[] iv = engineGetIV();
            if(iv == null) {
                return null;
            }
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            try {
                params = AlgorithmParameters.getInstance(strings[11], strings[13]);
                try {
                    params.init(ivParameterSpec);
                } catch (InvalidParameterSpecException ipse) {
                    throw new RuntimeException(strings[12]);
                }
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(strings[14]);
            } catch (NoSuchProviderException nspe) {
                throw new RuntimeException(strings[14]);
            }
        }
        return params;
    }
    /**
     * Only a 24-byte encoding is accepted. The size given is 168 bits, because one bit in each
     * byte is parity, leaving 24 × 7 = 168.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if(key.getEncoded().length != 24) {
            throw new InvalidKeyException();
        }
        return 168;
    }
    /**
     * Encrypts the key's encoded bytes with engineDoFinal, using the current mode, padding and IV.
     * A key with a null or empty encoding is refused.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;
        try {
            byte[] encoded = key.getEncoded();
            if(encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(strings[15]);
            }
            wrappedKey = engineDoFinal(encoded,0,encoded.length);
        } catch(BadPaddingException e) {}
        return wrappedKey;
    }
    /**
     * Decrypts with engineDoFinal and turns padding and block-length failures into
     * InvalidKeyException. ConstructKeys then rebuilds a secret, public or private key according
     * to wrappedKeyType. Any other type returns null.
     */
    protected Key engineUnwrap(byte[]wrappedKey,String wrappedKeyAlgorithm,int wrappedKeyType) throws  InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded=null;
        try {
            encoded = engineDoFinal(wrappedKey,0,wrappedKey.length);
        } catch(BadPaddingException bpe) {
            throw new InvalidKeyException();
        } catch(IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }
        Key keyValue = null;
        switch(wrappedKeyType) {
            case Cipher.SECRET_KEY:
            keyValue = ConstructKeys.makeSecretKey(encoded,wrappedKeyAlgorithm);
            break;
            case Cipher.PUBLIC_KEY:
            keyValue = ConstructKeys.makePublicKey(encoded,wrappedKeyAlgorithm);
            break;
            case Cipher.PRIVATE_KEY:
            keyValue = ConstructKeys.makePrivateKey(encoded,wrappedKeyAlgorithm);
            break;
        }
        return keyValue;
    }
    // decodes the message strings used by this class
    static {
        // Fills 38 slots in order. On each pass the current text is XORed character by character
        // with a key character picked by position mod 5, interned, and stored at s[n]. The switch
        // on n2 then chooses the next slot.
        final String[] s = new String[38];
        int n = 0;
        String s2 = "";
        int n2 = -1;
        while (true) {
            final String s3 = s2;
            final char[] charArray = s3.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                final char c = charArray[i];
                char c2 = '\0';
                switch (i % 5) {
                    case 0: {
                        c2 = '{';
                        break;
                    }
                    case 1: {
                        c2 = '\t';
                        break;
                    }
                    case 2: {
                        c2 = 'N';
                        break;
                    }
                    case 3: {
                        c2 = 'Q';
                        break;
                    }
                    default: {
                        c2 = 'c';
                        break;
                    }
                }
                charArray[i] = (char)(c ^ c2);
            }
            // The first pass has n2 = -1 and so takes the default branch, which fills s[0]. Each
            // case k fills s[k + 1], and case 36 fills s[37] and publishes the array.
            switch (n2) {
                case 0: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 2;
                    n2 = 1;
                    continue;
                }
                case 1: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 3;
                    n2 = 2;
                    continue;
                }
                case 2: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 4;
                    n2 = 3;
                    continue;
                }
                case 3: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 5;
                    n2 = 4;
                    continue;
                }
                case 4: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 6;
                    n2 = 5;
                    continue;
                }
                case 5: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 7;
                    n2 = 6;
                    continue;
                }
                case 6: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 8;
                    n2 = 7;
                    continue;
                }
                case 7: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 9;
                    n2 = 8;
                    continue;
                }
                case 8: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 10;
                    n2 = 9;
                    continue;
                }
                case 9: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 11;
                    n2 = 10;
                    continue;
                }
                case 10: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 12;
                    n2 = 11;
                    continue;
                }
                case 11: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 13;
                    n2 = 12;
                    continue;
                }
                case 12: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 14;
                    n2 = 13;
                    continue;
                }
                case 13: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 15;
                    n2 = 14;
                    continue;
                }
                case 14: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 16;
                    n2 = 15;
                    continue;
                }
                case 15: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 17;
                    n2 = 16;
                    continue;
                }
                case 16: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 18;
                    n2 = 17;
                    continue;
                }
                case 17: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 19;
                    n2 = 18;
                    continue;
                }
                case 18: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 20;
                    n2 = 19;
                    continue;
                }
                case 19: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 21;
                    n2 = 20;
                    continue;
                }
                case 20: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 22;
                    n2 = 21;
                    continue;
                }
                case 21: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 23;
                    n2 = 22;
                    continue;
                }
                case 22: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 24;
                    n2 = 23;
                    continue;
                }
                case 23: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 25;
                    n2 = 24;
                    continue;
                }
                case 24: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 26;
                    n2 = 25;
                    continue;
                }
                case 25: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 27;
                    n2 = 26;
                    continue;
                }
                case 26: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 28;
                    n2 = 27;
                    continue;
                }
                case 27: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 29;
                    n2 = 28;
                    continue;
                }
                case 28: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 30;
                    n2 = 29;
                    continue;
                }
                case 29: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 31;
                    n2 = 30;
                    continue;
                }
                case 30: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 32;
                    n2 = 31;
                    continue;
                }
                case 31: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 33;
                    n2 = 32;
                    continue;
                }
                case 32: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 34;
                    n2 = 33;
                    continue;
                }
                case 33: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 35;
                    n2 = 34;
                    continue;
                }
                case 34: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 36;
                    n2 = 35;
                    continue;
                }
                case 35: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 37;
                    n2 = 36;
                    continue;
                }
                case 36: {
                    s[n] = new String(charArray).intern();
                    // strings is set only once every slot holds a value. The break that follows
                    // the switch then ends the loop.
                    strings = s;
                    break;
                }
                default: {
                    s[n] = new String(charArray).intern();
                    s2 = "";
                    n = 1;
                    n2 = 0;
                    continue;
                }
            }
            break;
        }
    }
}

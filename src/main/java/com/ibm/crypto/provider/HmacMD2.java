/*
 * Computes an HMAC as a MacSpi engine over a 16-byte block, using a digest looked up at
 * construction. engineInit turns the key into inner and outer pads. The update methods feed the
 * inner pad once, then the message bytes, into the one shared digest. engineDoFinal hashes the
 * outer pad with the inner result. The padPending flag, shared by all of these, records whether
 * the inner pad is already in the digest for the current message, and engineReset and
 * engineDoFinal set it back.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

final public class HmacMD2
extends MacSpi
implements Cloneable
{
    /**
     * One digest instance carries the inner hash during updates and is reused for the outer hash
     * in engineDoFinal.
     */
    private MessageDigest digest;
    private byte []ipad;
    private byte []opad;
    /**
     * True until the inner pad has gone into the digest for the current message, so the first
     * update of each message prepends ipad.
     */
    private boolean padPending = true;
    final private static int blockSize = 16;
    final private static int digestBlockSize = 16;

    public HmacMD2()
    {
        try {
            // Both the algorithm and provider names come from the string table, and either lookup
            // failure becomes an unchecked exception, so a constructed instance always has a
            // digest.
            digest = MessageDigest.getInstance(strings[4], strings[5]);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }

        ipad = new byte[blockSize];
        opad = new byte[blockSize];

        // The provider verification check runs after the pads are allocated, and a failure throws
        // instead of returning an instance.
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(strings[3]);
    }

    /**
     * Returns the length of the digest in bytes.
     *
     * @return the digest length
     */
    protected int engineGetMacLength()
    {
        return digest.getDigestLength();
    }

    /**
     * Initializes the MAC with the key.
     *
     * @param key the key
     * @param params the algorithm parameters
     * @exception InvalidKeyException unsupported key
     * @exception InvalidAlgorithmParameterException unsupported parameter
     */
    protected void engineInit (Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (params != null)
            throw new InvalidAlgorithmParameterException(strings[1]);
        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException(strings[0]);

        byte []keybits = key.getEncoded();

        if (keybits == null || keybits.length == 0)
            throw new InvalidKeyException(strings[2]);

        // Resetting first keeps bytes from earlier updates out of the long-key hash below, and
        // makes the next update start again with the new ipad.
        engineReset();
        // A key longer than the 16-byte block is replaced by its digest, e.g. a 20-byte key
        // becomes getDigestLength() bytes, which are then padded or used directly.
        if (keybits.length > blockSize)
            keybits = digest.digest(keybits);

        byte []paddedKey = null;
        // A key of exactly 16 bytes is used as is, while a shorter key is copied into a
        // zero-filled 16-byte array, e.g. a 10-byte key gets 6 trailing zero bytes.
        if (keybits.length == blockSize)
            paddedKey = keybits;
        else {
            paddedKey = new byte[blockSize];
            System.arraycopy(keybits, 0, paddedKey, 0, keybits.length);
            for (int i = keybits.length; i < blockSize; i++)
                paddedKey[i] = 0;
        }
              
        // These are the HMAC pads: each padded-key byte is XORed with 0x36 for the inner pad and
        // with 0x5c for the outer pad.
        for (int i = 0; i < blockSize; i++) {
            ipad[i] = (byte)(paddedKey[i] ^ 0x36);
            opad[i] = (byte)(paddedKey[i] ^ 0x5c);
        }

        // The key copies are zeroed once the pads exist, and paddedKey is cleared separately only
        // when it is a distinct array, since otherwise clearing keybits already cleared it.
        for (int i = 0; i < keybits.length; i++)
            keybits[i] = 0;
        if (paddedKey != keybits)
            for (int i = 0; i < paddedKey.length; i++)
                paddedKey[i] = 0;
        keybits = null;
        paddedKey = null;
    }

    /**
     * Updates the hash with the input octet.
     *
     * @param input the input octet
     */
    protected void engineUpdate (byte input)
    {
        // Only the first byte of a message is preceded by ipad, and later calls skip this.
        if (padPending) {
            digest.update(ipad);
            padPending = false;
        }
        digest.update(input);
    }

    /**
     * Updates the hash with the input octet string.
     *
     * @param input the input buffer
     * @param offset the offset into the buffer
     * @param len the length of the segment
     */
    protected void engineUpdate (byte[] input, int offset, int len)
    {
        if (padPending) {
            digest.update(ipad);
            padPending = false;
        }
        digest.update(input, offset, len);
    }

    /**
     * Completes the MAC computation.
     *
     * @return array containing the MAC value
     */
    protected byte[] engineDoFinal()
    {
        // With no prior update, the inner pad is hashed here, giving the MAC of an empty message;
        // otherwise the flag is rearmed so the next message starts with ipad again.
        if (padPending)
            digest.update(ipad);
        else
            padPending = true;
        // digest() returns the inner hash and resets the digest, so the outer hash of opad
        // followed by h1 can run on the same instance.
        byte []h1 = digest.digest();
        digest.update(opad);
        return digest.digest(h1);
    }

    /**
     * Resets the digest for further use.
     */
    protected void engineReset()
    {
        // This discards any partial inner hash but keeps the pads, so the same key still applies
        // after a reset.
        digest.reset();
        padPending = true;
    }

    /**
     * Clones this object.
     */
    public Object clone()
    {
        // The digest state and both pads are copied, so the clone and the original can finish
        // different messages from the same point.
        HmacMD2 that = null;
        try {
            that = (HmacMD2)super.clone();
            that.digest = (MessageDigest)this.digest.clone();
            that.ipad = ipad.clone();
            that.opad = opad.clone();
            that.padPending = this.padPending;
        }
        catch (CloneNotSupportedException e) {}
        return that;
    }

    /************************************************
     *           String Storage
     ************************************************/
    final private static String []strings;
    static {
        // Each pass XORs the characters of s0 with the repeating cycle 68, 112, 10, 21, 104 and
        // stores the interned result in the current slot.
        int phase = -1, slot = 0;
        String []s1 = new String[6];
        String s0 = "";

        while (true) {
            char []temp = s0.toCharArray();
            int ll = temp.length;
            for (int kk = 0; kk < ll; kk++) {
                int jj;
                switch(kk%5) {
                    case 0: jj = 68; break;
                    case 1: jj = 112; break;
                    case 2: jj = 10; break;
                    case 3: jj = 21; break;
                    default: jj = 104; break;
                }
                temp[kk] = (char)(temp[kk] ^ jj);
            }
            String s2 = (new String(temp)).intern();
            s1[slot] = s2;
            if (phase == 4)
                break;
            s0 = "";
            // The first pass writes slot 0 with phase -1, and after that slot becomes phase + 2,
            // so phases 0 to 4 write slots 1 to 5 and the loop ends after slot 5.
            slot = phase + 2;
            phase++;
        }
        strings = s1;
    }
}

/*
 * Computes an HMAC as a MacSpi over a MessageDigest chosen in the constructor. engineInit hashes
 * an over-long key, zero-extends it to the 64-byte block and XORs it into inner and outer pads.
 * The update methods add the inner pad before the first message byte. engineDoFinal closes the
 * inner hash and rehashes it behind the outer pad. padPending links these steps, and reset or
 * doFinal sets it back so one key can MAC many messages in turn.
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

/**
 * This is an implementation of the HMAC-SHA224 algorithm.
 *
 */

public final class HmacSHA224 extends MacSpi implements Cloneable
{

    private static final int blockLength = 64;
    /**
     * Set while the current message has not yet had the inner pad fed to the digest.
     */
    private boolean padPending = true;

    private java.security.MessageDigest digest;
    /**
     * Both pads are blockLength bytes long and hold key-derived data between inits.
     */
    private byte innerPad[];
    private byte outerPad[];

    public HmacSHA224()throws NoSuchAlgorithmException
    {
        try {
            // Algorithm and provider names come from the string table; a failed lookup surfaces as
            // a RuntimeException carrying only the original message.
            digest = MessageDigest.getInstance(strings[1], strings[2]);
        } catch(NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae.getMessage());
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(nspe.getMessage());
        }
        innerPad = new byte[blockLength];
        outerPad = new byte[blockLength];
        // Verification comes after the digest lookup, so a lookup failure is reported first; a
        // class rejected by IBMJCE.isVerified cannot be instantiated.
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[0]);
    }

    // Return Hmac-SHA224 length
    protected int engineGetMacLength()
    {
        // The outer hash produces the MAC, so its size is the digest length.
        return digest.getDigestLength();
    }

    // Initialize Hmac-SHA with key and algorithm parameter spec
    protected void engineInit(Key key, AlgorithmParameterSpec params)
                throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Only a SecretKey with a non-empty encoding is accepted.
        if ((key == null) || (!(key instanceof SecretKey)))
            throw new InvalidKeyException(strings[4]);
        byte kinit[] = key.getEncoded();
        if ((kinit == null) || (kinit.length == 0))
            throw new InvalidKeyException(strings[3]);
        // Resetting before the long-key hash below keeps leftover message data out of it and puts
        // the next message back at its inner-pad step.
        engineReset();
        // Example: an 80-byte key exceeds the 64-byte block and is replaced by its digest before
        // padding.
        if (kinit.length > blockLength) {
            kinit = digest.digest(kinit);
        }
        byte kpad[] = null;
        // Exactly 64 bytes are used directly, with kpad aliasing kinit; a 16-byte key is copied to
        // indexes 0 to 15 of a new array and indexes 16 to 63 are zero.
        if (kinit.length == blockLength) {
            kpad = kinit;
        } else {
            kpad = new byte[blockLength];
            System.arraycopy(kinit, 0, kpad, 0, kinit.length);
            for (int i = kinit.length; i < blockLength; i++)
                kpad[i] = 0;
        }
        // Example: key byte 0x00 becomes 0x36 in the inner pad and 0x5c in the outer; 0xFF becomes
        // 0xC9 and 0xA3.
        for (int i = 0; i < blockLength; i++) {
            innerPad[i] = (byte) (kpad[i] ^ 0x36);
            outerPad[i] = (byte) (kpad[i] ^ 0x5c);
        }
        // Destroy sensitive key data
        for (int i = 0; i < kinit.length; i++)
            kinit[i] = 0;
        // If kpad is the same array as kinit, it has already been zeroed above.
        if (kpad != kinit)
            for (int i = 0; i < kpad.length; i++)
                kpad[i] = 0;
        kinit = null;
        kpad = null;
    }

    // Update Hmac-SHA224 with a byte of data.
    // Initializes inner digest if necessary.
    protected void engineUpdate(byte input)
    {
        // The inner pad goes in once, ahead of the first byte of the message.
        if (padPending) {
            digest.update(innerPad);
            padPending = false;
        }
        digest.update(input);
    }

    // Update Hmac-SHA224 with an array of bytes.
    // Initializes inner digest if necessary.
    protected void engineUpdate(byte input[], int offset, int len)
    {
        // Same lazy inner-pad step as the single-byte form, so mixed calls add the pad only once.
        if (padPending) {
            digest.update(innerPad);
            padPending = false;
        }
        digest.update(input, offset, len);
    }

    // Finish Hmac-SHA224 operation.  Resets inner digest for next op.
    protected byte[] engineDoFinal()
    {
        // For an empty message the inner pad is fed here and padPending is left true; after data,
        // padPending is set back so the next message begins with the pad.
        if (padPending) {
            digest.update(innerPad);
        } else {
            padPending = true;
        }
        // digest() resets the digest, letting the outer hash start at once with the outer pad and
        // then the inner result; digest(idig) resets it again before the next message.
        byte[] idig = digest.digest();
        digest.update(outerPad);
        return(digest.digest(idig));
    }

    // Reset Hmac-SHA224.  Resets inner digest, but not the HMAC key.
    protected void engineReset()
    {
        digest.reset();
        padPending = true;
    }

    /**
     * The digest and both pads are copied, so the original and the copy can update and finish
     * independently.
     */
    public Object clone()
    {
        HmacSHA224 result = null;
        try {
            result = (HmacSHA224) super.clone();
            result.digest = (MessageDigest) digest.clone();
            result.innerPad = innerPad.clone();
            result.outerPad = outerPad.clone();
            result.padPending = padPending;
            return result;
        } catch (CloneNotSupportedException cnse) {
        }
        return result;
    }
    private static final String[] strings;

    // Decodes the XOR-masked string table
    static
    {
        // Each character is XORed with one of five masks chosen by its index modulo 5 and then
        // interned; class initialization runs this before any constructor reads strings.
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    default:
                        mask = 69;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
